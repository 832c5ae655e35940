package com.motorola.loop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.motorola.loop.BluetoothServiceActions;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.plugin.manager.PluginService;
import com.motorola.loop.util.Log;

/**
 * Declared in the manifest for the platform's Bluetooth broadcasts. Device events (ACL, bond and
 * connection state) are handed to PluginService as "found_during", with the platform action kept
 * under "discovery_action", so the products update their devices off the main thread. When the
 * adapter turns on, the Bluetooth service is started with a heartbeat.
 */
public class BluetoothReceiver extends BroadcastReceiver {
    private static final String TAG = "LoopUI." + BluetoothReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        Log.v(TAG, "Action: " + action);

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            if (BluetoothAdapter.STATE_ON == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                try {
                    Intent startBleHeartbeat = new Intent();
                    startBleHeartbeat.setAction("com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT");
                    startBleHeartbeat.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                    context.startService(startBleHeartbeat);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            return;
        }

        BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);
        if (device == null) {
            Log.d(TAG, "No device in " + action);
            return;
        }

        try {
            Intent update = new Intent(context, PluginService.class);
            update.setAction("found_during");
            update.putExtras(intent);
            update.putExtra("com.motorola.device.delegate.extra.DEVICE", device);
            update.putExtra("discovery_action", action);
            context.startService(update);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Registered with the LocalBroadcastManager by the application. Passes the Bluetooth service's
     * GATT and GAIA results to the plugin manager, which hands them to the device's product; the
     * action goes along as "discovery_action" and the values stay in the extras as sent.
     */
    public static class Local extends BroadcastReceiver {

        public IntentFilter getFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.motorola.loop.bluetoothservice.action.GATT_CONNECTED");
            filter.addAction("com.motorola.loop.bluetoothservice.action.GATT_READ");
            filter.addAction("com.motorola.loop.bluetoothservice.action.GATT_WRITE");
            filter.addAction("com.motorola.loop.bluetoothservice.action.GATT_CHANGED");
            filter.addAction("com.motorola.loop.bluetoothservice.action.GAIA_UPDATE");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);
            if (device == null) {
                Log.d(TAG, "No device in local " + intent.getAction());
                return;
            }
            Bundle extras = intent.getExtras();
            extras.putString("discovery_action", intent.getAction());
            PluginManager.get().registerDeviceUpdate(device.getAddress(), extras);
        }
    }
}

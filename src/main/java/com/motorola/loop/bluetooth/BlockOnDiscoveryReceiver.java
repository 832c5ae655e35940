package com.motorola.loop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.util.concurrent.SettableFuture;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.util.Log;

/**
 * Listens to one classic discovery. Devices the plugin manager already knows are skipped; a new
 * device that matches the target product (any device when there is no target) is sent out as a
 * local BT_FOUND broadcast, carrying the same extras as BLE_FOUND from the LE scan. The future
 * becomes true when the adapter reports that discovery finished.
 */
public class BlockOnDiscoveryReceiver extends BroadcastReceiver {
    private static final String TAG = "LoopUI." + BlockOnDiscoveryReceiver.class.getSimpleName();

    private final Product mTargetProduct;
    private final PluginManager mPluginManager;
    private final LocalBroadcastManager mLocalBroadcastManager;
    private final SettableFuture<Boolean> mResult = SettableFuture.create();

    public BlockOnDiscoveryReceiver(Product targetProduct, PluginManager pluginManager,
            LocalBroadcastManager localBroadcastManager) {
        mTargetProduct = targetProduct;
        mPluginManager = pluginManager;
        mLocalBroadcastManager = localBroadcastManager;
    }

    /**
     * Returns the future without blocking; the caller waits on it.
     */
    public SettableFuture<Boolean> waitForDiscoveryFinished() {
        return mResult;
    }

    public IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.d(TAG, "Discovery finished");
            mResult.set(true);

        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);
            if (device == null) {
                return;
            }

            Bundle extras = new Bundle();
            extras.putParcelable("com.motorola.device.delegate.extra.DEVICE", device);
            extras.putString("discovery_action", action);
            if (intent.hasExtra(BluetoothDevice.EXTRA_RSSI)) {
                extras.putShort(BluetoothDevice.EXTRA_RSSI,
                        intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
            }

            Device<?> loopDevice = mPluginManager.getDeviceForProductSpecificId(device.getAddress());
            if (loopDevice != null) {
                Log.d(TAG, "Already an added device");
                return;
            }

            if (mTargetProduct != null && !mTargetProduct.isDeviceProductMatch(device.getAddress(), extras)) {
                Log.d(TAG, "No match: " + device.getAddress());
            } else {
                Log.d(TAG, "Device match");
                Intent found = new Intent("com.motorola.loop.bluetoothservice.action.BT_FOUND");
                found.putExtras(extras);
                mLocalBroadcastManager.sendBroadcast(found);
            }
        }
    }
}

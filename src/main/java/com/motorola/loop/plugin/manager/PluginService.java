/*
 * Handles plugin-related intents on the IntentService worker thread, one intent at a time. For
 * each intent it reads the action and the Bluetooth device carried in it. It then forwards
 * device-found updates, a clear request or a sign-in-completed notice to the shared PluginManager.
 * Intents with no action, or with an action it does not know, are ignored.
 */
package com.motorola.loop.plugin.manager;

import android.app.IntentService;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.util.Log;

public class PluginService extends IntentService {
    private static final String TAG = "LoopUI." + PluginService.class.getSimpleName();

    public PluginService() {
        super("LoopUI." + PluginService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and null actions are dropped before any device lookup is done.
        if (intent == null) return;

        String action = intent.getAction();
        if (action == null) return;
        Log.v(TAG, "Action: " + action);

        // Grab device from the intent
        BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);

        // For a found device, its address and the intent's full extras are passed to the plugin
        // manager.
        if ("found_during".equals(action)) {
            // An unknown device type is only logged; the update is still registered.
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                Log.d(TAG, "Unknown device type, how odd");
            }
            // Pass along to the plugin manager
            PluginManager.get().registerDeviceUpdate(device.getAddress(), intent.getExtras());
        } else if ("clear_devices".equals(action)) {
            PluginManager.get().clearDevices();
        } else if ("notify_signin_completed".equals(action)) {
            PluginManager.get().notifySigninCompleted();
        }
    }
}

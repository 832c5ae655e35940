/*
 * Sends a GAIA update for a Bluetooth device over the app-local broadcast bus, so only receivers
 * in this process get it.
 */
package com.motorola.loop;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.bluetooth.gaia.KnownCommand;

public final class LocalBroadcastHelper {
    /**
     * Packs the device, the command and its integer response into a GAIA_UPDATE intent and sends
     * it through LocalBroadcastManager.
     */
    public static void updateLocalGaiaDevice(Context context, BluetoothDeviceDelegate device, KnownCommand command, int responseData) {
        Intent theIntent = new Intent("com.motorola.loop.bluetoothservice.action.GAIA_UPDATE");
        theIntent.putExtra("com.motorola.device.delegate.extra.DEVICE", device);
        theIntent.putExtra("com.motorola.loop.bluetoothservice.extra.GAIA_COMMAND", command);
        theIntent.putExtra("com.motorola.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", responseData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(theIntent);
    }

}

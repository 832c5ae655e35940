package com.motorola.loop.bluetooth;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Wraps the {@link BluetoothManager} for the calls that take or give device delegates.
 */
public class BluetoothManagerDelegate {
    private final BluetoothManager mManager;

    public BluetoothManagerDelegate(BluetoothManager manager) {
        mManager = manager;
    }

    public BluetoothGattServer openGattServer(Context context, BluetoothGattServerCallback callback) {
        return mManager.openGattServer(context, callback);
    }

    /**
     * One of the BluetoothProfile STATE_* values for the device on the given profile (GATT or
     * GATT_SERVER).
     */
    public int getConnectionState(BluetoothDeviceDelegate device, int profile) {
        return mManager.getConnectionState(device.getDevice(), profile);
    }
}

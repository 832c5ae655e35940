/*
 * Passes each call straight to one BluetoothGatt and returns its result unchanged; refresh is the
 * only call made through reflection. The read, write and discover calls only queue an operation,
 * and the result arrives later on the BluetoothGattCallback given to connectGatt. A false return
 * means the request was not started.
 */
package com.motorola.loop.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.motorola.loop.util.Refl;

import java.util.List;
import java.util.UUID;

/**
 * Wraps one {@link BluetoothGatt} connection.
 */
public class BluetoothGattDelegate {
    private final BluetoothGatt mGatt;

    public BluetoothGattDelegate(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public List<BluetoothGattService> getServices() {
        return mGatt.getServices();
    }

    public BluetoothGattService getService(UUID uuid) {
        return mGatt.getService(uuid);
    }

    public boolean discoverServices() {
        return mGatt.discoverServices();
    }

    /**
     * Drops the platform's cache of services and characteristics. The platform method is hidden,
     * so it is called by reflection; false if the call fails.
     */
    public boolean refresh() {
        // Boolean.TRUE.equals gives false for a null or non-true result without unboxing it.
        return Boolean.TRUE.equals(Refl.i(Boolean.class, mGatt, "refresh"));
    }

    public void disconnect() {
        // Drops the link but keeps the handle. close releases the handle, and the delegate should
        // not be used after that.
        mGatt.disconnect();
    }

    public void close() {
        mGatt.close();
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mGatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mGatt.writeCharacteristic(characteristic);
    }

    public boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        return mGatt.readDescriptor(descriptor);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return mGatt.writeDescriptor(descriptor);
    }

    /**
     * Only turns on local delivery of notifications. The remote client configuration descriptor
     * still has to be written with writeDescriptor.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return mGatt.setCharacteristicNotification(characteristic, enable);
    }
}

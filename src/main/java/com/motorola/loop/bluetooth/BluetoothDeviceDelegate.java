package com.motorola.loop.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.motorola.loop.util.Refl;

import java.io.IOException;
import java.util.UUID;

/**
 * Parcelable wrapper around a {@link BluetoothDevice}. It travels in intents and bundles under
 * "com.motorola.device.delegate.extra.DEVICE"; the lookups below also accept the platform's own
 * device extra, so system Bluetooth broadcasts can be read the same way.
 */
public class BluetoothDeviceDelegate implements Parcelable {
    private static final String EXTRA_DEVICE = "com.motorola.device.delegate.extra.DEVICE";

    private final BluetoothDevice mDevice;

    public BluetoothDeviceDelegate(BluetoothDevice device) {
        mDevice = device;
    }

    /**
     * The delegate extra first, then the platform's BluetoothDevice extra. Null if neither is
     * present.
     */
    public static BluetoothDeviceDelegate get(Intent intent) {
        if (intent == null) {
            return null;
        }
        return get(intent.getExtras());
    }

    public static BluetoothDeviceDelegate get(Bundle extras) {
        if (extras == null) {
            return null;
        }
        Object delegate = extras.get(EXTRA_DEVICE);
        if (delegate instanceof BluetoothDeviceDelegate) {
            return (BluetoothDeviceDelegate) delegate;
        }
        Object device = extras.get(BluetoothDevice.EXTRA_DEVICE);
        if (device instanceof BluetoothDevice) {
            return new BluetoothDeviceDelegate((BluetoothDevice) device);
        }
        return null;
    }

    /**
     * The remote device of the default adapter for a MAC address, such as a device's
     * productSpecificId.
     */
    public static BluetoothDeviceDelegate fromAddress(String address) {
        return BluetoothAdapterDelegate.getDefaultAdapter().getRemoteDevice(address);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public String getName() {
        return mDevice.getName();
    }

    public int getBondState() {
        return mDevice.getBondState();
    }

    public int getType() {
        return mDevice.getType();
    }

    public ParcelUuid[] getUuids() {
        return mDevice.getUuids();
    }

    public boolean createBond() {
        return mDevice.createBond();
    }

    /**
     * removeBond is hidden on the platform, so it is called by reflection. False if the call
     * fails.
     */
    public boolean removeBond() {
        return Boolean.TRUE.equals(Refl.i(Boolean.class, mDevice, "removeBond"));
    }

    /**
     * Null when the platform returns no GATT handle.
     */
    public BluetoothGattDelegate connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = mDevice.connectGatt(context, autoConnect, callback);
        return gatt == null ? null : new BluetoothGattDelegate(gatt);
    }

    public BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return mDevice.createRfcommSocketToServiceRecord(uuid);
    }

    /**
     * Two delegates are equal when they wrap devices with the same address.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BluetoothDeviceDelegate)) {
            return false;
        }
        return getAddress().equals(((BluetoothDeviceDelegate) o).getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }

    @Override
    public String toString() {
        return getAddress();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
    }

    public static final Creator<BluetoothDeviceDelegate> CREATOR = new Creator<BluetoothDeviceDelegate>() {
        @Override
        public BluetoothDeviceDelegate createFromParcel(Parcel source) {
            return new BluetoothDeviceDelegate(
                    (BluetoothDevice) source.readParcelable(BluetoothDevice.class.getClassLoader()));
        }

        @Override
        public BluetoothDeviceDelegate[] newArray(int size) {
            return new BluetoothDeviceDelegate[size];
        }
    };
}

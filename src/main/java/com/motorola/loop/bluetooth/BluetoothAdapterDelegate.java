/*
 * Forwards each call to the wrapped platform adapter and turns BluetoothDevice results into
 * BluetoothDeviceDelegate objects. Only isEnabled allows for a null adapter; every other instance
 * method dereferences it directly.
 */
package com.motorola.loop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps the {@link BluetoothAdapter} so devices come back as {@link BluetoothDeviceDelegate}s. The
 * adapter may be null on hardware without Bluetooth; it then reports itself as disabled.
 */
public class BluetoothAdapterDelegate {
    private final BluetoothAdapter mAdapter;

    public BluetoothAdapterDelegate(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Builds a new wrapper on each call, so two calls never return the same object.
     */
    public static BluetoothAdapterDelegate getDefaultAdapter() {
        return new BluetoothAdapterDelegate(BluetoothAdapter.getDefaultAdapter());
    }

    public boolean isEnabled() {
        // The null check comes first so that && short-circuits before the adapter is touched.
        return mAdapter != null && mAdapter.isEnabled();
    }

    public String getAddress() {
        return mAdapter.getAddress();
    }

    public boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        return mAdapter.getProfileProxy(context, listener, profile);
    }

    public void closeProfileProxy(int profile, BluetoothProfile proxy) {
        mAdapter.closeProfileProxy(profile, proxy);
    }

    public BluetoothDeviceDelegate getRemoteDevice(String address) {
        // The platform throws IllegalArgumentException for a malformed MAC address.
        return new BluetoothDeviceDelegate(mAdapter.getRemoteDevice(address));
    }

    /**
     * Empty when the adapter reports no bonded devices.
     */
    public Set<BluetoothDeviceDelegate> getBondedDevices() {
        // Delegates compare and hash by address, so two platform devices with one address end up
        // as a single entry in this set.
        Set<BluetoothDeviceDelegate> devices = new HashSet<BluetoothDeviceDelegate>();
        Set<BluetoothDevice> bonded = mAdapter.getBondedDevices();
        // The platform can return null here, for example while the adapter is off. The result is
        // then an empty set rather than null.
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                devices.add(new BluetoothDeviceDelegate(device));
            }
        }
        return devices;
    }

    public boolean startDiscovery() {
        return mAdapter.startDiscovery();
    }

    public boolean cancelDiscovery() {
        return mAdapter.cancelDiscovery();
    }

    public boolean isDiscovering() {
        return mAdapter.isDiscovering();
    }

    public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        return mAdapter.startLeScan(callback);
    }

    public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        mAdapter.stopLeScan(callback);
    }
}

/*
 * Manages GATT links to BLE devices, keyed by device address, and scans for new devices. connect,
 * ping, write and refresh each find or create a PersistentBleConnectCallback in gattCache, start
 * one operation on it and block for up to mConnectTimeout seconds on its Future. When an operation
 * fails, that callback is dropped and cleaned up. Device updates, disconnect history and
 * scan-result filtering run as work posted to mHandler. Injection happens in the constructor, so
 * init, which resets BLE bundle state and may open a GATT server, comes after it, and cleanup
 * tears down all cached callbacks and the server.
 */
package com.motorola.loop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.fizzbuzz.android.dagger.InjectingObjectDelegate;
import com.google.common.collect.ImmutableSet;
import com.motorola.loop.AppConstants;
import com.motorola.loop.BleCharacteristicUuids;
import com.motorola.loop.BleScanRecordHelper;
import com.motorola.loop.BleServiceUuids;
import com.motorola.loop.BluetoothServiceActions;
import com.motorola.loop.GattIdentifier;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.BleProductBundle;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.enablers.BleEnabled;
import com.motorola.loop.plugin.enablers.GattEnabled;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.util.Log;

import dagger.Provides;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class BleDeviceUtil implements InjectingObjectDelegate.InjectableObject {
    private static final String TAG = "LoopUI." + BleDeviceUtil.class.getSimpleName();

    private final Context mContext;
    /**
     * Maps a device address to its callback. An entry exists from the first operation on that
     * address until the operation fails, disconnect removes it, or cleanup clears the map.
     */
    private final HashMap<String, PersistentBleConnectCallback> gattCache = new HashMap<String, PersistentBleConnectCallback>();
    /**
     * Created with no Looper argument, so posted work runs on the Looper of the thread that
     * constructs this object, and that thread must have a Looper.
     */
    private final Handler mHandler = new Handler();

    @Inject
    BluetoothAdapterDelegate mBluetoothAdapter;

    @Inject
    BluetoothManagerDelegate mBluetoothManager;

    @Inject
    @Named("BLE_Connect_Timeout")
    int mConnectTimeout;

    @Inject
    PluginManager mPluginManager;

    @Inject
    CheckinManager mCheckinManager;

    /**
     * complete = false lets the delegates, PluginManager and CheckinManager come from other
     * modules. This module supplies only the timeout.
     */
    @dagger.Module(injects = BleDeviceUtil.class, complete = false)
    class BleDeviceUtilModule {
        @Provides
        @Singleton
        @Named("BLE_Connect_Timeout")
        int provideConnectTimeout() {
            return 45;
        }
    }

    public BleDeviceUtil(Context context) {
        mContext = context;
        // mContext is assigned before injection is requested, because getContext returns it.
        InjectingObjectDelegate.inject(this);
    }

    public Set<String> getConnectedDevices() {
        // Returns a copy, so later changes to gattCache do not alter the set a caller holds. It
        // lists every address with a cached callback, whatever that callback's state.
        return ImmutableSet.copyOf(gattCache.keySet());
    }

    /**
     * Resets each BLE device's connection bookkeeping by clearing its disconnect history,
     * unthrottling it and setting its last good connect RSSI to -100, then saves the bundle.
     */
    public void init() {
        for (Device d: mPluginManager.getBleDevices()) {
            if(d.productBundle instanceof BleProductBundle) {
                BleProductBundle productBundle = (BleProductBundle) d.productBundle;
                productBundle.disconnectHistory.clear();
                productBundle.throttled = false;
                productBundle.lastSuccessfulConnectRssi = -100;
                d.save(mContext, "bundle_product");
            }
        }
        // The GATT server opens only in experimental builds and only when Bluetooth is on at that
        // moment. Otherwise mServer stays null, which cleanup checks.
        if(AppConstants.isExperimental()) {
            if (mBluetoothAdapter.isEnabled()) {
                mServer = mBluetoothManager.openGattServer(mContext, mServerCallback);
            }
        }
        getConnectedDevices();
    }

    public void cleanup() {
        Log.v(TAG, "Clean up, clean up, everybody, everywhere");
        // The loop runs over a copy of the values, so it is unaffected if gattCache changes while
        // a callback cleans up.
        List<PersistentBleConnectCallback> values = new ArrayList<PersistentBleConnectCallback>(gattCache.values());
        for (PersistentBleConnectCallback callback : values) {
            callback.cleanup();
        }
        gattCache.clear();
        if(mServer!=null) {
            mServer.close();
        }
    }

    /**
     * Returns null rather than DISCONNECTED for products that are not BleEnabled, so callers must
     * handle null.
     */
    public ConnectionState isConnected(BluetoothDeviceDelegate device, Product product) {
        if(!(product instanceof BleEnabled)) {
            return null;
        }
        return isConnected(device);
    }

    public ConnectionState isConnected(BluetoothDeviceDelegate device) {
        // A device with no cached callback counts as DISCONNECTED. Otherwise the callback's own
        // state is returned.
        PersistentBleConnectCallback callback = gattCache.get(device.getAddress());

        if (callback == null) {
            return ConnectionState.DISCONNECTED;
        }
        return callback.getConnectionState();
    }

    BluetoothGattServer mServer;
    // A device connecting to our GATT server asks the service to connect back to it
    BluetoothGattServerCallback mServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothDevice device, int status, int newState) {
            Log.d(TAG, "Connect in response to tickle: "+(newState == BluetoothGatt.STATE_CONNECTED));

            // Only a change to the connected state starts the service, with GattEnabled as the
            // enabler. Other state changes are only logged.
            if(BluetoothGatt.STATE_CONNECTED == newState) {
                try {
                    Intent connectEnabler = new Intent();
                    connectEnabler.setAction("com.motorola.loop.bluetoothservice.action.CONNECT_DEVICE");
                    connectEnabler.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                    connectEnabler.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                    connectEnabler.putExtra("com.motorola.loop.bluetoothservice.extra.CONNECT_ENABLER", GattEnabled.class);
                    mContext.startService(connectEnabler);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
    };


    /**
     * connect gets its callback through this method, while ping, write and refresh construct
     * theirs directly.
     */
    public PersistentBleConnectCallback createCallback(BluetoothDeviceDelegate device, GattEnabled product) {
        return new PersistentBleConnectCallback(mContext, this, device, product, mHandler);
    }

    public boolean connect(final BluetoothDeviceDelegate device, GattEnabled product) {
        // Blocks the caller for up to mConnectTimeout seconds. It returns true only when the
        // Future yields true in time; a timeout, interruption or failure all count as false.
        long opStartTimeStamp= System.currentTimeMillis();
        Log.v(TAG, "connect(" + device + ")");

        // An existing callback for the address is reused, so a second connect restarts the same
        // callback instead of creating another.
        PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
        if (callback == null) {
            callback = createCallback(device, product);
            gattCache.put(device.getAddress(), callback);
        }

        Future<Boolean> resultFuture = callback.startCallback();
        boolean resultValue = false;
        try {
            // Any exception, including a TimeoutException, leaves resultValue false and takes the
            // failure branch below.
            resultValue = resultFuture.get(mConnectTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "Exception on callback");
            Log.d(TAG, "Details", e);
        }

        Log.d(TAG, "Callback start complete");
        Bundle extras = new Bundle();
        extras.putParcelable("com.motorola.device.delegate.extra.DEVICE", device);
        // The device update is registered whether the connect succeeded or failed, before the
        // outcome is handled.
        mPluginManager.registerDeviceUpdate(device.getAddress(), extras);

        if (resultValue) {
            Log.i(TAG, "Connect success, heartbeat now");
            try {
                // On success the service is asked for an immediate heartbeat with reschedule set.
                Intent immediateHeartbeat = new Intent();
                immediateHeartbeat.setAction("com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT");
                immediateHeartbeat.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                immediateHeartbeat.putExtra("reschedule", true);
                mContext.startService(immediateHeartbeat);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        } else {
            Log.i(TAG, "Callback failed...");
            // On failure the entry is removed before cleanup. A disconnected state change is then
            // posted to PluginManager on mHandler's thread.
            gattCache.remove(device.getAddress());
            callback.cleanup();
            mHandler.post(new Runnable() {
                public void run() {
                Bundle extras = new Bundle();
                extras.putParcelable("com.motorola.device.delegate.extra.DEVICE", device);
                    extras.putString("discovery_action",
                            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                    extras.putInt(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                            BluetoothAdapter.STATE_DISCONNECTED);
                    mPluginManager.registerDeviceUpdate(device.getAddress(), extras);
                }
            });
        }
        // The elapsed time covers the whole call, including the wait. For example, a timeout logs
        // FAIL with a bit over 45000 ms.
        mCheckinManager.logDeviceOp("CONNECT", device.getName(), resultValue?"SUCCESS":"FAIL", System.currentTimeMillis()-opStartTimeStamp);

        return resultValue;
    }

    /**
     * Sends the alert when enable is true and cancels it when false, waiting as connect does. A
     * failed alert drops the cached callback, so the next operation on the device creates a new
     * one.
     */
    public void ping(final BluetoothDeviceDelegate device, GattEnabled product, boolean enable) {
        Log.v(TAG, "ping(" + device + ")");

        long opStartTimeStamp = System.currentTimeMillis();

        PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
        if (callback == null) {
            callback = new PersistentBleConnectCallback(mContext, this, device, product, mHandler);
            gattCache.put(device.getAddress(), callback);
        }

        Future<Boolean> resultFuture;
        if (enable) {
            resultFuture = callback.sendAlert();
        } else {
            resultFuture = callback.cancelAlert();
        }
        boolean resultValue = false;
        try {
            resultValue = resultFuture.get(mConnectTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "Exception on callback");
            Log.d(TAG, "Details", e);
        }

        Log.d(TAG, "Callback start complete");
        if (!resultValue) {
            Log.i(TAG, "Callback failed...");
            callback.cleanup();
            gattCache.remove(device.getAddress());
        }

        mCheckinManager.logDeviceOp("PING", device.getName(), resultValue?"SUCCESS":"FAIL", System.currentTimeMillis()-opStartTimeStamp);
    }

    /**
     * Writes data to one characteristic through the cached callback and waits up to
     * mConnectTimeout seconds for the result.
     */
    public void write(final BluetoothDeviceDelegate device, GattEnabled product, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        Log.v(TAG, "write(" + device + ", " + BleServiceUuids.getUuidName(serviceUuid) + ", " +
                BleCharacteristicUuids.getUuidName(characteristicUuid) + ", " + GattIdentifier.prettyValue(data) + ")");

        long opStartTimeStamp = System.currentTimeMillis();

        PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
        if (callback == null) {
            callback = new PersistentBleConnectCallback(mContext, this, device, product, mHandler);
            gattCache.put(device.getAddress(), callback);
        }

        Future<Boolean> resultFuture = callback.write(serviceUuid, characteristicUuid, data);
        boolean resultValue = false;
        try {
            resultValue = resultFuture.get(mConnectTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "Exception on callback");
            Log.d(TAG, "Details", e);
        }

        Log.d(TAG, "Callback start complete");
        if (!resultValue) {
            Log.i(TAG, "Callback failed...");
            callback.cleanup();
            gattCache.remove(device.getAddress());
        }

        // The checkin op name is WRITE_ followed by the identifier string for this service and
        // characteristic pair, so each pair is logged separately.
        GattIdentifier id = new GattIdentifier(serviceUuid, characteristicUuid);
        mCheckinManager.logDeviceOp("WRITE_"+id.toString(), device.getName(), resultValue?"SUCCESS":"FAIL", System.currentTimeMillis()-opStartTimeStamp);
    }

    /**
     * Uses the same find-or-create, wait and failure handling as ping, but records no checkin
     * entry.
     */
    public void refresh(final BluetoothDeviceDelegate device, GattEnabled product) {
        PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
        if (callback == null) {
            callback = new PersistentBleConnectCallback(mContext, this, device, product, mHandler);
            gattCache.put(device.getAddress(), callback);
        }

        Future<Boolean> resultFuture = callback.refresh();
        boolean resultValue = false;
        try {
            resultValue = resultFuture.get(mConnectTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "Exception on callback");
            Log.d(TAG, "Details", e);
        }

        Log.d(TAG, "Callback start complete");
        if (!resultValue) {
            Log.i(TAG, "Callback failed...");
            callback.cleanup();
            gattCache.remove(device.getAddress());
        }
    }

    public void disconnect(final BluetoothDeviceDelegate device) {
        // Only a cached device is cleaned up. Its entry is removed first, so isConnected reports
        // DISCONNECTED at once.
        Log.v(TAG, "disconnect(" + device + ")");

        long opStartTimeStamp = System.currentTimeMillis();

        PersistentBleConnectCallback callback = gattCache.get(device.getAddress());
        if (callback != null) {
            gattCache.remove(device.getAddress());
            callback.cleanup();
            // This is the only call to recordDisconnect, so failed operations in the other methods
            // add nothing to the disconnect history.
            recordDisconnect(device.getAddress());
            mHandler.post(new Runnable() {
                public void run() {
                    Bundle extras = new Bundle();
                    extras.putParcelable("com.motorola.device.delegate.extra.DEVICE", device);
                    extras.putString("discovery_action",
                            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                    extras.putInt(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                            BluetoothAdapter.STATE_DISCONNECTED);
                    mPluginManager.registerDeviceUpdate(device.getAddress(), extras);
                }
            });
        } else {
            Log.w(TAG, "Device already disconnected");
        }

        // DISCONNECT is logged as SUCCESS even when the device had no cached callback.
        mCheckinManager.logDeviceOp("DISCONNECT", device.getName(), "SUCCESS", System.currentTimeMillis()-opStartTimeStamp);
    }

    /**
     * Runs on mHandler's thread and appends the current time to the device's disconnect history,
     * which init clears. Devices that PluginManager does not know, or that lack a BLE bundle, are
     * skipped.
     */
    private void recordDisconnect(final String deviceAddress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // add to disconnection history
                Device existingDevice = mPluginManager.getDeviceForProductSpecificId(deviceAddress);
                Log.v(TAG, "Recording disconnect");
                if(existingDevice != null && existingDevice.productBundle instanceof BleProductBundle) {
                    BleProductBundle productBundle = (BleProductBundle)existingDevice.productBundle;
                    productBundle.disconnectHistory.add(System.currentTimeMillis());
                    existingDevice.save(mContext, "bundle_product");
                }
            }
        });
    }

    /**
     * Holds a latch only while a scan is waiting. The field is volatile so stopDiscovery, called
     * from another thread, sees the latch that startDiscoveryBlocking set.
     */
    private volatile CountDownLatch mScanLock = null;

    // block until the scan times out or stopDiscovery() is called
    public boolean startDiscoveryBlocking(int timeoutInSeconds, final Product targetProduct) {
        // Returns true only when the whole timeout elapses. stopDiscovery makes await return true,
        // which sets success to false, and an interruption does the same.
        boolean success = true;
        Log.d(TAG, "Start le scan");

        BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice btDevice, final int rssi, final byte[] scanRecord) {
                // Each scan result is handed to mHandler, so the filtering and PluginManager
                // lookups below run on that Looper thread.
                mHandler.post(new Runnable() {
                    public void run() {

                        final BluetoothDeviceDelegate device = new BluetoothDeviceDelegate(btDevice);

                        if (AppConstants.isDebug()) {
                            Log.v(TAG, BleScanRecordHelper.dumpScanRecord(device, scanRecord));
                        }

                        // Check if this is a Moto device using the scan record
                        if (!BleScanRecordHelper.isMotoDevice(scanRecord)) {
                            Log.d(TAG, "Not a moto device");
                        }

                        // Skip devices the scan record marks as already owned
                        if (Boolean.TRUE.equals(BleScanRecordHelper.isOwned(scanRecord))) {
                            // A null from isOwned counts as not owned, since Boolean.TRUE.equals
                            // returns false for null.
                            Log.d(TAG, "Already owned new");
                            return;
                        }

                        // These extras feed isDeviceProductMatch only. The broadcast below carries
                        // the same three values as Intent extras.
                        Bundle extras = new Bundle();
                        extras.putParcelable("com.motorola.device.delegate.extra.DEVICE", device);
                        extras.putShort(BluetoothDevice.EXTRA_RSSI, (short)rssi);
                        extras.putByteArray("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);

                        // Devices that PluginManager already knows by address are never reported.
                        Device loopDevice = mPluginManager.getDeviceForProductSpecificId(device.getAddress());
                        if (loopDevice != null) {
                            Log.d(TAG, "Already an added device");
                            return;
                        }

                        // With no target product, every remaining device is broadcast; otherwise
                        // only the devices the product accepts are broadcast.
                        if (targetProduct != null && !targetProduct.isDeviceProductMatch(device.getAddress(), extras)) {
                            Log.d(TAG, "No match: " + device.getAddress());
                        } else {
                            Intent leScanResult = new Intent("com.motorola.loop.bluetoothservice.action.BLE_FOUND");
                            leScanResult.putExtra("com.motorola.device.delegate.extra.DEVICE", device);
                            leScanResult.putExtra(BluetoothDevice.EXTRA_RSSI, (short)rssi);
                            leScanResult.putExtra("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD", scanRecord);

                            Log.d(TAG, "Device match");
                            // The broadcast goes through LocalBroadcastManager, so it reaches only
                            // receivers registered in this app's process.
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(leScanResult);
                        }
                    }
                });
            }
        };

        // The latch is created before the scan starts, so a stopDiscovery during the scan can
        // release it.
        mScanLock = new CountDownLatch(1);
        mBluetoothAdapter.startLeScan(leScanCallback);
        try {
            if (mScanLock.await(timeoutInSeconds, TimeUnit.SECONDS)) {
                success = false;
            }
        } catch (InterruptedException e) {
            success = false;
        }
        // The field is cleared before the scan stops, so any later stopDiscovery does nothing.
        mScanLock = null;

        // stopLeScan gets the same callback instance that startLeScan was given. Results already
        // posted to mHandler may still run after this method returns.
        mBluetoothAdapter.stopLeScan(leScanCallback);
        Log.d(TAG, "le scan complete");

        return success;
    }

    public void stopDiscovery() {
        // The volatile field is read once into a local, so it cannot turn null between the check
        // and the countDown.
        CountDownLatch scanLock = mScanLock;
        if (scanLock != null) {
            scanLock.countDown();
        }
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public List<Object> getModules() {
        // Returns a new module instance on each call, which gives the graph the connect-timeout
        // binding.
        return Arrays.<Object>asList(new BleDeviceUtilModule());
    }
}

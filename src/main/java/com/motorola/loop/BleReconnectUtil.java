/*
 * Keeps known BLE devices reconnected through a heartbeat. init registers a wake-up alarm that
 * sends a pacemaker heartbeat intent to the Bluetooth service about every 30 minutes, and the
 * service then calls heartbeat2. heartbeat2 checks whether any device lacks a GATT connection, may
 * ask the service for a follow-up heartbeat after a growing delay, and then blocks for up to 7
 * seconds while an LE scan runs. Scan results are posted to mHandler, matched to known devices,
 * and filtered by an owner flag and a disconnect-history throttle that is saved in each device's
 * product bundle; a device that passes gets connect and pair requests. mHeartbeatLock lets the
 * scan callback or stopHeartbeat end the wait early, and mHeartbeatCurrentBackoff carries over
 * from one heartbeat to the next.
 */
package com.motorola.loop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import com.fizzbuzz.android.dagger.InjectingObjectDelegate;
import com.motorola.loop.bluetooth.BTClassHelper;
import com.motorola.loop.bluetooth.BluetoothAdapterDelegate;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.bluetooth.BluetoothManagerDelegate;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.BleProductBundle;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.enablers.BleEnabled;
import com.motorola.loop.plugin.enablers.GattEnabled;
import com.motorola.loop.plugin.enablers.OtaEnabled;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopPreference;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class BleReconnectUtil implements InjectingObjectDelegate.InjectableObject {
    private static final String TAG = "LoopUI." + BleReconnectUtil.class.getSimpleName();
    private final Context mContext;

    /**
     * Injected fields; the constructor calls InjectingObjectDelegate.inject before any other
     * method can use them.
     */
    @Inject protected AlarmManager mAlarmManager;
    @Inject protected BluetoothAdapterDelegate mBluetoothAdapter;
    @Inject protected BluetoothManagerDelegate mBluetoothManager;
    @Inject LoopPreference mLoopPrefs;
    @Inject PluginManager mPluginManager;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, and every
     * scan result is handled on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * This latch is non-null only while heartbeat2 is waiting for its scan. A scan match or
     * stopHeartbeat counts it down to end the wait early.
     */
    private CountDownLatch mHeartbeatLock = null;
    /**
     * These are base delays in milliseconds. heartbeat2 adds 7000 to each, so the real follow-up
     * delays are 14000, 22000, 37000, 52000 and 67000 ms.
     */
    private final static int[] sHeartbeatBackoff = {
        7000, 15000, 30000, 45000, 60000
    };
    /**
     * Index into sHeartbeatBackoff. It goes back to 0 on a fresh heartbeat or on
     * resetHeartbeatBackoff, and each eligible heartbeat moves it up by one, stopping at the last
     * index, 4.
     */
    private int mHeartbeatCurrentBackoff = 0;

    /**
     * One hour, used when the ble_config preferences have no disconnect_window entry.
     */
    private static final long sDefaultDisconnectWindow = TimeUnit.HOURS.toMillis(1);

    private PendingIntent mHeartbeatIntent;

    public BleReconnectUtil(Context context) {
        mContext = context;
        InjectingObjectDelegate.inject(this);
    }

    public void init() {
        // This sign-in check only logs; the alarm below is set either way.
        if (!mLoopPrefs.isSignedIn(mContext)) {
            Log.d(TAG, "We're not signed in, we shouldn't probably set us up the heartbeat");
        }

        //Always set up the alarm in init
        Intent pacemakerIntent = new Intent();
        pacemakerIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
        pacemakerIntent.setAction("com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT");
        pacemakerIntent.putExtra("pacemaker", true);
        // The request code comes from the action string, so a repeated init gets the matching
        // PendingIntent back. AlarmManager then replaces the earlier alarm instead of adding a
        // second one.
        mHeartbeatIntent = PendingIntent.getService(
                mContext,
                "com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT".hashCode(),
                pacemakerIntent, 0);
        // The first alarm fires 30 minutes from now in elapsed real time and then repeats every
        // 1,800,000 ms (30 minutes). It wakes the device, but because it is inexact the system may
        // shift it.
        mAlarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 30 * 60 * 1000,
                1800 * 1000,
                mHeartbeatIntent);
    }

    public void cleanup() {
        if (!mLoopPrefs.isSignedIn(mContext)) {
            Log.d(TAG, "We're not signed in, we should probably un-set us up the heartbeat");
        }
    }

    /**
     * Runs one heartbeat: schedules the next one if needed, then scans for known
     * BLE devices for up to 7 seconds and connects to the first one allowed.
     *
     * A heartbeat with neither the pacemaker nor the reschedule extra is 'fresh'
     * and resets the backoff.
     */
    public boolean heartbeat2(Intent intent) {
       boolean isFreshHeartbeat = !(intent.hasExtra("pacemaker")
               ||
                intent.hasExtra("reschedule"));

       if (intent.hasExtra("pacemaker")) {
           Log.d(TAG, "PACEMAKER");
       }

        // If no device needs a fast connect, this returns false without scanning, rescheduling or
        // touching the backoff index.
        if (eligibleForThisHeartbeat()) {

            if (isFreshHeartbeat) {
                mHeartbeatCurrentBackoff = 0;
            }

            if (eligibleForNextHeartbeat()) {
                // Example: a fresh heartbeat uses index 0, giving 7000 + 7000 = 14000 ms. The
                // third heartbeat in a row gives 7000 + 30000 = 37000 ms.
                int nextHeartbeat = 7000 + sHeartbeatBackoff[mHeartbeatCurrentBackoff];
                Log.d(TAG, "Next heartbeat in " + (nextHeartbeat) + "ms");
                try {
                    Intent next = new Intent();
                    next.setAction("com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT");
                    next.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                    // The service reads the delay from the "delay" extra. The "reschedule" extra
                    // makes the follow-up heartbeat non-fresh, so it keeps the backoff index.
                    next.putExtra("delay", nextHeartbeat);
                    next.putExtra("reschedule", true);
                    mContext.startService(next);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            // The index moves up only after the delay is chosen, so this heartbeat used the old
            // value.
            mHeartbeatCurrentBackoff = Math.min(mHeartbeatCurrentBackoff + 1, sHeartbeatBackoff.length - 1);

            final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice btDevice, final int rssi, final byte[] scanRecord) {
                    // The callback keeps a reference to itself so the posted Runnable can stop
                    // this same scan.
                    final BluetoothAdapter.LeScanCallback scanCallback = this;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothDeviceDelegate device = new BluetoothDeviceDelegate(btDevice);
                            Log.v(TAG, "Scan result: " + device);

                            // A scan result counts only if its address matches the
                            // productSpecificId of a known device.
                            Device existingDevice =
                                    mPluginManager.getDeviceForProductSpecificId(device.getAddress());

                            if (existingDevice == null) {
                                Log.d(TAG, "Not a device: " + device.getAddress());
                            } else {
                                // isOwned returns null when the record cannot be read.
                                // Boolean.TRUE.equals turns that null into false, so such a device
                                // is treated as not owned.
                                boolean isOwner = Boolean.TRUE.equals(BleScanRecordHelper.isOwned(scanRecord));
                                if (isOwner && existingDevice.slowBundle.ownerChanged) {
                                    Log.d(TAG, "Owned by someone else");
                                    return;
                                }

                                // The rssi is narrowed to short here. The throttle check may save
                                // the device's bundle even when it refuses the connection.
                                if (!allowConnectionThrottle(existingDevice, (short)rssi, isOwner)) {
                                    Log.d(TAG, "Connection was throttled");
                                    return;
                                }

                                Product deviceProduct = mPluginManager.getProductForDevice(existingDevice);
                                if (!(deviceProduct instanceof BleEnabled)) {
                                    Log.d(TAG, "Non-BLE product snuck into the BLE flow somehow");
                                } else {
                                    Log.d(TAG, "Found device, connect!");
                                    if (AppConstants.isDebug()) {
                                        Log.v(TAG, BleScanRecordHelper.dumpScanRecord(device, scanRecord));
                                    }

                                    // Stopping the scan prevents new results. Results that were
                                    // already posted may still run this code.
                                    mBluetoothAdapter.stopLeScan(scanCallback);

                                    // Connect here
                                    try {
                                        // Two separate service requests go out: a connect that
                                        // uses the GattEnabled enabler, then a pair request for
                                        // the same device.
                                        Intent next = new Intent();
                                        next.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                        next.setAction("com.motorola.loop.bluetoothservice.action.CONNECT_DEVICE");
                                        next.putExtra("com.motorola.device.delegate.extra.DEVICE", device);
                                        next.putExtra("com.motorola.loop.bluetoothservice.extra.CONNECT_ENABLER", GattEnabled.class);
                                        mContext.startService(next);

                                        next = new Intent();
                                        next.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
                                        next.setAction("com.motorola.loop.bluetoothservice.action.PAIR_DEVICE");
                                        next.putExtra("com.motorola.device.delegate.extra.DEVICE", device);
                                        mContext.startService(next);
                                    } catch (Exception exp) {
                                        exp.printStackTrace();
                                    }

                                    // A local copy is taken because heartbeat2 sets the field to
                                    // null once its wait ends. Counting down makes that await
                                    // return true.
                                    final CountDownLatch heartbeatLock = mHeartbeatLock;
                                    if (heartbeatLock != null) {
                                        heartbeatLock.countDown();
                                    }
                                }
                            }
                        }
                    });
                }
            };

            mBluetoothAdapter.startLeScan(leScanCallback);

            // The latch needs one count down before the 7 second limit.
            mHeartbeatLock = new CountDownLatch(1);
            boolean didHeartbeat = false;
            try {
                // await returns true if the latch was counted down, either by a match or by
                // stopHeartbeat, and false on timeout. An interrupt leaves it false.
                didHeartbeat = mHeartbeatLock.await(7000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {}
            // Clearing the field means later callbacks and stopHeartbeat no longer count down a
            // latch that is no longer in use.
            mHeartbeatLock = null;

            // The scan stops here in every case, including a timeout, even if the callback already
            // stopped it.
            mBluetoothAdapter.stopLeScan(leScanCallback);

            if (didHeartbeat) {
                Log.d(TAG, "Found device. Next heartbeat if successful connect.");
            }

            Log.d(TAG, "Heartbeat complete");
            // This returns true whenever a scan ran, whether or not a device was found.
            return true;

        } else {
            return false;
        }
    }

    /**
     * The next rescheduled heartbeat will use the shortest delay.
     */
    public void resetHeartbeatBackoff() {
       mHeartbeatCurrentBackoff = 0;
    }

    /**
     * Check if we actually need to be fast-connecting any devices.
     * Right now this means some device with a BLE enabler lacks a GATT connection.
     */
    private boolean eligibleForThisHeartbeat() {
        List<Device> heartbeatDevices = mPluginManager.getDevicesForEnabler(BleEnabled.class);
        if (heartbeatDevices.size() == 0) {
            Log.d(TAG, "No devices");
            return false;
        }

        boolean allConnected = true;
        for (Device d : heartbeatDevices) {
            Product p = mPluginManager.getProductForDevice(d);

            // OtaEnabled is checked first, so a product that is both OtaEnabled and BleEnabled
            // takes this branch.
            if (p instanceof OtaEnabled) {
                if (d.enablerConnectionState.hfpState != ConnectionState.CONNECTED &&
                        d.enablerConnectionState.a2dpState != ConnectionState.CONNECTED) {
                    // An OTA device with neither an HFP nor an A2DP connection is skipped, so on
                    // its own it never makes a heartbeat eligible.
                    continue;
                }
                Log.d(TAG, "We've got an a2dp connection..");
                if (d.enablerConnectionState.gattState != ConnectionState.CONNECTED) {
                    Log.d(TAG, "But we don't have a gatt connection..");
                    allConnected = false;
                }

            } else if (p instanceof BleEnabled) {
                // The cached gattState is compared with the GATT state the system reports for the
                // same address.
                BluetoothDeviceDelegate btDevice = mBluetoothAdapter.getRemoteDevice(d.productSpecificId);
                int connectionState = mBluetoothManager.getConnectionState(btDevice, BluetoothProfile.GATT);
                Log.d(TAG, "Connection state {" + btDevice + "}: " +
                        BTClassHelper.connectionStateToString(connectionState) +
                        " (" + connectionState + ")");

                // A mismatch in either direction counts as not connected: cached not-connected, or
                // cached connected while the system says otherwise.
                if (d.enablerConnectionState.gattState != ConnectionState.CONNECTED) {
                    allConnected = false;

                    if (BluetoothProfile.STATE_CONNECTED == connectionState) {
                        Log.d(TAG, "Someone is connected, but we aren't");
                    }
                } else if (BluetoothProfile.STATE_CONNECTED != connectionState) {
                    allConnected = false;
                    Log.d(TAG, "Device is disconnected, but we have a cache hit");
                }
            }
        }

        if (allConnected) {
            Log.d(TAG, "All devices connected");
            return false;
        }

        // At least one device needs a GATT connection.
        return true;
    }

    /**
     * Check if another heartbeat should be scheduled.
     * Right now this means the app is in the foreground, or some device
     * has the ring phone feature enabled.
     */
    private boolean eligibleForNextHeartbeat() {
        // While an activity is active, a follow-up heartbeat is always scheduled without looking
        // at the devices.
        if (LoopApplication.hasActiveActivity()) {
            return true;
        }

        List<Device> heartbeatDevices = mPluginManager.getDevicesForEnabler(BleEnabled.class, OtaEnabled.class);
        boolean ringEnabled = false;

        for (Device d : heartbeatDevices) {
            // This ORs ringPhoneEnabled over every returned device. An empty list leaves it false.
            ringEnabled |= d.slowBundle.ringPhoneEnabled;
        }

        if (!ringEnabled) {
            Log.d(TAG, "ring not enabled & app is in background");
            return false;
        }

        return true;
    }

    /**
     * Check the throttle record of the device, i.e. the number of disconnects
     * in the recent disconnect window, and decide whether to allow a connection
     * at the given rssi.
     */
    private boolean allowConnectionThrottle(Device existingDevice, short rssi, boolean isOwner) {
        // Both settings are read from the ble_config preferences on every call. The defaults are
        // one hour and -80.
        long disconnectWindow = mContext
                .getSharedPreferences("ble_config", Context.MODE_PRIVATE)
                .getLong("disconnect_window", sDefaultDisconnectWindow);
        // The stored int is narrowed to short, so values outside the short range wrap.
        short desiredRssi = (short)mContext
                .getSharedPreferences("ble_config", Context.MODE_PRIVATE)
                .getInt("passable_rssi", -80);
        boolean saveDevice = false;
        boolean retval = true;
        boolean appInForeground = LoopApplication.hasActiveActivity();

        Log.d(TAG, "window, rssi: " + disconnectWindow + ", " + desiredRssi);

        if (existingDevice.productBundle instanceof BleProductBundle) {
            BleProductBundle bleBundle = (BleProductBundle) existingDevice.productBundle;
            // Disconnects recorded before this time fall outside the window.
            long comparisonTime = System.currentTimeMillis() - disconnectWindow;
            Iterator<Long> itr = bleBundle.disconnectHistory.iterator();

            Log.d(TAG, itr.hasNext() + " : " + bleBundle.disconnectHistory.size() + " : " + isOwner +
            " : " + appInForeground + " : " + rssi);

            /**
             * disconnectHistory gets pruned so that it only holds recent disconnects, and only
             * while we own the device, the app is in the background and the rssi is passable.
             */
            while (itr.hasNext()) {
                // itr.next() must be the first operand: the || short-circuits, so putting it later
                // could skip the next() call and loop forever. Any single condition removes the
                // entry. Because rssi is negative, a stronger signal is larger: with the default
                // -80, a result at -70 empties the history, so the connection is allowed.
                if ((itr.next() < comparisonTime) || !isOwner || appInForeground || rssi > desiredRssi) {
                    saveDevice = true;
                    itr.remove();
                }
            }

            /**
             * The more recent disconnects, the stronger the rssi has to be compared to
             * the last successful connection.
             */
            if (bleBundle.disconnectHistory.size() <= 1) {
                retval = true;
            } else if (bleBundle.disconnectHistory.size() == 2) {
                retval = rssi > bleBundle.lastSuccessfulConnectRssi + 4;
            } else if (bleBundle.disconnectHistory.size() == 3) {
                retval = rssi > bleBundle.lastSuccessfulConnectRssi + 8;
            } else if (bleBundle.disconnectHistory.size() == 4) {
                retval = rssi > bleBundle.lastSuccessfulConnectRssi + 16;
            } else if (bleBundle.disconnectHistory.size() == 5) {
                retval = rssi > bleBundle.lastSuccessfulConnectRssi + 22;
            } else {
                retval = rssi > bleBundle.lastSuccessfulConnectRssi + 30;
            }

            Log.d(TAG, String.format("Allow connect with %d disconnects since %s with rssi of %d? %b",
                    bleBundle.disconnectHistory.size(),
                    DateFormat.getDateTimeInstance().format(new Date(comparisonTime)),
                    rssi, retval));

            // Disconnect requirements met. Log the success and un-throttle the device.
            if (retval) {
                // On success the rssi and time are recorded and the throttle flag is cleared.
                saveDevice = true;
                bleBundle.lastSuccessfulConnectRssi = rssi;
                bleBundle.lastSuccessfulConnectTime = System.currentTimeMillis();
                bleBundle.throttled = false;
            } else if (!bleBundle.throttled){
                // If the throttle is new, save that as well.
                saveDevice = true;
                // Only the first refusal marks the bundle as changed, so repeated refusals do not
                // save it again unless entries were pruned.
                bleBundle.throttled = true;
            }
        }

        // The bundle is saved only when it changed. Bundles that are not BleProductBundle always
        // allow the connection and are never saved.
        if (saveDevice) {
            existingDevice.save(mContext, "bundle_product");
        }
        return retval;
    }

    public void stopHeartbeat() {
        // This ends a waiting heartbeat early, and its await then returns true just as a match
        // would. It does nothing when no heartbeat is waiting.
        if (mHeartbeatLock != null)
            mHeartbeatLock.countDown();
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public List<Object> getModules() {
        // The module is an empty Dagger module supplied for the injection in the constructor.
        return Arrays.asList((Object)new BleReconnectUtilModule());
    }

    @dagger.Module
    class BleReconnectUtilModule {
    }
}

/*
 * Wraps Bluetooth operations for the plugin system. init asks for a profile proxy for every
 * profile any BluetoothEnabled product declares, and keeps a placeholder in mProfiles until that
 * proxy's service connects. Once none are placeholders, it registers a connection-state update for
 * each cached device. Pairing, unpairing and discovery register a broadcast receiver, start the
 * platform operation, then block the calling thread on a SettableFuture with timeouts from the
 * injected module. cleanup completes any pending future with false and closes every real proxy.
 */
package com.motorola.loop.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.fizzbuzz.android.dagger.InjectingObjectDelegate;
import com.google.common.util.concurrent.SettableFuture;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.PairState;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.enablers.A2dpEnabled;
import com.motorola.loop.plugin.enablers.BluetoothEnabled;
import com.motorola.loop.plugin.enablers.HandsfreeEnabled;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.Refl;

import dagger.Provides;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

public class BtDeviceUtil implements InjectingObjectDelegate.InjectableObject {

    private static final String TAG = "LoopUI." + BtDeviceUtil.class.getSimpleName();
    private final Handler mHandler = new Handler();

    @Inject
    BluetoothAdapterDelegate mBluetoothAdapter;
    @Inject
    CheckinManager mCheckinManager;
    @Inject
    PluginManager mPluginManager;
    @Inject
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Filled by the inject adapter from the module: 15 here and 5 for the grace timeout. Both are
     * read as seconds by the waits below.
     */
    @Inject @Named("Discovery_Timeout")
    int mDiscoveryTimeout;
    @Inject @Named("Discovery_Grace_Timeout")
    int mDiscoveryGraceTimeout;

    /**
     * Keys are BluetoothProfile constants. Values are either a live proxy or mEmptyProfile, and
     * callers tell the two apart by identity.
     */
    HashMap<Integer, BluetoothProfile> mProfiles = new HashMap<Integer, BluetoothProfile>();
    /**
     * Reports state 0 for every device, so queries made before a proxy connects read as not
     * connected. The listener compares against this object to find profiles still waiting.
     */
    BluetoothProfile mEmptyProfile = new BluetoothProfile(){
        @Override
        public int getConnectionState(BluetoothDevice device) {
            return 0;
        }
        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return null;
        }
        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return null;
        }
        // The platform's hidden members of the interface; the placeholder has no service behind it.
        public void onServiceConnected(android.os.IBinder service) {
        }
        public void onServiceDisconnected() {
        }
        public android.bluetooth.BluetoothAdapter getAdapter() {
            return null;
        }
    };

    private final Context mContext;

    public BtDeviceUtil(Context context) {
        // mContext is assigned before inject(this), so getContext() already returns it when the
        // injector receives this object.
        mContext = context;
        InjectingObjectDelegate.inject(this);
    }

    public void init() {
        // A HashSet merges the profiles of all products. For example, {A2DP, HEADSET} and
        // {HEADSET} lead to two proxy requests, not three.
        HashSet<Integer> profiles = new HashSet<>();
        for (Product p : PluginManager.get().getSupportedProducts()) {
            if(p instanceof BluetoothEnabled) {
                Set<Integer> profileProxies = ((BluetoothEnabled) p).getBluetoothProfileProxies();
                if(profileProxies != null) {
                    profiles.addAll(profileProxies);
                }
            }
        }

        for(Integer profile : profiles) {
            // The placeholder goes in before the proxy request, so the listener's all-loaded check
            // keeps waiting for this profile even if another one connects first.
            mProfiles.put(profile, mEmptyProfile);
            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, profile);
        }
    }

    /**
     * For each cached device, resolves the platform device by productSpecificId and registers an
     * update tagged with the connection-state action, so plugins can re-read states now that
     * proxies answer.
     */
    private void notifyDevicesConnected() {
        // Called once all enabled profiles are connected
        for (Device cachedBondedDevice : mPluginManager.getBtDevices()) {
            BluetoothDeviceDelegate remoteDevice = mBluetoothAdapter.getRemoteDevice(cachedBondedDevice.productSpecificId);
            Bundle extras = new Bundle();
            extras.putParcelable("com.motorola.device.delegate.extra.DEVICE", remoteDevice);
            extras.putString("discovery_action", "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
            PluginManager.get().registerDeviceUpdate(remoteDevice.getAddress(), extras);
        }
    }

    /**
     * Each connect swaps in the real proxy and notifies only when no placeholder is left. With
     * A2DP and HEADSET, the first connect does nothing and the second notifies. A later reconnect
     * after a disconnect notifies again.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "profile connected: (" + profile + ") " + proxy.getClass().getSimpleName());
            mProfiles.put(profile, proxy);
            boolean done = true;
            for(BluetoothProfile p : mProfiles.values()) {
                if(p == mEmptyProfile) {
                    done = false;
                }
            }
            if(done) {
                Log.d(TAG, "All profiles loaded");
                notifyDevicesConnected();
            }
        }
        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "profile disconnected: (" + profile + ")");
            // Restoring the placeholder makes connection queries read 0 again and blocks
            // notification until this profile reconnects.
            mProfiles.put(profile, mEmptyProfile);
        }
    };

    public void cleanup() {
        // Completing the futures with false wakes any thread blocked in pairing or discovery.
        // pairToDevice then returns false. blockOnDiscovery reads false twice at once, broadcasts
        // the timeout and returns false. A future that has already completed keeps its value.
        if(mDiscoveryLock != null) mDiscoveryLock.set(false);
        if(mPairLock != null) mPairLock.set(false);
        for(Integer profile : mProfiles.keySet()) {
            BluetoothProfile bluetoothProfile = mProfiles.get(profile);
            // Placeholders are skipped because only real proxies obtained through getProfileProxy
            // can be closed.
            if(bluetoothProfile != mEmptyProfile) {
                mBluetoothAdapter.closeProfileProxy(profile, bluetoothProfile);
            }
        }
    }

    /**
     * Pair to a discovered device.
     */
    SettableFuture<Boolean> mPairLock = null;
    /**
     * Acts only on BOND_NONE devices and waits up to mDiscoveryTimeout seconds (15) for
     * BOND_BONDED. The return value comes from the future. The check-in log uses the bond state
     * read afterwards, so the two can differ.
     */
    public boolean pairToDevice(BluetoothDeviceDelegate device){
        if(BluetoothDevice.BOND_NONE != device.getBondState()) {
            Log.i(TAG, "Device is bonded or bonding, nothing to do");
            return false;
        }

        long opStartTimeStamp = System.currentTimeMillis();

        // We need to register a bond state listener
        LockOnBondStateChangeReceiver receiver = getLockingBondReceiver(device, BluetoothDevice.BOND_BONDED);
        IntentFilter filter = receiver.getFilter();
        filter.setPriority(999);
        // The receiver is registered before createBond so that a quick bond-state broadcast is not
        // lost.
        mContext.registerReceiver(receiver, filter);
        device.createBond();

        boolean result = false;
        try {
            mPairLock = receiver.waitForBondStateChange();
            result = mPairLock.get(mDiscoveryTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "Create bond error");
        }

        // Unregister receiver and return to caller
        mContext.unregisterReceiver(receiver);
        mCheckinManager.logDeviceOp("PAIR", device.getName(),
                BluetoothDevice.BOND_BONDED == device.getBondState() ? "SUCCESS" : "FAIL",
                System.currentTimeMillis() - opStartTimeStamp);
        return result;
    }

    /**
     * Mirrors pairToDevice: it requires BOND_BONDED, waits for BOND_NONE and shares mPairLock, so
     * cleanup can release either wait.
     */
    public boolean unpairToDevice(BluetoothDeviceDelegate device){
        if(BluetoothDevice.BOND_BONDED != device.getBondState()) {
            Log.i(TAG, "Device is not bonded, nothing to do");
            return false;
        }

        long opStartTimeStamp = System.currentTimeMillis();
        LockOnBondStateChangeReceiver receiver = getLockingBondReceiver(device, BluetoothDevice.BOND_NONE);
        mContext.registerReceiver(receiver, receiver.getFilter());
        device.removeBond();

        boolean result = false;
        try {
            mPairLock = receiver.waitForBondStateChange();
            result = mPairLock.get(mDiscoveryTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "Remove bond error");
        }

        mContext.unregisterReceiver(receiver);
        mCheckinManager.logDeviceOp("UNPAIR", device.getName(),
                BluetoothDevice.BOND_NONE == device.getBondState() ? "SUCCESS" : "FAIL",
                System.currentTimeMillis() - opStartTimeStamp);
        return result;
    }

    public LockOnBondStateChangeReceiver getLockingBondReceiver(BluetoothDeviceDelegate device,
                                                                int desiredState) {
        return new LockOnBondStateChangeReceiver(device, desiredState);
    }

    // Starts discovery and waits for it to complete or the request for <Discovery_Timeout> exceeded.
    public boolean startDiscoveryBlocking(Product targetProduct) {
        mBluetoothAdapter.startDiscovery();
        // forceWait is true, so the wait happens even if isDiscovering has not yet turned true
        // right after startDiscovery.
        return blockOnDiscovery(true, targetProduct);
    }

    public void stopDiscovery() {
        mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * Holds the future of the latest discovery wait so cleanup can release a blocked caller.
     */
    SettableFuture<Boolean> mDiscoveryLock = null;

    public BlockOnDiscoveryReceiver getBlockOnDiscoveryReceiver(Product targetProduct) {
        return new BlockOnDiscoveryReceiver(targetProduct, mPluginManager, mLocalBroadcastManager);
    }

    // Waits for an ongoing discovery to complete, or returns true at once if there is none and forceWait is false.
    public boolean blockOnDiscovery(boolean forceWait, Product targetProduct) {
        System.currentTimeMillis();

        BlockOnDiscoveryReceiver receiver = getBlockOnDiscoveryReceiver(targetProduct);
        // The receiver is registered before the isDiscovering check, so a finish broadcast between
        // the check and the wait still reaches it. finally unregisters it on every return path.
        mContext.registerReceiver(receiver, receiver.getFilter());
        Log.d(TAG, "Blocking receiver registered");

        try {
            if(mBluetoothAdapter.isDiscovering() || forceWait) {
                mDiscoveryLock = receiver.waitForDiscoveryFinished();
                boolean success = false;
                boolean timedOut = false;
                try {
                    success = mDiscoveryLock.get(mDiscoveryTimeout, TimeUnit.SECONDS);
                } catch(TimeoutException e) {
                    timedOut = true;
                } catch (Exception e) {
                    Log.d(TAG, "Unexpected exception, bailing...", e);
                    return false;
                }
                if (success && !timedOut) { // Graceful discovery
                    Log.d(TAG, "Graceful discovery.");
                    return true;
                } else {
                    Log.w(TAG, "Discovery timed out");
                }
                // After a timeout the future is still unset, so the finish broadcast caused by
                // cancelling can still complete it. If the future already holds false, the next
                // get returns false at once.
                mBluetoothAdapter.cancelDiscovery();
                timedOut = false;
                try {
                    success = mDiscoveryLock.get(mDiscoveryGraceTimeout, TimeUnit.SECONDS);
                } catch(TimeoutException e) {
                    timedOut = true;
                } catch (Exception e) {
                    Log.d(TAG, "Unexpected exception, bailing...", e);
                    return false;
                }
                if(success && !timedOut) {
                    Log.d(TAG, "Long discovery, graceful cancel.");
                } else {
                    Log.d(TAG, "Timeout ended harshly... Forcing UI to continue anyway...");
                    // LocalBroadcastManager delivers only within this process, so only in-app
                    // receivers see the timeout.
                    mLocalBroadcastManager.sendBroadcast(new Intent("com.motorola.loop.bluetoothservice.action.DISCOVERY_TIMEOUT"));
                    return false;
                }
            }
        } finally {
            mContext.unregisterReceiver(receiver);
        }

        return true;
    }

    // Reconcile discovered devices with local cache of state
    public void reconcileBondedDevices() {
        Set<String> bondedAddresses = new HashSet<>();
        for (BluetoothDeviceDelegate device : mBluetoothAdapter.getBondedDevices()) {
            bondedAddresses.add(device.getAddress());
        }
        for (Device cachedBondedDevice : PluginManager.get().getBtDevices()) {
            if (cachedBondedDevice.pairState == PairState.PAIRED) {
                Log.d(TAG, "Checking paired device: " + cachedBondedDevice.productSpecificId);
                if (bondedAddresses.contains(cachedBondedDevice.productSpecificId)) {
                    // Device is fine and in bonded list, remove from further processing
                    Log.v(TAG, "Device is fine, removing");
                    bondedAddresses.remove(cachedBondedDevice.productSpecificId);
                } else {
                    // Bonded state has changed. Update device state and notify UI.
                    Log.v(TAG, "Device unpaired out of band: " + cachedBondedDevice.productSpecificId);
                }
                BluetoothDeviceDelegate remoteDevice = mBluetoothAdapter.getRemoteDevice(cachedBondedDevice.productSpecificId);
                Bundle extras = new Bundle();
                extras.putParcelable("com.motorola.device.delegate.extra.DEVICE", remoteDevice);
                extras.putString("discovery_action", "android.bluetooth.device.action.BOND_STATE_CHANGED");
                extras.putInt("android.bluetooth.device.extra.BOND_STATE", remoteDevice.getBondState());
                PluginManager.get().registerDeviceUpdate(remoteDevice.getAddress(), extras);
            }
        }

        // Left-over addresses are bonded on the platform but not marked PAIRED in the cache.
        for(String newlyBonded : bondedAddresses) {
            Log.v(TAG, "Checking out paired device not in our DB: " + newlyBonded);
            BluetoothDeviceDelegate remoteDevice = mBluetoothAdapter.getRemoteDevice(newlyBonded);
            Bundle extras = new Bundle();
            extras.putParcelable("com.motorola.device.delegate.extra.DEVICE", remoteDevice);
            extras.putString("discovery_action", "android.bluetooth.device.action.BOND_STATE_CHANGED");
            extras.putInt("android.bluetooth.device.extra.BOND_STATE", remoteDevice.getBondState());
            PluginManager.get().registerDeviceUpdate(remoteDevice.getAddress(), extras);
        }
    }

    /**
     * Returns null when the product is not BluetoothEnabled or declares no profiles. One connected
     * profile is enough for CONNECTED. Placeholders report 0 and profiles absent from the map are
     * skipped, so neither ever counts.
     */
    public ConnectionState isConnected(BluetoothDeviceDelegate device, Product product) {
        if(!(product instanceof BluetoothEnabled)) {
            return null;
        }

        Set<Integer> profiles = ((BluetoothEnabled) product).getBluetoothProfileProxies();
        if(profiles == null || profiles.size() == 0) {
            return null;
        }

        for(Integer profileInt : profiles) {
            BluetoothProfile profile = mProfiles.get(profileInt);
            if(profile != null && BluetoothProfile.STATE_CONNECTED == profile.getConnectionState(device.getDevice())) {
                return ConnectionState.CONNECTED;
            }
        }

        return ConnectionState.DISCONNECTED;
    }

    /**
     * Only A2dpEnabled and HandsfreeEnabled map to a profile. Any other class, or a profile
     * missing from the map, gives DISCONNECTED.
     */
    public ConnectionState isConnected(BluetoothDeviceDelegate device, Class enablerClass) {
        BluetoothProfile profile = null;
        if(A2dpEnabled.class == enablerClass) {
            profile = mProfiles.get(BluetoothProfile.A2DP);
        }
        else if(HandsfreeEnabled.class == enablerClass) {
            profile = mProfiles.get(BluetoothProfile.HEADSET);
        }
        return ((profile != null) ? ConnectionState.fromBluetoothConnected(profile.getConnectionState(device.getDevice())) : ConnectionState.DISCONNECTED);
    }

    /**
     * Calls the proxy's connect(BluetoothDevice) through Refl for each declared profile. The
     * Boolean results are discarded, so the caller learns nothing about success.
     */
    public void connect(BluetoothDeviceDelegate device, Product targetProduct) {
        if(targetProduct instanceof BluetoothEnabled) {
            Set<Integer> profiles = ((BluetoothEnabled) targetProduct).getBluetoothProfileProxies();
            if(profiles == null) {
                return;
            }
            for(Integer profile : profiles) {
                Refl.i(Boolean.class, mProfiles.get(profile), "connect", device.getDevice());
            }
        }
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public List<Object> getModules() {
        // BtDeviceUtilModule is an inner class, so each call builds one bound to this instance.
        return Arrays.asList((Object) new BtDeviceUtilModule());
    }
    @dagger.Module
    class BtDeviceUtilModule {
        @Provides @Singleton @Named("Discovery_Timeout")
        int provideDiscoveryTimeout() {
            return 15;  // seconds
        }
        @Provides @Singleton @Named("Discovery_Grace_Timeout")
        int provideDiscoveryGraceTimeout() {
            return 5;  // seconds
        }
    }
}

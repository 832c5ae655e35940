/*
 * Runs the app's Bluetooth work as a queue of action intents. onHandleIntent checks each intent
 * against the Bluetooth permission, adapter state and sign-in. It then resolves the intent's
 * device to a known Device and Product through PluginManager and dispatches to the classic BT,
 * BLE, GAIA or reconnect helper that matches the enabler interfaces the product implements. The
 * nested module, added in getModules, builds those four helpers around this service; onCreate
 * inits them and onDestroy cleans them up. Running discovery and heartbeat tasks can be cut short
 * through shouldInterrupt and interrupt. While running, the service is published to
 * LoopApplication so other code can call getConnectionState.
 */
package com.motorola.loop;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.motorola.loop.bluetooth.BleDeviceUtil;
import com.motorola.loop.bluetooth.BluetoothAdapterDelegate;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.bluetooth.BtDeviceUtil;
import com.motorola.loop.bluetooth.GaiaDeviceUtil;
import com.motorola.loop.bluetooth.gaia.EventId;
import com.motorola.loop.bluetooth.gaia.KnownCommand;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.OtaBundle;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugin.enablers.A2dpEnabled;
import com.motorola.loop.plugin.enablers.BleEnabled;
import com.motorola.loop.plugin.enablers.BluetoothEnabled;
import com.motorola.loop.plugin.enablers.GaiaEnabled;
import com.motorola.loop.plugin.enablers.GattEnabled;
import com.motorola.loop.plugin.enablers.HandsfreeEnabled;
import com.motorola.loop.plugin.enablers.OtaEnabled;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.LoopPreference;
import com.motorola.loop.util.MotoId;
import com.motorola.loop.util.PriorityIntentServiceWithInterruption;

import dagger.Provides;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Bluetooth service wrapper
 */
public class BluetoothService extends PriorityIntentServiceWithInterruption implements ILoopAppHack.IBluetoothService {
    private static final String TAG = "LoopUI." + BluetoothService.class.getSimpleName();

    /**
     * These fields are package-private so the injection adapter can assign them directly; they are
     * all null until injection has run.
     */
    @Inject BluetoothAdapterDelegate mBluetoothAdapter;
    @Inject BleDeviceUtil mBleUtil;
    @Inject BtDeviceUtil mBtUtil;
    @Inject GaiaDeviceUtil mGaiaUtil;
    @Inject BleReconnectUtil mBleReconnectUtil;
    @Inject LoopPreference mLoopPrefs;
    @Inject PluginManager mPluginManager;

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * startupMillis is read from the wall clock when the object is built, which happens once per
     * service instance through mStats.
     */
    private static class Statistics {
        public long startupMillis = Calendar.getInstance().getTimeInMillis();
    }

    private Statistics mStats = new Statistics();


    public BluetoothService() {
        // The worker name is the same string as TAG.
        super("LoopUI." + BluetoothService.class.getSimpleName());
    }

    /**
     * Returning null means the service cannot be bound and is driven only by started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        Log.d(TAG, "dump()");
        // Prints a fixed line, then lets the superclass append its own dump output.
        pw.println("BluetoothService: NTR");

        super.dump(fd, pw, args);
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first; the body below reads mBluetoothAdapter and the helpers, so
        // they must already be set by this point.
        super.onCreate();

        // With the adapter off, the service stops before publishing itself or calling init.
        // onDestroy still calls cleanup on all four helpers in that case.
        if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is not enabled, bye bye");
            stopSelf();
        } else {
                // Publishes this instance app-wide; onDestroy clears it again.
                LoopApplication.setBluetoothService(this);

                // The helpers are initialised in a fixed order: classic BT, BLE, GAIA, then
                // reconnect. onDestroy cleans them up in the same order.
                mBtUtil.init();
                mBleUtil.init();
                mGaiaUtil.init();
                mBleReconnectUtil.init();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The global reference is cleared before the helpers are cleaned up, so callers going
        // through LoopApplication stop reaching a service that is being torn down.
        LoopApplication.setBluetoothService(null);

        mBtUtil.cleanup();
        mBleUtil.cleanup();
        mGaiaUtil.cleanup();
        mBleReconnectUtil.cleanup();

        // report the known devices as disconnected when the service goes away
        if (mLoopPrefs.isSignedIn(this)) {
            notifyProductDisconnect();
        }
    }

    /**
     * Walks the BLE device list and then the BT device list, reporting each entry as disconnected.
     * A device present in both lists is reported once per list.
     */
    private void notifyProductDisconnect() {
        //notify BLE devices
        for (Device cachedBondedDevice : mPluginManager.getBleDevices()) {
            notifyDeviceDisconnect(cachedBondedDevice);
        }
        //notify BT Devices
        for (Device cachedBondedDevice : mPluginManager.getBtDevices()) {
            notifyDeviceDisconnect(cachedBondedDevice);
        }
    }

    /**
     * Builds an update shaped like the adapter's connection-state-changed broadcast and registers
     * it under the device's address.
     */
    private void notifyDeviceDisconnect(Device cachedBondedDevice) {
        // productSpecificId is used as a Bluetooth address here, matching onHandleIntent, which
        // looks devices up by address through getDeviceForProductSpecificId.
        BluetoothDeviceDelegate remoteDevice = mBluetoothAdapter.getRemoteDevice
                (cachedBondedDevice.productSpecificId);
        Bundle deviceUpdate = new Bundle();
        deviceUpdate.putParcelable("com.motorola.device.delegate.extra.DEVICE", remoteDevice);
        deviceUpdate.putString("discovery_action", "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        // 0 is BluetoothAdapter.STATE_DISCONNECTED.
        deviceUpdate.putInt("android.bluetooth.adapter.extra.CONNECTION_STATE", 0);
        PluginManager.get().registerDeviceUpdate(remoteDevice.getAddress(), deviceUpdate);
    }

    /**
     * For CONNECT_DEVICE only, registers an update carrying just the device delegate, keyed by its
     * address, in this preview hook. Every other action passes through without effect.
     */
    @Override
    protected void onPreviewIntent(Intent intent) {
        if ("com.motorola.loop.bluetoothservice.action.CONNECT_DEVICE".equals(intent.getAction())) {
            BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);

            Bundle deviceUpdate = new Bundle();
            deviceUpdate.putParcelable("com.motorola.device.delegate.extra.DEVICE", device);

            PluginManager.get().registerDeviceUpdate(device.getAddress(), deviceUpdate);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // served only while this app holds the Bluetooth permission; the service is not exported,
        // so its callers are this app's own components
        if ((checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED))
        {
            return;
        }


        // A disabled adapter stops the whole service, and the current intent is dropped.
        if (!mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is not enabled, bye bye");
            stopSelf();
            return;
        }

        // An empty adapter address is taken to mean Bluetooth is running for a background user, so
        // the service stops.
        if (TextUtils.isEmpty(mBluetoothAdapter.getAddress())) {
            Log.d(TAG, "Bluetooth is running for BG user, bye bye?");
            stopSelf();
            return;
        }

        // Counts as signed in when the "SignInCfg" setup step is done or sign-in is bypassed. This
        // check differs from the isSignedIn check used in onDestroy.
        boolean isSignedIn = mLoopPrefs.isCfgSetup(this, "SignInCfg") || MotoId.isSignInBypassed();
        if (!isSignedIn) {
            Log.d(TAG, "Not signed in, bye bye");
            stopSelf();
            return;
        }

        // action looks good, so do it
        Log.d(TAG, "Execute action: " + action);


        BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(intent);
        Device loopDevice = null;
        if (device != null) {
            // The device's Bluetooth address serves as the product-specific id for the lookup.
            loopDevice = mPluginManager.getDeviceForProductSpecificId(device.getAddress());

            if (loopDevice == null) {
                Log.d(TAG, "Unknown device");
            }

        }

        Product loopProduct = null;
        // loopProduct is set only when loopDevice is non-null, so any branch that has a product
        // can also rely on a device. An unknown device still falls through to the action dispatch,
        // because discovery, wait and heartbeat need no device.
        if (loopDevice != null) {

            // mocked devices take no bluetooth action
            if (loopDevice.slowBundle.isMocked) {
                Log.d(TAG, "Mocked device - not taking bluetooth action");
                return;
            }

            loopProduct = mPluginManager.getProductForDevice(loopDevice);
            if (loopProduct == null) {
                Log.d(TAG, "Unknown product");
            }

        }


        // Type comes from the extra, defaulting to -1. For example, with no type extra and a
        // BleEnabled product, type becomes 1 and a BLE discovery runs. If the product id matches
        // no product and no type is given, type stays -1 and only the unknown-type log results.
        // Type 0 reconciles bonded devices instead of scanning. Types 1 and 2 may run with a null
        // product.
        if ("com.motorola.loop.bluetoothservice.action.START_DISCOVERY".equals(action)) {

            if (!mPluginManager.shouldAllowScan()) {
                Log.d(TAG, "No products to scan");
            } else {

                int type = intent.getIntExtra("com.motorola.loop.bluetoothservice.extra.DISCOVERY_TYPE", -1);

                String productId = intent.getStringExtra("com.motorola.loop.bluetoothservice.extra.DISCOVERY_PRODUCT");
                Product product = mPluginManager.getProductForProductId(productId);

                if (product != null && type == -1) {
                    // calculate BLE support if not specified (1 = BLE, 2 = classic BT)
                    type = product instanceof BleEnabled ? 1 : 2;
                }

                switch (type) {
                    case 1: {
                        mBleUtil.startDiscoveryBlocking(7, product);
                        break;
                    }
                    case 2: {
                        mBtUtil.startDiscoveryBlocking(product);
                        break;
                    }
                    case 0: {
                        mBtUtil.reconcileBondedDevices();
                        break;
                    }
                    default: {
                        Log.i(TAG, "Unknown discovery type: " + type);
                        break;
                    }
                }
            }

        } else if ("com.motorola.loop.bluetoothservice.action.WAIT_DISCOVERY_COMPLETE".equals(action)) {
            // Blocks this worker until discovery finishes; interrupt can end it early.
            mBtUtil.blockOnDiscovery(false, null);

        } else if ("com.motorola.loop.bluetoothservice.action.STOP_DISCOVERY".equals(action)) {
            // do nothing, this is handled in shouldInterrupt() & interrupt()

        } else if ("com.motorola.loop.bluetoothservice.action.CONNECT_DEVICE".equals(action)) {

            // The enabler arrives as a Class object in the extras and is compared by identity. The
            // product must also implement that interface. For example, GattEnabled.class with a
            // GattEnabled product leads to a BLE connect, while GattEnabled.class with a product
            // that only implements GaiaEnabled falls to the unknown-enabler log.
            Class enablerClass = (Class) intent.getExtras().get("com.motorola.loop.bluetoothservice.extra.CONNECT_ENABLER");

            if (enablerClass == null) {
                Log.e(TAG, "No enabler specified to connect via");
            } else if (loopProduct == null) {
                Log.d(TAG, "Unknown product");
            } else {
                if (GattEnabled.class == enablerClass &&
                        loopProduct instanceof GattEnabled) {
                    boolean s = mBleUtil.connect(device, (GattEnabled) loopProduct);
                    // Only a BLE connect that returns true resets the reconnect helper's heartbeat
                    // backoff.
                    if (s) mBleReconnectUtil.resetHeartbeatBackoff();
                } else if (GaiaEnabled.class == enablerClass &&
                        loopProduct instanceof GaiaEnabled) {
                    mGaiaUtil.connect(device, (GaiaEnabled) loopProduct);
                } else if (BluetoothEnabled.class == enablerClass &&
                        loopProduct instanceof BluetoothEnabled) {
                    mBtUtil.connect(device, loopProduct);
                } else {
                    Log.i(TAG, "Unknown enabler for " + enablerClass.getSimpleName() + " & " + loopProduct.getClass().getSimpleName());
                }
            }

        } else if ("com.motorola.loop.bluetoothservice.action.DISCONNECT_DEVICE".equals(action)) {

            // With no enabler given, both the BLE and GAIA links are disconnected. With an enabler
            // given, only the matching link is disconnected.
            Class enablerClass = (Class) intent.getExtras().get("com.motorola.loop.bluetoothservice.extra.CONNECT_ENABLER");
            if (enablerClass == null) {
                Log.d(TAG, "No enabler specified, disconnecting all");
            }

            if (loopProduct == null) {
                Log.d(TAG, "Unknown product");
            } else {
                // The && binds tighter than the ||. The call therefore runs either when no enabler
                // was given, or when the enabler is GattEnabled and the product implements it.
                if (enablerClass == null || GattEnabled.class == enablerClass &&
                        loopProduct instanceof GattEnabled) {
                    mBleUtil.disconnect(device);
                }

                if (enablerClass == null || GaiaEnabled.class == enablerClass &&
                        loopProduct instanceof GaiaEnabled) {
                    mGaiaUtil.disconnect(device);
                }

                // The body is empty, so a BluetoothEnabled request leaves the classic link as it
                // is.
                if (enablerClass != null && BluetoothEnabled.class == enablerClass &&
                        loopProduct instanceof BluetoothEnabled) {
                    // don't do anything
                }
            }


        } else if ("com.motorola.loop.bluetoothservice.action.PAIR_DEVICE".equals(action)) {

            // Skips a device that is already bonded. Otherwise pairing requires a known
            // BluetoothEnabled product whose shouldPair returns true.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.d(TAG, "Device is already paired");
            } else if (loopProduct == null) {
                Log.d(TAG, "Unknown product");
            } else {

                if (!(loopProduct instanceof BluetoothEnabled)) {
                    Log.d(TAG, "Not a bluetooth product");
                } else {
                    BluetoothEnabled btProduct = (BluetoothEnabled) loopProduct;

                    if (!btProduct.shouldPair()) {
                        Log.d(TAG, "Not pairing to device based on product");
                    } else {

                        // BLE devices are only paired when allowed and already connected
                        if (loopProduct instanceof BleEnabled) {
                            if (!AppConstants.shouldAllowPairing()) {
                                Log.d(TAG, "Don't allow pairing to BLE devices on this phone");
                                // Returning from onHandleIntent here is equivalent to skipping
                                // pairToDevice, since nothing follows the action chain.
                                return;
                            }

                            // loopDevice is non-null here because loopProduct is only set when
                            // loopDevice was found.
                            if (loopDevice.connectionState != ConnectionState.CONNECTED) {
                                Log.d(TAG, "Skip pairing to BLE device, only try if connected");
                                return;
                            }
                        }



                        mBtUtil.pairToDevice(device);
                    }
                }
            }

        } else if ("com.motorola.loop.bluetoothservice.action.UNPAIR_DEVICE".equals(action)) {
            // Unpairing applies no product or sign-in-specific check beyond the common gates
            // above.
            mBtUtil.unpairToDevice(device);

        } else if ("com.motorola.loop.bluetoothservice.action.GATT_DIRECT_WRITE".equals(action)) {

            // The service and characteristic UUIDs come from Serializable extras and the value
            // from a byte array extra. All three are passed to write as they are.
            UUID destService = (UUID) intent.getExtras().get("com.motorola.loop.bluetoothservice.extra.GATT_SERVICE_UUID");
            UUID destCharacteristic = (UUID) intent.getExtras().get("com.motorola.loop.bluetoothservice.extra.GATT_CHARACTERISTIC_UUID");
            byte[] value = intent.getByteArrayExtra("com.motorola.loop.bluetoothservice.extra.GATT_CHARACTERISTIC_VALUE");

            if (loopProduct == null) {
                Log.d(TAG, "Unknown product");
            } else if (!(loopProduct instanceof GattEnabled)) {
                Log.d(TAG, "Not a gatt product");
            } else {
                mBleUtil.write(device, (GattEnabled) loopProduct, destService, destCharacteristic, value);
            }

        } else if ("com.motorola.loop.bluetoothservice.action.GATT_REFRESH".equals(action)) {

            if (loopProduct == null) {
                Log.d(TAG, "Unknown product");
            } else if (!(loopProduct instanceof GattEnabled)) {
                Log.d(TAG, "Not a gatt product");
            } else {
                mBleUtil.refresh(device, (GattEnabled) loopProduct);
            }

        } else if ("com.motorola.loop.bluetoothservice.action.PING_DEVICE".equals(action)) {
            if (loopProduct == null) {
                Log.d(TAG, "Unknown product");
            } else if (!(loopProduct instanceof GattEnabled)) {
                Log.d(TAG, "Not a gatt product");
            } else {
                // The final argument true starts pinging; PING_STOP passes false to the same call.
                // A PING_DEVICE arriving during discovery or heartbeat also interrupts that task.
                mBleUtil.ping(device, (GattEnabled) loopProduct, true);
            }
        } else if ("com.motorola.loop.bluetoothservice.action.PING_STOP".equals(action)) {
            if (loopProduct == null) {
                Log.d(TAG, "Unknown product");
            } else if (!(loopProduct instanceof GattEnabled)) {
                Log.d(TAG, "Not a bluetooth product");
            } else {
                mBleUtil.ping(device, (GattEnabled) loopProduct, false);
            }

        } else if ("com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT".equals(action)) {

            // The whole intent goes to heartbeat2, which reads its own details from it.
            if (!mPluginManager.shouldAllowHeartbeat()) {
                Log.d(TAG, "No products to heartbeat");
            } else {
                mBleReconnectUtil.heartbeat2(intent);
            }

        } else if ("com.motorola.loop.bluetoothservice.action.TRANSFER_OTA".equals(action)) {

            // instanceof is false for a null product, so an unknown product also lands in this
            // log.
            if (!(loopProduct instanceof GaiaEnabled)) {
                Log.i(TAG, "OTA not enabled for this product");

            } else {

                // loopDevice is non-null because a product was found. Its productBundle must be an
                // OtaBundle, or the cast throws.
                OtaBundle bundle = (OtaBundle) loopDevice.productBundle;
                for (Map.Entry<Integer, OtaEnabled.TransferInfo> e : bundle.getPendingTransfers().entrySet()) {
                    OtaEnabled.TransferInfo ti = e.getValue();
                    // Only transfers with zero progress are started. For example, pending entries
                    // {3: progress 0, 5: progress 40} send only key 3, which is passed as the
                    // transfer's id.
                    if (ti.currentProgress == 0) {

                        File file = new File(ti.objectPath);

                        if (file != null && file.exists()) {
                            Log.d(TAG, "Got file to transfer: " + file.getAbsolutePath());
                            mGaiaUtil.transferOta(device, (GaiaEnabled) loopProduct, file, e.getKey());

                        } else {
                            Log.e(TAG, "OTA file doesn't exist: " + file);
                        }

                    }
                }
            }

        } else if ("com.motorola.loop.bluetoothservice.action.GAIA_SEND".equals(action)) {

            if (!(loopProduct instanceof GaiaEnabled)) {
                Log.i(TAG, "Product isn't GAIA enabled");

            } else {
                // The command must be a KnownCommand sent as a Serializable extra; a missing extra
                // gives null and only a log.
                KnownCommand command = (KnownCommand) intent.getSerializableExtra("com.motorola.loop.bluetoothservice.extra.GAIA_COMMAND");
                if (command == null) {
                    Log.d(TAG, "Gaia command sent is not a KnownCommand!");
                } else {
                    // send simple notification
                    if (command == KnownCommand.RegisterNotification || command == KnownCommand.GetNotification || command == KnownCommand.CancelNotification) {
                        EventId eventId = (EventId) intent.getSerializableExtra("com.motorola.loop.bluetoothservice.extra.EVENT");
                        int eventLevel = intent.getIntExtra("com.motorola.loop.bluetoothservice.extra.EVENT_LEVEL", -1);

                        if (eventId == null) {
                            Log.d(TAG, "Failed to handle GAIA notification - no event id found");
                        } else {
                            mGaiaUtil.sendNotificationRequest(device, command, eventId, eventLevel);
                        }
                    } else {
                        // Any other command sends the raw payload extra, which is null when the
                        // intent carries none.
                        byte[] payload = intent.getByteArrayExtra("com.motorola.loop.bluetoothservice.extra.GAIA_PAYLOAD");
                        mGaiaUtil.sendCommand(device, command, payload);
                    }
                }
            }


        } else {
            Log.w(TAG, "Unknown action received");
        }
    }

    @Override
    protected int getPriority(Intent incomingIntent) {
        // Every intent gets the same priority, 0.
        return 0;
    }

    @Override
    protected String getTaskId(Intent incomingIntent) {
        // Without a device the id is the bare action. With a device it is the action, a dot and
        // the address, so two intents with the same action for the same device get the same id.
        BluetoothDeviceDelegate device = BluetoothDeviceDelegate.get(incomingIntent);

        if (device == null) {
            return incomingIntent.getAction();
        }

        String id;
        if ("com.motorola.loop.bluetoothservice.action.GAIA_SEND".equals(incomingIntent.getAction())) {
            // a fresh UUID gives each GAIA send its own task id, even two in one millisecond
            id = incomingIntent.getAction() + "." + device.getAddress() + " " + UUID.randomUUID();
        } else {
            id = incomingIntent.getAction() + "." + device.getAddress();
        }

        return id;
    }

    @Override
    protected boolean shouldInterrupt(Intent currentTask, Intent incomingIntent) {
        // Only running START_DISCOVERY, WAIT_DISCOVERY_COMPLETE or BLE_HEARTBEAT tasks can be
        // interrupted, and only by PAIR_DEVICE, STOP_DISCOVERY or PING_DEVICE. For example,
        // STOP_DISCOVERY during a heartbeat returns true, while CONNECT_DEVICE during discovery
        // returns false and waits in the queue.
        if (!"com.motorola.loop.bluetoothservice.action.START_DISCOVERY".equals(currentTask.getAction()) &&
            !"com.motorola.loop.bluetoothservice.action.WAIT_DISCOVERY_COMPLETE".equals(currentTask.getAction()) &&
                !"com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT".equals(currentTask.getAction())) {
            return false;
        }

        if ("com.motorola.loop.bluetoothservice.action.PAIR_DEVICE".equals(incomingIntent.getAction()) ||
            "com.motorola.loop.bluetoothservice.action.STOP_DISCOVERY".equals(incomingIntent.getAction()) ||
            "com.motorola.loop.bluetoothservice.action.PING_DEVICE".equals(incomingIntent.getAction())) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean interrupt(Intent currentTask) {
        // A discovery task stops both BLE and classic discovery, whichever one started. A
        // heartbeat task stops the heartbeat. Any other action returns false, which
        // shouldInterrupt never triggers.
        if ("com.motorola.loop.bluetoothservice.action.START_DISCOVERY".equals(currentTask.getAction()) ||
            "com.motorola.loop.bluetoothservice.action.WAIT_DISCOVERY_COMPLETE".equals(currentTask.getAction())) {
            mBleUtil.stopDiscovery();
            mBtUtil.stopDiscovery();
            return true;

        } else if ("com.motorola.loop.bluetoothservice.action.BLE_HEARTBEAT".equals(currentTask.getAction())) {
            mBleReconnectUtil.stopHeartbeat();
            return true;

        }

        return false;
    }

    @Override
    protected Intent getBusyIntent() {
        // Fixed intents handed to the superclass to announce busy and free states.
        return new Intent("com.motorola.loop.bluetoothservice.action.SERVICE_BUSY");
    }

    @Override
    protected Intent getFreeIntent() {
        return new Intent("com.motorola.loop.bluetoothservice.action.SERVICE_FREE");
    }

    @Override
    protected Intent getOnBeforeTaskIntent(Intent intent) {
        Intent beforeIntent = new Intent("com.motorola.loop.bluetoothservice.action.TASK_STARTED");
        beforeIntent.setData(Uri.parse("motoloop://intent/" + intent.getAction()));
        beforeIntent.putExtra("com.motorola.loop.bluetoothservice.extra.task", intent);

        return beforeIntent;
    }

    @Override
    protected Intent getOnAfterTaskIntent(Intent intent) {
        // Same shape as the before-task intent, but with the TASK_COMPLETE action.
        Intent afterIntent = new Intent("com.motorola.loop.bluetoothservice.action.TASK_COMPLETE");
        afterIntent.setData(Uri.parse("motoloop://intent/" + intent.getAction()));
        afterIntent.putExtra("com.motorola.loop.bluetoothservice.extra.task", intent);

        return afterIntent;
    }

    @Override
    protected boolean shouldStopOnEmptyQueue() {
       // The service keeps running after its queue drains. It ends through the stopSelf paths in
       // onCreate and onHandleIntent, or when the system destroys it.
       return false;
    }

    @Override
    protected List<Object> getModules() {
        List<Object> modules = super.getModules();
        // The module captures this service instance, so every helper it provides is built around
        // this service.
        modules.add(new BluetoothServiceModule());

        return modules;
    }

    @Override
    public com.motorola.loop.device.ConnectionState getConnectionState(BluetoothDeviceDelegate device, Product product) {
        // A null answer from the classic BT helper means it has no state for this device, so the
        // BLE helper is asked instead.
        com.motorola.loop.device.ConnectionState retval = mBtUtil.isConnected(device, product);
        if (retval == null) {
            retval = mBleUtil.isConnected(device, product);
        }

        Intent connectIntent = new Intent("com.motorola.loop.bluetoothservice.action.CONNECT_DEVICE");
        connectIntent.putExtra("com.motorola.device.delegate.extra.DEVICE", device);

        // A disconnected device with a CONNECT_DEVICE task for it still queued is reported as
        // CONNECTING. For example, BT returns null, BLE returns DISCONNECTED and a connect is
        // queued, which gives CONNECTING.
        if (retval == com.motorola.loop.device.ConnectionState.DISCONNECTED && isTaskQueued(connectIntent)) {
            retval = com.motorola.loop.device.ConnectionState.CONNECTING;
        }

        return retval;
    }

    @Override
    public com.motorola.loop.device.ConnectionState getConnectionState(BluetoothDeviceDelegate device, Class enablerClass) {
        // A2DP and handsfree both go to the classic BT helper along with the enabler class. GAIA
        // and GATT go to their own helpers. Any other class, including null, is reported as
        // DISCONNECTED.
        return A2dpEnabled.class == enablerClass ?
                mBtUtil.isConnected(device, enablerClass)
                : HandsfreeEnabled.class == enablerClass ?
                mBtUtil.isConnected(device, enablerClass)
                : GaiaEnabled.class == enablerClass ?
                mGaiaUtil.isConnected(device)
                : GattEnabled.class == enablerClass ?
                mBleUtil.isConnected(device) :
                com.motorola.loop.device.ConnectionState.DISCONNECTED;
    }

    /**
     * The module is an inner class so its provide methods can pass BluetoothService.this. It must
     * therefore be created from a service instance, as getModules does, and each call builds a new
     * helper.
     */
    @dagger.Module
    public class BluetoothServiceModule {

        @Provides
        BleDeviceUtil provideBleDeviceUtil() {
            return new BleDeviceUtil(BluetoothService.this);
        }

        @Provides
        BtDeviceUtil provideBtDeviceUtil() {
            return new BtDeviceUtil(BluetoothService.this);
        }

        @Provides
        GaiaDeviceUtil provideGaiaDeviceUtil() {
            return new GaiaDeviceUtil(BluetoothService.this);
        }

        @Provides
        BleReconnectUtil provideBleReconnectUtil() {
            return new BleReconnectUtil(BluetoothService.this);
        }
    }
}

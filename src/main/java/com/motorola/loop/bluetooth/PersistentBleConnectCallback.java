/*
 * Manages one GATT connection to a BLE peripheral and drives a queue of pending reads and writes
 * over it, one request at a time. connectToSetup opens or reuses the link. Service discovery fills
 * mActions with reads of readable characteristics and with notify or indicate enables. doSetup
 * then issues the head action, and each completion callback re-enters doSetup until the queue is
 * empty. At that point the shared future mResult completes true and a local broadcast carries the
 * gathered values. Reading the owner characteristic can rewrite ownership or abort the connection,
 * and find-phone notifications ring or stop ringing the phone.
 */
package com.motorola.loop.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.fizzbuzz.android.dagger.InjectingObjectDelegate;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.motorola.loop.BleCharacteristicUuids;
import com.motorola.loop.BleDescriptorUuids;
import com.motorola.loop.BleScanRecordHelper;
import com.motorola.loop.BleServiceUuids;
import com.motorola.loop.FindPhoneLauncher;
import com.motorola.loop.GattIdentifier;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.BleProductBundle;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.enablers.GattEnabled;
import com.motorola.loop.plugin.manager.PluginManager;
import com.motorola.loop.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Bluetooth LE connection handler for a persistent connection (which may subscribe to the logging
 * update characteristic on a peer device).
 *
 * Implements local 'broadcasts' to notify other components of many of the various BLE operations.
 */
public class PersistentBleConnectCallback extends BluetoothGattCallback
        implements InjectingObjectDelegate.InjectableObject {
    private static final String TAG = "LoopUI." + PersistentBleConnectCallback.class.getSimpleName();
    /**
     * Both injected fields are filled by InjectingObjectDelegate.inject at the end of the
     * constructor, so they are null until then.
     */
    @Inject
    BluetoothManagerDelegate mBluetoothManager;
    @Inject
    BluetoothAdapterDelegate mBluetoothAdapter;
    private final Context mContext;
    private final BluetoothDeviceDelegate mDevice;
    private final GattEnabled mProduct;
    private final Handler mHandler;
    /**
     * Future of the current operation. Null means nothing has started. A pending future means an
     * operation is in flight and makes connectToSetup throw. A completed future is the outcome
     * that getConnectionState reports.
     */
    private SettableFuture<Boolean> mResult = null;
    /**
     * Null before the first connect and again after cleanGatt, which makes the next connectToSetup
     * open a fresh connection.
     */
    private BluetoothGattDelegate mGatt;
    /**
     * Set on the first queue drain that completes mResult, so only that first completion
     * broadcasts GATT_CONNECTED whatever action was passed in.
     */
    private boolean mInitialSetup = false;
    /**
     * True after a descriptor write on the update or transfer characteristic is issued. Whichever
     * of onDescriptorWrite and onCharacteristicChanged arrives first clears it and returns, so
     * only the second callback continues the queue.
     */
    private boolean mAwaitingWriteAndChange = false;
    /**
     * Characteristic values keyed by their GattIdentifier string. handleCharacteristicChange
     * gathers them, and sendData broadcasts them and then clears the bundle.
     */
    private Bundle mBatchSettings = new Bundle();
    /**
     * Pending GATT operations in order, with index 0 issued next; inserting at 0 makes an action
     * jump ahead of everything already queued.
     */
    private List<GattAction> mActions = new ArrayList<GattAction>();
    private final BleDeviceUtil mBleDeviceUtil;
    /**
     * The low two bits of the find-phone notification value. Either bit set asks the phone to
     * ring, e.g. 0x05 & 0x3 = 1.
     */
    private final int ALERT_PHONE_MASK = 0x3;
    /**
     * Non-null only while registered. It is registered when a find starts and unregistered on find
     * finish, when the alert bits clear, or on cleanup.
     */
    private ResetOnFindReceiver mResetFindReceiver = null;

    public PersistentBleConnectCallback(final Context context, BleDeviceUtil bleDeviceUtil,
            BluetoothDeviceDelegate device, final GattEnabled product, Handler handler) {
        this.mContext = context;
        this.mBleDeviceUtil = bleDeviceUtil;
        this.mDevice = device;
        this.mHandler = handler;
        this.mProduct = product;
        InjectingObjectDelegate.inject(this);
    }

    /**
     * Derived only from mResult: no future gives DISCONNECTED, a pending one CONNECTING, completed
     * true CONNECTED, and completed false or a failing get DISCONNECTED. Because refresh and the
     * non-connecting write path also replace mResult, their outcomes show up here too.
     */
    public ConnectionState getConnectionState() {
        if (mResult == null) {
            return ConnectionState.DISCONNECTED;
        } else if (!mResult.isDone()) {
            return ConnectionState.CONNECTING;
        } else {
            try {
                if (mResult.get()) {
                    return ConnectionState.CONNECTED;
                } else {
                    return ConnectionState.DISCONNECTED;
                }
            } catch (Exception e) {
                Log.d(TAG, "Ex", e);
                return ConnectionState.DISCONNECTED;
            }
        }
    }

    /**
     * Runs the connect-and-drain path with whatever is already queued. It completes true once the
     * queue empties, or straight away if services are cached and nothing is pending.
     */
    public ListenableFuture<Boolean> startCallback() {
        return connectToSetup();
    }

    /**
     * Always connects if needed, because withConnect is true.
     */
    public ListenableFuture<Boolean> write(UUID service, UUID characteristic, byte[] value) {
        return write(service, characteristic, value, true);
    }

    /**
     * Queues the write behind any pending actions and runs connectToSetup when withConnect is true
     * or the characteristic already resolves on the current link. Otherwise it returns a future
     * already set to false without touching the link.
     */
    public ListenableFuture<Boolean> write(UUID service, UUID characteristic, byte[] value,
            boolean withConnect) {
        ListenableFuture<Boolean> result;
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(mGatt, service, characteristic);
        if (withConnect || gattCharacteristic != null) {
            mActions.add(new GattAction(new GattIdentifier(service, characteristic), value));
            result = connectToSetup();
        } else {
            mResult = SettableFuture.create();
            mResult.set(false);
            result = mResult;
        }
        return result;
    }

    public ListenableFuture<Boolean> sendAlert() {
        // Writes alert level 2 to the Immediate Alert service's Alert Level characteristic;
        // cancelAlert writes level 0.
        return write(BleServiceUuids.Immediate_Alert, BleCharacteristicUuids.Alert_Level, new byte[] {0x02});
    }

    public ListenableFuture<Boolean> cancelAlert() {
        return write(BleServiceUuids.Immediate_Alert, BleCharacteristicUuids.Alert_Level, new byte[] {0x00});
    }

    // Note: Refresh will remove any internal caches of services and characteristics.
    public ListenableFuture<Boolean> refresh() {
        // Completes at once, true if a connection existed to refresh and false otherwise, without
        // waiting for any callback.
        mResult = SettableFuture.create();
        if (mGatt == null) {
            mResult.set(false);
        } else {
            mGatt.refresh();
            mResult.set(true);
        }
        return mResult;
    }

    /**
     * Connect to the GATT service if needed, then start the setup process.
     *
     * @return Listener Future Result
     */
    private SettableFuture<Boolean> connectToSetup() {
        // A pending mResult means an earlier operation has not finished, so this throws rather
        // than issuing a second set of GATT requests alongside it.
        if (mResult == null || mResult.isDone()) {
            mResult = SettableFuture.create();
            if (mGatt == null) {
                Log.d(TAG, "Establishing new connection");
                // Uses autoConnect false. The result arrives later in onConnectionStateChange,
                // which either continues setup or sets mResult false.
                mGatt = mDevice.connectGatt(mContext, false, this);
                if (mGatt == null) {
                    Log.i(TAG,"Null gatt");
                    // Fails at once when no link could be created. mGatt stays null, so the next
                    // call tries again.
                    mResult.set(false);
                }
            } else {
                Log.v(TAG, "Already connected, use existing info");
                // When services are already cached, setup can start immediately; otherwise
                // discovery is requested, and onServicesDiscovered builds the queue and continues.
                List<BluetoothGattService> services = mGatt.getServices();
                if (services == null || services.isEmpty()) {
                    Log.v(TAG, "No services, let's discover them");
                    mGatt.discoverServices();
                } else {
                    Log.v(TAG, "We have services, use 'em");
                    doSetup(mGatt);
                }
            }
        } else {
            throw new RuntimeException("Callback is busy");
        }
        return mResult;
    }

    /**
     * Releases the find receiver and the GATT connection.
     */
    public void cleanup() {
        Log.v(TAG, "cleanup");
        // A Guava SettableFuture ignores set once it is done, so this only fails an operation
        // still in flight.
        if (mResult != null) {
            mResult.set(false);
        }
        if (mResetFindReceiver != null) {
            mContext.unregisterReceiver(mResetFindReceiver);
            mResetFindReceiver = null;
        }
        cleanGatt();
    }

    private void cleanGatt() {
        if (mGatt != null) {
            // mGatt is cleared before disconnect and close, so a disconnect callback arriving
            // afterwards finds nothing to close, and the next connectToSetup connects anew.
            BluetoothGattDelegate tmpGatt = mGatt;
            mGatt = null;
            tmpGatt.disconnect();
            tmpGatt.close();
        }
    }

    /**
     * Walks gatt, then service, then characteristic, and returns null at the first level that is
     * missing. write uses it to tell whether the target is reachable without connecting.
     */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGattDelegate gatt, UUID service, UUID characteristic) {
        if (gatt == null) {
            Log.v(TAG, "Null gatt");
            return null;
        }
        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            Log.v(TAG, "Null service");
            return null;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            Log.v(TAG, "Null characteristic");
            return null;
        }
        return gattCharacteristic;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.v(TAG, "onConnectionStateChange(" + mDevice + ", " + status + ", " + newState + ")");
        // Only logged. A connected state with an error status fails the two checks below and falls
        // to the failure branch.
        if (BluetoothGatt.STATE_CONNECTED == newState && status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "Connected with error!");
        }
        // Same choice as connectToSetup's reuse path: use cached services or start discovery.
        if (status == BluetoothGatt.GATT_SUCCESS && BluetoothGatt.STATE_CONNECTED == newState) {
            Log.d(TAG, "Connected...");
            List<BluetoothGattService> services = mGatt.getServices();
            if (services == null || services.isEmpty()) {
                Log.v(TAG, "No services, let's discover them");
                mGatt.discoverServices();
            } else {
                Log.v(TAG, "We have services, use 'em");
                doSetup(mGatt);
            }
        } else if (newState != BluetoothGatt.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            Log.v(TAG, "status ok, state: " + newState);
        } else {
            // Any non-success status, or a disconnect, fails the pending operation and drops the
            // link so that a later call reconnects.
            Log.d(TAG, "Disconnected, closing... status:" + BTClassHelper.gattStatusToString(status));
            mResult.set(false); // connect failure
            mBleDeviceUtil.disconnect(mDevice);
            cleanGatt();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.v(TAG, "onServicesDiscovered(" + mDevice + ", " + status + ")");
        // The failure is flagged as a likely I/O error, so markOwnerChanged saves ownerChanged
        // only if the product bundle says owner support is FALSE.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            markOwnerChanged(true, true);
            mResult.set(false);
            cleanGatt();
            return;
        }
        // Characteristics in this set are neither read nor subscribed; Service_Changed is its only
        // member.
        final HashSet<UUID> brokenChars = Sets.newHashSet(BleCharacteristicUuids.Service_Changed);
        for (BluetoothGattService service : mGatt.getServices()) {
            Log.v(TAG, "  Service: " + service.getUuid() + " ( " + BleServiceUuids.getUuidName(service.getUuid()) + " )");
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.v(TAG, "    Characteristic: " + characteristic.getUuid() + " ( "
                        + BleCharacteristicUuids.getUuidName(characteristic.getUuid()) + " )");
                Log.v(TAG, "      Properties: (" + characteristic.getProperties() + ") "
                        + BTClassHelper.propertiesToString(characteristic.getProperties()));
                Log.v(TAG, "      Permissions: (" + characteristic.getPermissions() + ") "
                        + BTClassHelper.permissionsToString(characteristic.getPermissions()));
                if (brokenChars.contains(characteristic.getUuid())) {
                    Log.d(TAG, "Skip broken char...");
                    continue;
                }
                // Every readable characteristic gets a read queued. The owner read goes to the
                // head, so checkOwner can settle ownership before the other reads run.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    // The owner characteristic is read first
                    if (BleCharacteristicUuids.Motorola_Owner_Characteristic.equals(characteristic.getUuid())) {
                        mActions.add(0, new GattAction(new GattIdentifier(characteristic)));
                    } else {
                        mActions.add(new GattAction(new GattIdentifier(characteristic)));
                    }
                }
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    Log.v(TAG, "      Descriptor: " + descriptor.getUuid() + " ( "
                            + BleDescriptorUuids.getUuidName(descriptor.getUuid()) + " )");
                    // Each configuration descriptor whose characteristic can notify or indicate
                    // gets an enable write queued, and notifications are also turned on locally.
                    // The Logd characteristic's writes go to the head. A characteristic with both
                    // properties gets two writes.
                    if (BleDescriptorUuids.Client_Characteristic_Configuration.equals(descriptor.getUuid())) {
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            if (BleCharacteristicUuids.Motorola_Logd_Characteristic.equals(characteristic.getUuid())) {
                                mActions.add(0, new GattAction(new GattIdentifier(descriptor),
                                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                            } else {
                                mActions.add(new GattAction(new GattIdentifier(descriptor),
                                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                            }
                            mGatt.setCharacteristicNotification(characteristic, true);
                        }
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            if (BleCharacteristicUuids.Motorola_Logd_Characteristic.equals(characteristic.getUuid())) {
                                mActions.add(0, new GattAction(new GattIdentifier(descriptor),
                                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
                            } else {
                                mActions.add(new GattAction(new GattIdentifier(descriptor),
                                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
                            }
                            mGatt.setCharacteristicNotification(characteristic, true);
                        }
                    }
                }
            }
        }
        // Starts draining the queue just built. If nothing was queued, this completes mResult true
        // at once.
        doSetup(mGatt);
    }

    private void doSetup(BluetoothGattDelegate gatt) {
        doSetup(gatt, "com.motorola.loop.bluetoothservice.action.GATT_CONNECTED");
    }

    private void doSetup(BluetoothGattDelegate gatt, String action) {
        doSetup(gatt, action, null);
    }

    /**
     * With the queue empty, this completes a pending mResult true and broadcasts; later drains
     * only broadcast the given action. With work left, a GATT_CHANGED event continues the queue
     * only when it concerns the update or transfer characteristic and no write-and-change pair is
     * outstanding. This keeps unrelated notifications from issuing a request while another is
     * still in progress.
     */
    private void doSetup(BluetoothGattDelegate gatt, String action, UUID characteristic) {
        if (mActions.size() == 0) {
            // A drain after mResult already completed, such as one caused by a later notification,
            // only sends the broadcast.
            if (!mResult.isDone()) {
                mResult.set(true); // connect complete
                if (!mInitialSetup) {
                    mInitialSetup = true;
                    sendData("com.motorola.loop.bluetoothservice.action.GATT_CONNECTED");
                } else {
                    sendData(action);
                }
            } else {
                sendData(action);
            }
        } else if (!"com.motorola.loop.bluetoothservice.action.GATT_CHANGED".equals(action)
                || (BleCharacteristicUuids.Motorola_Update_Characteristic.equals(characteristic)
                || BleCharacteristicUuids.Motorola_Transfer_Characteristic.equals(characteristic))
                && !mAwaitingWriteAndChange) {
            // Issue the next pending GATT operation; its callback continues the queue.
            while (!mActions.isEmpty()) {
                // An action whose target no longer resolves on mGatt is logged and dropped, and
                // the loop tries the next one. Each issued request returns at once.
                GattAction nextAction = mActions.remove(0);
                Log.v(TAG, "doSetup: " + nextAction);
                BluetoothGattCharacteristic gattCharacteristic = nextAction.mIdentifier.getCharacteristic(mGatt);
                // The descriptor is checked first, so an identifier that resolves to a descriptor
                // is handled as a descriptor operation.
                BluetoothGattDescriptor descriptor = nextAction.mIdentifier.getDescriptor(mGatt);
                // A null value marks a read; a non-null value is written.
                if (nextAction.mValue == null) {
                    if (descriptor != null) {
                        mGatt.readDescriptor(descriptor);
                        return;
                    } else if (gattCharacteristic != null) {
                        mGatt.readCharacteristic(gattCharacteristic);
                        return;
                    } else {
                        Log.d(TAG, "Improper gatt read action, skipping");
                    }
                } else {
                    if (descriptor != null) {
                        // Flags the update and transfer cases, which need both onDescriptorWrite
                        // and onCharacteristicChanged before the queue may continue.
                        if (BleCharacteristicUuids.Motorola_Update_Characteristic.equals(gattCharacteristic.getUuid())
                                || BleCharacteristicUuids.Motorola_Transfer_Characteristic.equals(gattCharacteristic.getUuid())) {
                            Log.d(TAG, "Awaiting onWrite and onChange for update and transfer...");
                            mAwaitingWriteAndChange = true;
                        }
                        descriptor.setValue(nextAction.mValue);
                        mGatt.writeDescriptor(descriptor);
                        return;
                    } else if (gattCharacteristic != null) {
                        gattCharacteristic.setValue(nextAction.mValue);
                        mGatt.writeCharacteristic(gattCharacteristic);
                        return;
                    } else {
                        Log.d(TAG, "Improper gatt write action, skipping");
                    }
                }
            }
        }
    }

    /**
     * Sends the action together with the device and every value gathered since the last broadcast.
     * It then clears the batch, so each value is reported once.
     */
    private void sendData(String action) {
        Intent characteristicUpdate = new Intent();
        characteristicUpdate.setAction(action);
        characteristicUpdate.putExtra("com.motorola.device.delegate.extra.DEVICE", mDevice);
        characteristicUpdate.putExtras(mBatchSettings);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(characteristicUpdate);
        mBatchSettings.clear();
    }

    /**
     * Handles only the owner characteristic. This runs before the queue is driven, so any write
     * queued here goes to the head and is the next operation the queue issues.
     */
    private void checkOwner(BluetoothGattCharacteristic characteristic) {
        if (BleCharacteristicUuids.Motorola_Owner_Characteristic.equals(characteristic.getUuid())) {
            Log.d(TAG, "Checking owner...");
            byte[] val = characteristic.getValue();
            // A seven-byte value equal to this array or to good7 counts as valid ownership.
            byte[] empty = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
            // good and good7 are this phone's owner value in the one-byte and seven-byte formats,
            // both derived from Build.SERIAL.
            byte[] good = new byte[]{BleScanRecordHelper.getOwnerFromDeviceSerialNum(Build.SERIAL)};
            byte[] good7 = BleScanRecordHelper.getOwnerValueFromDeviceSerialNum(Build.SERIAL);
            // Empty and unknown-length values are only logged, which leaves ownership untouched
            // and the queue running.
            if (val == null || val.length == 0) {
                Log.i(TAG, "Empty owner value read...");
            } else if (val.length == 1) {
                Log.d(TAG, "Old format");
                // An old-format value is rewritten with this phone's one-byte owner value, and
                // ownerChanged is cleared.
                mActions.add(0, new GattAction(new GattIdentifier(characteristic), good));
                markOwnerChanged(false, false);
            } else if (val.length == 7) {
                Log.d(TAG, "New format");
                if (Arrays.equals(val, empty) || Arrays.equals(val, good7)) {
                    // Valid ownership
                    Log.d(TAG, "Valid");
                    // Writing good7 back both claims a device holding the all-zero value and
                    // leaves a matching one as it is.
                    mActions.add(0, new GattAction(new GattIdentifier(characteristic), good7));
                    markOwnerChanged(false, false);
                } else {
                    // Invalid (device belongs to someone else)
                    Log.d(TAG, "Device owned by someone else");
                    // Another owner: ownerChanged is set, the operation fails, the remaining
                    // actions are dropped and the link is closed. The caller's
                    // handleCharacteristicChange still runs afterwards and broadcasts the read
                    // value, because the queue is empty and mResult is done.
                    markOwnerChanged(true, false);
                    mResult.set(false);
                    mActions.clear();
                    cleanGatt();
                }
            } else {
                Log.i(TAG, "Unknown owner format...");
            }
        }
    }

    /**
     * Saves ownerChanged on the handler's thread. With likelyIOError true, it saves only when the
     * bundle's supportsOwner is FALSE; a null or true value is treated as a transient failure and
     * nothing is stored. Devices the plugin manager doesn't know, or that lack a BleProductBundle,
     * are skipped.
     */
    private void markOwnerChanged(final boolean value, final boolean likelyIOError) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Start save");
                Device<?> device = PluginManager.get().getDeviceForProductSpecificId(mDevice.getAddress());
                if (device == null) {
                    Log.i(TAG, "DB is null for device: " + mDevice);
                } else {
                    if (device.productBundle instanceof BleProductBundle) {
                        BleProductBundle bundle = (BleProductBundle) device.productBundle;
                        if (!Boolean.FALSE.equals(bundle.supportsOwner) && likelyIOError) {
                            if (bundle.supportsOwner != null) {
                                Log.d(TAG, "Owner supported, transient failure.");
                            } else {
                                Log.d(TAG, "Unknown owner support");
                            }
                        } else {
                            device.slowBundle.ownerChanged = value;
                            device.save(mContext);
                            Log.d(TAG, "Finished save of owner change.");
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.v(TAG, "onCharacteristicRead(" + mDevice + ", " + new GattIdentifier(characteristic) + ", " + status + ")");
        Log.v(TAG, "value: " + GattIdentifier.prettyValue(characteristic.getValue()));
        // checkOwner runs before the queue is driven, so an owner rewrite queued there is the
        // next operation issued.
        checkOwner(characteristic);
        // Status is not checked; the value is recorded and the queue continues either way.
        handleCharacteristicChange(gatt, characteristic, "com.motorola.loop.bluetoothservice.action.GATT_READ");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.v(TAG, "onCharacteristicWrite(" + mDevice + ", " + new GattIdentifier(characteristic) + ", " + status + ")");
        Log.v(TAG, "value: " + GattIdentifier.prettyValue(characteristic.getValue()));
        // Runs before the queue continues, so re-subscription writes join the tail and are issued
        // in this same drain.
        notifyOrIndicateIfPossible(gatt, characteristic);
        handleCharacteristicChange(gatt, characteristic, "com.motorola.loop.bluetoothservice.action.GATT_WRITE");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.v(TAG, "onCharacteristicChanged(" + mDevice + ", "
                + BleCharacteristicUuids.getUuidName(characteristic.getUuid()) + ")");
        Log.v(TAG, "value: " + GattIdentifier.prettyValue(characteristic.getValue()));
        // Logd changes are neither stored nor broadcast, and they do not move the queue.
        if (BleCharacteristicUuids.Motorola_Logd_Characteristic.equals(characteristic.getUuid())) {
            return;
        }

        if (BleCharacteristicUuids.Motorola_Update_Characteristic.equals(characteristic.getUuid())
                || BleCharacteristicUuids.Motorola_Transfer_Characteristic.equals(characteristic.getUuid())) {
            // First half of the write-and-change pair: the flag is cleared and the queue waits for
            // onDescriptorWrite to continue it.
            if (mAwaitingWriteAndChange) {
                Log.d(TAG, "Got the onChange, still need onWrite");
                mAwaitingWriteAndChange = false;
                return;
            }
        }
        handleCharacteristicChange(gatt, characteristic, "com.motorola.loop.bluetoothservice.action.GATT_CHANGED");
    }

    private void notifyOrIndicateIfPossible(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only for products that require it: after each characteristic write, enable writes for
        // notification or indication are queued again on that characteristic's configuration
        // descriptor.
        if (mProduct.requireReindicate()) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleDescriptorUuids.Client_Characteristic_Configuration);
            if (descriptor != null) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    mActions.add(new GattAction(new GattIdentifier(descriptor),
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                    gatt.setCharacteristicNotification(characteristic, true);
                }
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    mActions.add(new GattAction(new GattIdentifier(descriptor),
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
                    gatt.setCharacteristicNotification(characteristic, true);
                }
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.v(TAG, "onDescriptorRead(" + mDevice + ", " + new GattIdentifier(descriptor) + ", " + status + ")");
        Log.v(TAG, "value: " + GattIdentifier.prettyValue(descriptor.getValue()));
        // Descriptor reads are not stored or broadcast; the callback only moves the queue on.
        doSetup(new BluetoothGattDelegate(gatt));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.v(TAG, "onDescriptorWrite(" + mDevice + ", " + new GattIdentifier(descriptor) + ", " + status + ")");
        Log.v(TAG, "value: " + GattIdentifier.prettyValue(descriptor.getValue()));

        // Mirrors onCharacteristicChanged: whichever of the pair arrives first clears the flag and
        // returns, and the second continues the queue.
        if (BleCharacteristicUuids.Motorola_Update_Characteristic.equals(descriptor.getCharacteristic().getUuid())
                || BleCharacteristicUuids.Motorola_Transfer_Characteristic.equals(descriptor.getCharacteristic().getUuid())) {
            if (mAwaitingWriteAndChange) {
                Log.d(TAG, "Got the onWrite, still need onChange");
                mAwaitingWriteAndChange = false;
                return;
            }
        }
        doSetup(new BluetoothGattDelegate(gatt), "com.motorola.loop.bluetoothservice.action.GATT_WRITE",
                descriptor.getCharacteristic().getUuid());
    }

    /**
     * Reliable-write, RSSI and MTU results are only logged and do not advance the queue.
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Log.v(TAG, "onReliableWriteCompleted(" + mDevice + ", " + status + ")");
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.v(TAG, "onReadRemoteRssi(" + mDevice + ", " + rssi + ", " + status + ")");
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.v(TAG, "onMtuChanged(" + mDevice + ", " + mtu + ", " + status + ")");
    }

    private void handleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String action) {
        boolean bluetoothPhoneAlert = false;
        // A null value skips storing and the find check. Because doSetup then gets no
        // characteristic UUID, a GATT_CHANGED with a null value never issues a queued request.
        if (characteristic.getValue() == null) {
            Log.i(TAG, "Received null value");
            doSetup(new BluetoothGattDelegate(gatt), action);
            return;
        }
        mBatchSettings.putByteArray(new GattIdentifier(characteristic).toString(), characteristic.getValue());
        // The queue advances before the find-phone check, so the next request goes out whatever
        // that check does.
        doSetup(new BluetoothGattDelegate(gatt), action, characteristic.getUuid());

        // Only the find-phone service's notification characteristic can ring the phone, and only
        // on a change event, not on a read or write.
        GattIdentifier mOriginalFindPhone = new GattIdentifier(BleServiceUuids.Motorola_Find_Phone_Service,
                BleCharacteristicUuids.Motorola_Notification_Characteristic);
        GattIdentifier thisGatt = new GattIdentifier(characteristic);
        if (thisGatt.equals(mOriginalFindPhone)) {
            // If either alert bit is set, the phone should ring...

            if ("com.motorola.loop.bluetoothservice.action.GATT_CHANGED".equals(action)) {
                // Reads the first byte as a signed 8-bit value, e.g. 0x06 gives 6 and 6 & 0x3 = 2,
                // so the phone rings; 0x04 gives 0, which cancels any find.
                int val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
                if ((val & ALERT_PHONE_MASK) != 0) {
                    bluetoothPhoneAlert = true;
                }
                Log.d(TAG, "Phone: " + bluetoothPhoneAlert);
                if (bluetoothPhoneAlert) {
                    // The device lookup and ringing run on the handler. If the device's settings
                    // disable ringing, the alert bits are cleared on the fob instead. Otherwise
                    // the find is logged, the finish receiver is registered once, and the find is
                    // launched.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Device<?> d = PluginManager.get().getDeviceForProductSpecificId(mDevice.getAddress());
                            if (d != null && d.slowBundle != null) {
                                if (!d.slowBundle.ringPhoneEnabled) {
                                    Log.d(TAG, "Ring not enabled from device...");
                                    cancelPhoneAlertOnFob();
                                } else {
                                    // Track analytics...
                                    CheckinManager.getInstance(mContext).logDeviceOp("FIND_PHONE", gatt.getDevice().getName(), "SUCCESS", 0L);
                                    if (mResetFindReceiver == null) {
                                        mResetFindReceiver = new ResetOnFindReceiver();
                                        // Registered with a broadcast permission, so only senders
                                        // holding it can deliver FIND_FINISHED to this receiver.
                                        mContext.registerReceiver(mResetFindReceiver,
                                                mResetFindReceiver.getFilter(),
                                                "com.motorola.targetnotif.permission.ACTION_FIND_FINISHED", null);
                                    }
                                    FindPhoneLauncher.LaunchFind(mContext);
                                }
                            } else {
                                Log.d(TAG, "Timing oddity, device no longer exists...");
                            }
                        }
                    });
                } else if (!bluetoothPhoneAlert) {
                    // Both alert bits are clear: drop the finish receiver and stop any running
                    // find.
                    if (mResetFindReceiver != null) {
                        mContext.unregisterReceiver(mResetFindReceiver);
                        mResetFindReceiver = null;
                    }
                    FindPhoneLauncher.CancelFind(mContext);
                }
                Log.d(TAG, "Value: " + Integer.toBinaryString(val));
            } else {
                Log.d(TAG, "We should only respond to change events for find...");
            }
        }
    }

    /**
     * Clears the phone alert bits on the fob's find-phone characteristic.
     */
    private void cancelPhoneAlertOnFob() {
        if (mGatt != null) {
            // Bit clearing...
            BluetoothGattService s = mGatt.getService(BleServiceUuids.Motorola_Find_Phone_Service);
            if (s == null) {
                Log.w(TAG, "No service...");
            } else {
                BluetoothGattCharacteristic c = s.getCharacteristic(
                        BleCharacteristicUuids.Motorola_Notification_Characteristic);
                if (c == null) {
                    Log.w(TAG, "No characteristic...");
                } else {
                    // Clears only the two alert bits of the locally cached value and writes it
                    // back, e.g. 0x07 becomes 0x04. The resulting onCharacteristicWrite reaches
                    // doSetup like any other write.
                    int val = c.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0);
                    val = val & ~ALERT_PHONE_MASK;
                    c.setValue(val, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
                    mGatt.writeCharacteristic(c);
                    Log.d(TAG, "Reset value: " + val);
                }
            }
        }
    }

    @Override
    public List<Object> getModules() {
        // Returns the nested module. It is declared not complete, so the delegate bindings for the
        // injected fields come from other modules.
        return Arrays.asList((Object)new AdaptableBluetoothGattCallbackModule());
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @dagger.Module(
            injects = {
                    PersistentBleConnectCallback.class
            },
            complete = false
    )
    public class AdaptableBluetoothGattCallbackModule {
    }

    /**
     * One queued operation: a null mValue means read the identified characteristic or descriptor,
     * and a non-null mValue means write those bytes to it.
     */
    private static class GattAction {
        byte[] mValue;
        GattIdentifier mIdentifier;

        GattAction(GattIdentifier identifier) {
            this(identifier, null);
        }

        GattAction(GattIdentifier identifier, byte[] value) {
            this.mIdentifier = identifier;
            this.mValue = value;
        }

        @Override
        public String toString() {
            return mIdentifier + (mValue == null ? "" : " -> " + GattIdentifier.prettyValue(mValue));
        }
    }

    private class ResetOnFindReceiver extends BroadcastReceiver {
        public IntentFilter getFilter() {
            return new IntentFilter("com.motorola.findphone.action.FIND_FINISHED");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }
            if ("com.motorola.findphone.action.FIND_FINISHED".equals(action)) {
                Log.v(TAG, "Received find finished");
                // The finally block unregisters even when clearing the fob's bits throws, so the
                // receiver handles at most one find finish.
                try {
                    cancelPhoneAlertOnFob();
                } finally {
                    if (mResetFindReceiver != null) {
                        mContext.unregisterReceiver(mResetFindReceiver);
                        mResetFindReceiver = null;
                    }
                }
            }
        }
    }
}

package com.motorola.loop;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.wearable.Node;
import com.motorola.loop.utils.Log;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PhoneIdentificationIntentService extends IntentService {

    private static final String TAG = PhoneIdentificationIntentService.class.getSimpleName();
    private static final String ANCS_SERVICE_UUID = "7905F431-B5CE-4E99-A40F-4B1E122D00D0";

    private static final String FEATURE_GOOGLE_CHINA = "cn.google";

    public static final String ACTION_PHONE_CONNECTED =
            "com.motorola.loop.intent.action.PHONE_CONNECTED";

    /**
     * Counts GATT identifications still pending. Completion runs when the last result, success or
     * failure, brings it to zero.
     */
    private int devicesBeingIdentifiedCount = 0;
    private boolean didIdentifyIOSDevice;

    public PhoneIdentificationIntentService() {
        super("PhoneIdentificationIntentService");
    }

    public static void actionPhoneConnected(Context context) {
        Intent intent = new Intent(context, PhoneIdentificationIntentService.class);
        intent.setAction(ACTION_PHONE_CONNECTED);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && ACTION_PHONE_CONNECTED.equals(action)) {
                handleActionConnected();
            }
        }
    }

    /**
     * Try to identify if the phone connected is an iOS device.
     * We may not be able to do this immediately, we may need to connect to devices we are already
     * connected/bonded to, in order to perform an identification operation.
     */
    private void handleActionConnected() {
        // Reset on every run, because instance fields outlive a single intent.
        didIdentifyIOSDevice = false;
        List<Node> nodes = LoopApplication.getTransportHandler().getConnectedNodes();
        // With no connected wearable node, the stored result and the component state are left as
        // they are.
        if (nodes == null || nodes.size() < 1) {
            Log.d(TAG, "No nodes connected. Aborting identification.");
            //no nodes connected, nothing to do.
            return;
        }

        BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        List<BluetoothDevice> connectedDevices =
                btManager.getConnectedDevices(BluetoothProfile.GATT);

        // The assignment inside the condition seeds the pending count with the number of
        // GATT-connected devices.
        if (connectedDevices == null || (devicesBeingIdentifiedCount = connectedDevices.size()) == 0) {

            //try to identify if any bonded devices are reported as "Phone" type
            BluetoothAdapter btAdapter = btManager.getAdapter();
            Set<BluetoothDevice> bonded = btAdapter.getBondedDevices();
            if (bonded == null || bonded.size() == 0) {
                //no connected devices, no bonded devices. No further identification possible
                Log.d(TAG, "No BT devices connected/bonded. Aborting identification.");
                return;
            }
            // check the classification of bonded devices
            for (BluetoothDevice bluetoothDevice : bonded) {
                BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
                int majorDeviceClass = bluetoothClass.getMajorDeviceClass();
                if (BluetoothClass.Device.Major.PHONE == majorDeviceClass) {
                    //found a bonded phone, finish identification with the current result
                    onIdentificationCompleted();
                    return;
                }
            }
            Log.d(TAG, "No phone is bonded via BT. Aborting identification.");
            return;
        }

        //iterate over devices and check if they have the ANCS service
        for (BluetoothDevice device : connectedDevices) {
            identifyDevice(device);
        }
    }

    private void identifyDevice(final BluetoothDevice device) {
        //iOS devices should advertise the ANCS service.. from the GATT server of the device

        BluetoothGatt gatt = device.connectGatt(getApplicationContext(), true, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    boolean ancsServiceFound = false;
                    for (BluetoothGattService service : gatt.getServices()) {
                        // UUID equality compares values, so the case of the hex in the constant
                        // does not matter.
                        if (service.getUuid().equals(UUID.fromString(ANCS_SERVICE_UUID))) {
                            ancsServiceFound = true;
                            break;
                        }
                    }
                    onDeviceIdentified(device, true,
                            ancsServiceFound ? PhoneType.IOS : PhoneType.OTHER);
                } else {
                    Log.e(TAG, "Failed while discovering services of " + gatt.getDevice().getName());
                    onDeviceIdentified(gatt.getDevice(), false, PhoneType.UNKNOWN);
                }
                gatt.close();
            }
        });

        // If the ANCS service is already known, identification finishes at once; otherwise
        // discovery starts once the link is up and reports the result through the callback.
        BluetoothGattService service = gatt.getService(UUID.fromString(ANCS_SERVICE_UUID));
        if (service != null) {
            gatt.close();
            onDeviceIdentified(device, true, PhoneType.IOS);
        }
    }

    private void onDeviceIdentified(BluetoothDevice device, boolean succesful, PhoneType type) {
        // Failures also decrement the count; completion runs when the last result arrives.
        devicesBeingIdentifiedCount -= 1;

        if (!succesful) {
            Log.e(TAG, "Could not identify device: " + device.getName() + "("
                    + device.getAddress() + ")");
        } else {
            Log.d(TAG, "Device: " + device.getName() + " identified as " + type);
            if (PhoneType.IOS == type) {
                didIdentifyIOSDevice = true;
            }
        }
        if (devicesBeingIdentifiedCount == 0) {
            onIdentificationCompleted();
        }
    }

    /**
     * UNKNOWN is only reported together with a failed identification.
     */
    private enum PhoneType {
        UNKNOWN, OTHER, IOS
    }

    private void onIdentificationCompleted() {
        Log.d(TAG, "All devices identified. IOS found: " + didIdentifyIOSDevice);
        Context context = getApplicationContext();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("connected_to_iOS", didIdentifyIOSDevice);
        // commit() writes synchronously, so the value is stored before the broadcast is sent.
        editor.commit();

        Intent intent = new Intent();
        intent.setAction("com.motorola.loop.intent.action.PHONE_IDENTIFIED");
        intent.putExtra("com.motorola.loop.intent.extra.IS_IOS", didIdentifyIOSDevice);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        //disable the CustomActivity component if the phone is iOS or the device is a Google China one
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, CustomActivity.class.getName()),
                (didIdentifyIOSDevice || context.getPackageManager().hasSystemFeature(FEATURE_GOOGLE_CHINA)) ?
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}

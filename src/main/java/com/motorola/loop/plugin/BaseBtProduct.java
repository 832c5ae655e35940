/*
 * Shared base for Bluetooth products: it decides whether a Bluetooth device belongs to the product
 * by matching its name against model-name substrings, and turns Bluetooth broadcast extras into a
 * saved Device record. registerDeviceInfo is the main path. It loads or creates the device through
 * BaseProduct, copies the name and bond state, and handles unpairing. It then reads the
 * per-profile and overall connection state from the app's Bluetooth service or the extras, and
 * calls populateDevice before saving. Subclasses can hook in through getConnectionState,
 * deleteOnUnpair and populateDevice. The class also builds the header, detail cards, summary view
 * and options menu for these devices.
 */
package com.motorola.loop.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.loop.AppConstants;
import com.motorola.loop.BleCharacteristicUuids;
import com.motorola.loop.BleServiceUuids;
import com.motorola.loop.GattIdentifier;
import com.motorola.loop.ILoopAppHack;
import com.motorola.loop.bluetooth.BluetoothAdapterDelegate;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.cards.BTDeviceHeaderCard;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.cards.BatteryCard;
import com.motorola.loop.cards.DeviceDetailAdditionalInfoCard;
import com.motorola.loop.cards.DeviceDetailHelpCard;
import com.motorola.loop.cards.DeviceDetailLocationCard;
import com.motorola.loop.cards.DeviceEditFragmentCard;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.DeviceLocation;
import com.motorola.loop.device.EnableState;
import com.motorola.loop.device.PairState;
import com.motorola.loop.menu.BTOptionsMenu;
import com.motorola.loop.plugin.bluetooth.BluetoothSummaryView;
import com.motorola.loop.plugin.enablers.A2dpEnabled;
import com.motorola.loop.plugin.enablers.BluetoothEnabled;
import com.motorola.loop.plugin.enablers.GaiaEnabled;
import com.motorola.loop.plugin.enablers.GattEnabled;
import com.motorola.loop.plugin.enablers.HandsfreeEnabled;
import com.motorola.loop.plugininterface.R;
import com.motorola.loop.setup.BaseAddDeviceFragment;
import com.motorola.loop.setup.BaseSummaryView;
import com.motorola.loop.setup.BtEnableFragment;
import com.motorola.loop.util.Log;
import com.motorola.loop.util.MotoId;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseBtProduct<T> extends BaseProduct<T> implements BluetoothEnabled {
    private static final String TAG = "LoopUI." + BaseBtProduct.class.getSimpleName();

    /** GATT characteristics for {@link GattIdentifier} */
    protected static final GattIdentifier mNotifId =
        new GattIdentifier(BleServiceUuids.Motorola_Find_Phone_Service,
        BleCharacteristicUuids.Motorola_Notification_Characteristic);
    protected static final GattIdentifier mAlertId =
        new GattIdentifier(BleServiceUuids.Immediate_Alert, BleCharacteristicUuids.Alert_Level);
    protected static final GattIdentifier mDrakeNotifId =
        new GattIdentifier(BleServiceUuids.Motorola_Ping_Something_Service_Probably,
                BleCharacteristicUuids.Motorola_Powercycles_Characteristic);
    protected static final GattIdentifier mDrakeNotifFlipId =
            new GattIdentifier(BleServiceUuids.Motorola_Ping_Something_Service_Probably_Flipped,
                    BleCharacteristicUuids.Motorola_Powercycles_Characteristic);

    /**
     * Substrings searched for in the Bluetooth device name; the set passed to the constructor is
     * stored by reference.
     */
    protected final HashSet<String> mModelNames;

    public BaseBtProduct(Class<T> bundleClass, String id,
                         HashSet<String> modelNames) {
        super(bundleClass, id);
        mModelNames = modelNames;
    }

    @Override
    public boolean isEnabled(Context c) {
        // Requires both the Bluetooth system feature and a non-null default adapter; false if
        // either is missing.
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
                BluetoothAdapter.getDefaultAdapter() != null;
    }

    @Override
    public EnumSet<PrivacyPermission> getPermissions() {
        return EnumSet.of(
            PrivacyPermission.ACCOUNTS,
            PrivacyPermission.BLUETOOTH,
            PrivacyPermission.LOCATION);
    }

    @Override
    public boolean isDeviceProductMatch(String deviceProductId, Bundle deviceData) {
        // Without a Bluetooth device in the bundle there is no name to match, so false is returned
        // before the name check.
        BluetoothDeviceDelegate btDevice = BluetoothDeviceDelegate.get(deviceData);
        if (btDevice == null) {
            Log.d(TAG, "null device");
            return false;
        }
        return isDeviceProductMatch(btDevice, deviceData);
    }

    /**
     * @return true if the device name contains one of the known model names
     */
    protected boolean isDeviceProductMatch(BluetoothDeviceDelegate btDevice, Bundle deviceData) {
        // Substring match, not equality: a model name "ABC" matches a device named "ABC-12".
        // Returns false when the device or its name is null or the set is empty; the loop stops at
        // the first hit.
        boolean res = false;
        if (btDevice != null && btDevice.getName() != null) {
            for (String model : mModelNames) {
                if (btDevice.getName() != null && btDevice.getName().contains(model)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Creates a default device if it doesn't exist and updates the device and slow bundles if
     * information can be extracted from the extras.
     *
     * @param extras - the BT device and the extras associated with it
     * @return null if the device should not be added to the DB, otherwise a valid {@link Device}
     */
    @Override
    public Device<?> registerDeviceInfo(Context ctx, String deviceProductId, Bundle extras) {
        BluetoothDeviceDelegate btDevice = BluetoothDeviceDelegate.get(extras);
        // A bundle without a Bluetooth device is accepted only when it carries the fake-device
        // extra; otherwise nothing is registered.
        if (btDevice == null && !extras.containsKey("com.motorola.loop.extra.FAKE_DEVICE")) {
            return null;
        }
        // Loads the stored device by its product-specific id, or builds an unsaved one whose _id
        // is still null.
        Device<T> device = getOrCreateDeviceForProductSpecificId(ctx.getContentResolver(), deviceProductId);
        if (extras.containsKey("com.motorola.loop.extra.FAKE_DEVICE")) {
            // A fake device is only flagged as mocked and given an empty location; none of the
            // Bluetooth handling below, including the save, runs for it.
            device.slowBundle.isMocked = true;
            device.slowBundle.lastSeenLocation = new DeviceLocation();
        } else {
            boolean btEnabled = BluetoothAdapterDelegate.getDefaultAdapter().isEnabled();
            // Name and bond state are copied only while the adapter is on.
            if (btEnabled && btDevice != null) {
                device.productSpecificName = btDevice.getName();
                device.pairState = PairState.fromBluetoothBond(btDevice.getBondState());
            }

            String discoverAction = extras.getString("discovery_action");
            int state;
            // Integer.MIN_VALUE as the default means a missing extra can never equal BOND_NONE
            // below.
            state = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
            Short rssi = null;
            DeviceLocation loc = null;
            if (extras.containsKey(BluetoothDevice.EXTRA_RSSI)) {
                rssi = extras.getShort(BluetoothDevice.EXTRA_RSSI);
            }
            if (extras.containsKey("phone_location")) {
                loc = (DeviceLocation) extras.getSerializable("phone_location");
            }
            // Unpair event: subclasses that opt in through deleteOnUnpair drop the record and get
            // null. Otherwise a device never saved (_id null) is not created by this event, while
            // a stored one carries on and is saved with its new state.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(discoverAction)
                    && BluetoothDevice.BOND_NONE == state) {
                if (deleteOnUnpair()) {
                    device.delete(ctx);
                    return null;
                } else {
                    if (device._id == null) {
                        return null;
                    }
                }
            }

            ILoopAppHack.IBluetoothService service = ((ILoopAppHack) ctx.getApplicationContext())
                    .getBluetoothService();
            // Per-profile states come from the app's Bluetooth service when it exists; with no
            // service and the adapter off all four become DISCONNECTED, and with no service but
            // the adapter on they keep their previous values.
            if (service != null) {
                device.enablerConnectionState.a2dpState = service.getConnectionState(btDevice,
                        A2dpEnabled.class);
                device.enablerConnectionState.hfpState = service.getConnectionState(btDevice,
                        HandsfreeEnabled.class);
                device.enablerConnectionState.gattState = service.getConnectionState(btDevice,
                        GattEnabled.class);
                device.enablerConnectionState.gaiaState = service.getConnectionState(btDevice,
                        GaiaEnabled.class);
            } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                device.enablerConnectionState.a2dpState = ConnectionState.DISCONNECTED;
                device.enablerConnectionState.hfpState = ConnectionState.DISCONNECTED;
                device.enablerConnectionState.gattState = ConnectionState.DISCONNECTED;
                device.enablerConnectionState.gaiaState = ConnectionState.DISCONNECTED;
            }
            // An RSSI extra means the device was just heard, so it is marked seen and stamped with
            // the current time.
            if (rssi != null) {
                device.lastSeenDate = new Date();
                device.fastBundle.seen = true;
                device.fastBundle.rssi = rssi;
            }
            // The overall state is resolved before populateDevice, which reads
            // device.connectionState to decide the alert state. The phone location is recorded
            // only when the state actually changes; a null result leaves the stored state as it
            // was.
            ConnectionState connState = getConnectionState(btDevice, service, extras, device);
            if (connState != null) {
                if (device.connectionState != connState && loc != null) {
                    device.slowBundle.lastSeenLocation = loc;
                    device.lastSeenDate = new Date();
                }
                device.connectionState = connState;
            }

            populateDevice(ctx, device, btDevice, extras);

            device.save(ctx);
        }
        return device;
    }

    /**
     * Precedence: the service's answer for this product, then DISCONNECTED if the adapter is off,
     * then the connection-state extra of an ACTION_CONNECTION_STATE_CHANGED broadcast. Returns
     * null when none applies.
     */
    protected ConnectionState getConnectionState(BluetoothDeviceDelegate btDevice,
                                                 ILoopAppHack.IBluetoothService service, Bundle extras, Device<?> loopDevice) {
        ConnectionState connState = null;
        if (service != null) {
            connState = service.getConnectionState(btDevice, this);
        } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            connState = ConnectionState.DISCONNECTED;
        }
        String discoverAction = extras.getString("discovery_action");
        int state;
        if (connState == null
                && BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(discoverAction)) {
            state = extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                    Integer.MIN_VALUE);
            connState = ConnectionState.fromBluetoothConnected(state);
        }
        return connState;
    }

    /**
     * By default unpaired devices stay in the database; subclasses return true to have them
     * deleted on unpair.
     */
    protected boolean deleteOnUnpair() {
        return false;
    }

    /**
     * A device that is not CONNECTED is always DISABLED. Otherwise the first key present, in the
     * order mNotifId, mDrakeNotifId, mDrakeNotifFlipId, mAlertId, decides. For the first three,
     * bit 0x04 of the little-endian value gives ENABLED or DISABLED: 0x05 gives ENABLED and 0x03
     * gives DISABLED. For mAlertId any nonzero value gives ENABLING and zero gives DISABLING. With
     * none of the keys present, alerting is left unchanged.
     */
    protected void populateDevice(Context ctx, Device<T> device,
                                  BluetoothDeviceDelegate btDevice, Bundle extras) {
        if (device.connectionState != ConnectionState.CONNECTED) {
            Log.d(TAG, "Alert off, disconnected");
            device.slowBundle.alerting = EnableState.DISABLED;
        } else if (extras.containsKey(mNotifId.toString())) {
            int notifVal = extraLittleByteToInt(extras, mNotifId.toString());
            if ((notifVal & 0x04) != 0) {
                device.slowBundle.alerting = EnableState.ENABLED;
            } else {
                device.slowBundle.alerting = EnableState.DISABLED;
            }
        } else if (extras.containsKey(mDrakeNotifId.toString())) {
            int notifVal = extraLittleByteToInt(extras, mDrakeNotifId.toString());
            if ((notifVal & 0x04) != 0) {
                device.slowBundle.alerting = EnableState.ENABLED;
            } else {
                device.slowBundle.alerting = EnableState.DISABLED;
            }
        } else if (extras.containsKey(mDrakeNotifFlipId.toString())) {
            int notifVal = extraLittleByteToInt(extras, mDrakeNotifFlipId.toString());
            if ((notifVal & 0x04) != 0) {
                device.slowBundle.alerting = EnableState.ENABLED;
            } else {
                device.slowBundle.alerting = EnableState.DISABLED;
            }
        } else if (extras.containsKey(mAlertId.toString())) {
            int notifVal = extraLittleByteToInt(extras, mAlertId.toString());
            if (notifVal != 0) {
                device.slowBundle.alerting = EnableState.ENABLING;
            } else {
                device.slowBundle.alerting = EnableState.DISABLING;
            }
        }
    }

    @Override
    public BaseDeviceDetailCard getDeviceDetailHeader(Device<?> device, Context appContext) {
        // The card id comes from the device's database row id, so the device must already be
        // saved.
        BaseDeviceDetailCard card = new BTDeviceHeaderCard(appContext);
        card.setId(device._id.intValue());
        card.setDevice(device);
        card.setProduct(this);
        return card;
    }

    /**
     * Extract the little endian byte array stored in the extras and convert it to an int.
     *
     * @return The integer value of the little endian value.
     */
    public static int extraLittleByteToInt(Bundle extras, String key) {
        byte[] val = extras.getByteArray(key);
        return littleByteToInt(val);
    }

    /**
     * Converts a little endian {@code byte[]} into an int.
     *
     * @param val The {@code byte[]} to be converted.
     *
     * @return An integer representation of the {@code byte[]}.
     */
    public static int littleByteToInt(byte[] val) {
        // Walks from the last byte to the first, shifting left by 8 each step, so index 0 ends as
        // the lowest byte: {0x34, 0x12} gives 0x12, then 0x1234. An empty array yields 0. With
        // more than four bytes, the bytes at the highest indices are shifted out and only indices
        // 0 to 3 remain. Masking with 0xFF keeps a negative byte from sign-extending.
        int rawVal = 0;
        for (int i = val.length - 1; i >= 0; i--) {
            rawVal = rawVal << 8 | (val[i] & 0xFF);
        }
        return rawVal;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context appContext) {
        // On the first detail view after setup the flag is cleared and a friendly name assigned,
        // and only those two columns are written.
        if (device.setupRequired) {
            device.setupRequired = false;
            setNewName(appContext, device);
            device.save(appContext, "setup_required", "friendly_name");
        }
        // Cards come in a fixed order: battery, location, help, then two debug cards only when
        // AppConstants.isDebug() is true.
        ArrayList<BaseDeviceDetailCard> cards = new ArrayList<BaseDeviceDetailCard>();
        BatteryCard battCard = new BatteryCard(appContext, -1107296254, device);
        battCard.setProduct(this);
        cards.add(battCard);
        DeviceDetailLocationCard newCard = DeviceDetailLocationCard.getInstance(appContext,
                device._id.intValue());
        newCard.setDevice(device);
        newCard.setProduct(this);
        cards.add(newCard);
        DeviceDetailHelpCard helpCard = DeviceDetailHelpCard.getInstance(appContext,
                -1107296255);
        helpCard.setDevice(device);
        helpCard.setProduct(this);
        cards.add(helpCard);
        if (AppConstants.isDebug()) {
            cards.add(new DeviceDetailAdditionalInfoCard(appContext, device));
            BaseDeviceDetailCard debugCard = new DeviceEditFragmentCard(appContext, device, mBundleClass,
                    "Device data debug", "Edit device data directly");
            cards.add(debugCard);
        }
        return cards;
    }

    /**
     * An existing friendly name is kept. An empty one is replaced by the product's friendly name,
     * which is combined with the user name through the text_usernames_device format string when a
     * user name is available.
     */
    protected void setNewName(Context ctx, Device<?> device) {
        String username = MotoId.getUserName(ctx);
        String deviceName = device.friendlyName;
        if (TextUtils.isEmpty(device.friendlyName)) {
            deviceName = getFriendlyName(ctx);
            if (!TextUtils.isEmpty(username)) {
                Resources res = ctx.getResources();
                deviceName = String.format(
                        res.getString(R.string.text_usernames_device), username, deviceName);
            }
        }
        device.friendlyName = deviceName;
    }

    @Override
    public BaseSummaryView getDeviceSummary(Context ctx, Device<?> device) {
        BaseSummaryView view = new BluetoothSummaryView(ctx, device, this);
        return view;
    }

    @Override
    public OptionsMenuCallBack getOptionsMenuCallBack(Device<?> product, Activity activityContext) {
        return new BTOptionsMenu(product, this, activityContext);
    }

    @Override
    public Device<?> getUniqueDevice(Context context) {
        return null;
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return null;
    }

    @Override
    public BaseAddDeviceFragment getAddDeviceRootFragment() {
        return BtEnableFragment.newInstance(getId());
    }

    @Override
    public void onSigninCompleted(Context context) {
    }

    @Override
    public String getPairingPin() {
        return null;
    }

    @Override
    public boolean shouldPair() {
        return true;
    }
}

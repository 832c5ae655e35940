/*
 * Holds the behaviour shared by Bluetooth Low Energy products on top of BaseBtProduct. isEnabled
 * also requires the platform's LE feature, and isDeviceProductMatch relies on the parent's
 * decision and only adds logging. populateDevice reads GATT characteristic values that arrive in
 * the extras Bundle, keyed by GattIdentifier strings. It copies them into the device's fast, slow
 * and product bundles and raises battery notifications through the subclass's
 * getBatteryNotification. On a GATT connected action it writes the stored link loss setting to the
 * peripheral instead of reading it. getDeviceDetailCards builds the detail card list, adding extra
 * cards only in debug builds.
 */
package com.motorola.loop.plugin;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.motorola.loop.AppConstants;
import com.motorola.loop.BleCharacteristicUuids;
import com.motorola.loop.BleScanRecordHelper;
import com.motorola.loop.BleServiceUuids;
import com.motorola.loop.BluetoothServiceHelper;
import com.motorola.loop.GattIdentifier;
import com.motorola.loop.bluetooth.BTClassHelper;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.cards.BaseSwitchCard;
import com.motorola.loop.cards.BatteryCard;
import com.motorola.loop.cards.DeviceDetailAdditionalInfoCard;
import com.motorola.loop.cards.DeviceDetailBatteryNotifCard;
import com.motorola.loop.cards.DeviceDetailHelpCard;
import com.motorola.loop.cards.DeviceDetailLocationCard;
import com.motorola.loop.cards.DeviceDetailRingPhoneCard;
import com.motorola.loop.cards.DeviceEditFragmentCard;
import com.motorola.loop.cards.GenericActionCard;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.EnableState;
import com.motorola.loop.menu.BTOptionsMenu;
import com.motorola.loop.plugin.enablers.BleEnabled;
import com.motorola.loop.plugin.enablers.GattEnabled;
import com.motorola.loop.plugininterface.R;
import com.motorola.loop.setup.BaseAddDeviceFragment;
import com.motorola.loop.setup.BtEnableFragment;
import com.motorola.loop.util.BatteryNotif;
import com.motorola.loop.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class BaseBleProduct<T extends BleProductBundle> extends BaseBtProduct<T>
        implements BleEnabled, GattEnabled {
    private static final String TAG = "LoopUI." + BaseBleProduct.class.getSimpleName();

    /**
     * Each identifier pairs a service UUID with a characteristic UUID; its toString value is the
     * Bundle key that populateDevice checks in extras.
     */
    protected static final GattIdentifier mBatteryId = new GattIdentifier(BleServiceUuids.Battery,
            BleCharacteristicUuids.Battery_Level);

    protected static final GattIdentifier mSoftwareId = new GattIdentifier(BleServiceUuids.Device_Information,
            BleCharacteristicUuids.Software_Revision_String);

    protected static final GattIdentifier mPowercyclesId = new GattIdentifier(BleServiceUuids.Motorola_Find_Phone_Service,
            BleCharacteristicUuids.Motorola_Powercycles_Characteristic);

    protected static final GattIdentifier mConnectionsId = new GattIdentifier(BleServiceUuids.Motorola_Find_Phone_Service,
            BleCharacteristicUuids.Motorola_Connections_Characteristic);

    protected static final GattIdentifier mLinkLossId = new GattIdentifier(BleServiceUuids.Link_Loss,
            BleCharacteristicUuids.Alert_Level);

    /**
     * A package-private constructor means concrete subclasses must be declared in this package.
     */
    BaseBleProduct(Class<T> bundleClass, String id, HashSet<String> modelNames) {
        super(bundleClass, id, modelNames);
    }

    @Override
    public boolean isEnabled(Context context) {
        // Both the parent's check and the BLUETOOTH_LE system feature must hold.
        return super.isEnabled(context) && context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public boolean isDeviceProductMatch(BluetoothDeviceDelegate device, Bundle extras) {
        // Only the parent can reject a device. Past this point the method always returns true, so
        // a non-LE device type only produces a log line.
        if (!super.isDeviceProductMatch(device, extras)) {
            return false;
        }

        if (BluetoothDevice.DEVICE_TYPE_LE != device.getType()) {
            Log.d(TAG, "not le: " + BTClassHelper.deviceTypeToString(device.getType()));
        }

        // Only logs when the scan record has no Motorola data
        byte[] advRec = extras.getByteArray("com.motorola.loop.bluetoothservice.extra.BLE_SCAN_RECORD");
        if (!BleScanRecordHelper.isMotoDevice(advRec)) {
            Log.d(TAG, "No moto record for " + device.getName() + "...");
        }

        return true;
    }

    @Override
    protected void populateDevice(Context context, Device<T> device, BluetoothDeviceDelegate btDevice, Bundle extras) {
        super.populateDevice(context, device, btDevice, extras);
        // Yields null when the key is missing; the later comparison calls equals on the literal,
        // so a null action simply skips the connect branch.
        String action = extras.getString("discovery_action", null);

        if (BluetoothDevice.DEVICE_TYPE_LE != btDevice.getType()) {
            Log.d(TAG, "not le: " + BTClassHelper.deviceTypeToString(btDevice.getType()));
        }

        // Battery level
        if (extras.containsKey(mBatteryId.toString())) {
            // The first byte is read unsigned and clamped to 0–100. For example, 0x37 becomes 55
            // and then 0.55, while 0xFA becomes 250, is clamped to 100 and gives 1.0.
            int newLevel = extras.getByteArray(mBatteryId.toString())[0] & 0xFF;
            newLevel = Math.max(0, Math.min(newLevel, 100));//keep between 0-100 only
            float newBatteryPercentage = (float)newLevel / 100.0F;
            // A device with no previous reading is compared as if it were at 0.
            float oldBatteryPercentage = device.fastBundle.batteryLevel == null ? 0 : device.fastBundle.batteryLevel.floatValue();
            Log.d(TAG, "old battery level: " + oldBatteryPercentage);
            Log.d(TAG, "new battery level: " + newBatteryPercentage);
            // The notification is chosen before batteryLevel is overwritten, so the subclass sees
            // both the old and the new fraction.
            if (device.fastBundle.isBatteryNotifEnabled) {
                BatteryNotif.BATTERY_LOW_NOTIF_TYPE batteryNotif = getBatteryNotification(newBatteryPercentage, oldBatteryPercentage);
                if (batteryNotif != null) {
                    BatteryNotif.sendBatteryNotif(context, device, this, batteryNotif);
                }
            }
            device.fastBundle.batteryLevel = newBatteryPercentage;
        }

        // Software Revision
        if (extras.containsKey(mSoftwareId.toString())) {
            // new String(byte[]) decodes with the platform default charset.
            device.slowBundle.softwareVersion = new String(extras.getByteArray(mSoftwareId.toString()));
        }

        // Powercycles
        if (extras.containsKey(mPowercyclesId.toString())) {
            device.slowBundle.powerCycles = extraLittleByteToInt(extras, mPowercyclesId.toString());
        }

        // Connections
        if (extras.containsKey(mConnectionsId.toString())) {
            device.slowBundle.connectAttempts = extraLittleByteToInt(extras, mConnectionsId.toString());
        }

        // On GATT connect, the Alert_Level characteristic gets 2 when linkLoss is ENABLED and 0
        // for any other state. Because of the else-if, a link loss value in the same extras is
        // ignored on connect, so the phone's setting wins.
        if ("com.motorola.loop.bluetoothservice.action.GATT_CONNECTED".equals(action)) {
            // Initialize radio link loss
            BluetoothServiceHelper.writeCharacteristic(
                    context,
                    device,
                    BleServiceUuids.Link_Loss,
                    BleCharacteristicUuids.Alert_Level,
                    new byte[] { (byte) (device.productBundle.linkLoss == EnableState.ENABLED ?
                            2 : 0) }
            );
        } else if (extras.containsKey(mLinkLossId.toString())) {
            // Link loss status update says the state is one or the other
            int value = extraLittleByteToInt(extras, mLinkLossId.toString());
            // An alert level of zero is read as link loss disabled.
            if (value == 0) {
                device.productBundle.linkLoss = EnableState.DISABLED;
            } else {
                // Any non-zero alert level means link loss alerts are on
                device.productBundle.linkLoss = EnableState.ENABLED;
            }
        }
    }

    /**
     * Subclasses choose the notification from the new and old battery fractions (0.0–1.0);
     * returning null sends nothing.
     */
    abstract protected BatteryNotif.BATTERY_LOW_NOTIF_TYPE getBatteryNotification(
            float newBatteryPercentage, float oldBatteryPercentage);


    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(final Device<?> device, final Context appContext) {
        // The parent's returned list is discarded; the cards are built fresh here, starting with
        // the battery card.
        super.getDeviceDetailCards(device, appContext);

        ArrayList<BaseDeviceDetailCard> cards = new ArrayList<BaseDeviceDetailCard>();

        // Battery indicator
        BatteryCard batteryCard = new BatteryCard(appContext, -1107296254, device);
        batteryCard.setProduct(this);
        cards.add(batteryCard);

        // Shown only when the slow bundle flags an owner change; its action deletes the device
        // through BTOptionsMenu.
        if (device.slowBundle.ownerChanged) {
            // Captures the product for the anonymous listener, where this would refer to the
            // listener.
            final BaseBleProduct product = this;
            GenericActionCard dialog = new GenericActionCard(appContext,
                    device,
                    this,
                    appContext.getString(R.string.card_device_owner_changed_title),
                    appContext.getString(R.string.card_device_owner_changed_description),
                    null,
                    appContext.getString(R.string.card_device_owner_changed_action),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BTOptionsMenu.deleteDevice(device, product, appContext);
                        }
                    });
            cards.add(dialog);
        }

        // Location card for this device id, with pinging turned on.
        DeviceDetailLocationCard wifiCard = DeviceDetailLocationCard.getInstance(appContext, device._id.intValue());
        wifiCard.setDevice(device);
        wifiCard.setProduct(this);
        wifiCard.setPingEnabled(true);
        cards.add(wifiCard);

        // Ring the device
        DeviceDetailRingPhoneCard ringCard = DeviceDetailRingPhoneCard.getInstance(appContext, 0);
        ringCard.setDevice(device);
        ringCard.setProduct(this);
        cards.add(ringCard);

        // Battery notification toggle
        DeviceDetailBatteryNotifCard mBatteryCard
                = DeviceDetailBatteryNotifCard.getInstance(appContext, device._id.intValue());
        mBatteryCard.setDevice(device);
        mBatteryCard.setProduct(this);
        cards.add(mBatteryCard);

        // Help indicator
        DeviceDetailHelpCard helpCard = DeviceDetailHelpCard.getInstance(appContext, -1107296255);
        helpCard.setDevice(device);
        helpCard.setProduct(this);
        cards.add(helpCard);

        // The link loss switch, additional info card and raw data editor are added only when
        // AppConstants.isDebug is true.
        if (AppConstants.isDebug()) {
            // Notify disconnection
            BaseSwitchCard linkLossDebugCard = new BaseSwitchCard(
                    appContext,
                    device,
                    "Link loss (debug)",
                    "Enable link loss alerts for your peripheral.") {
                @Override
                protected EnableState getState(Device<?> device) {
                    // Reads the product bundle's linkLoss field, the same field populateDevice
                    // updates from GATT.
                    return ((BleProductBundle) device.productBundle).linkLoss;
                }

                @Override
                protected EnableState setState(Device<?> device, EnableState state, boolean needToPropagate) {
                    ((BleProductBundle) device.productBundle).linkLoss = state;
                    // Saves the "bundle_product" part so the new state survives before any write
                    // to the peripheral.
                    device.save(appContext, "bundle_product");
                    if (needToPropagate) {
                        // Writes the Alert_Level characteristic only when needToPropagate is set,
                        // sending 2 when the state is ENABLING and 0 otherwise.
                        BluetoothServiceHelper.writeCharacteristic(
                                appContext,
                                device,
                                BleServiceUuids.Link_Loss,
                                BleCharacteristicUuids.Alert_Level,
                                new byte[] {(byte) (state == EnableState.ENABLING ?
                                        2 :
                                        0)}
                        );
                    }
                    return state;
                }

                @Override
                protected boolean isEnabled(Device<?> device) {
                    // The switch can only be used while the GATT connection is CONNECTED.
                    return device.enablerConnectionState.gattState == ConnectionState.CONNECTED;
                }
            };
            cards.add(linkLossDebugCard);

            cards.add(new DeviceDetailAdditionalInfoCard(appContext, device));

            // Gives a debug editor for the device data, typed by this product's bundle class.
            cards.add(new DeviceEditFragmentCard(appContext, device, mBundleClass, "Device data debug", "Edit device data directly"));
        }

        return cards;
    }

    @Override
    public BaseAddDeviceFragment getAddDeviceRootFragment() {
        // The add-device flow for LE products starts with the Bluetooth enable fragment for this
        // product's id.
        return BtEnableFragment.newInstance(getId());
    }

    @Override
    public boolean requireReindicate() {
        // LE products report that no reindication is needed unless a subclass overrides this.
        return false;
    }
}

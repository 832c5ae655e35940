/*
 * Describes one Bluetooth product type to the plugin framework and reacts to events for its
 * devices. populateDevice is where those events arrive. When a connection-state change finds the
 * device connected but its GAIA link still disconnected, it asks the Bluetooth service to connect
 * the GAIA enabler. When a GAIA battery reply arrives, the raw reading is matched against a static
 * bucket table, and the bucket's fraction is stored as the device's battery level. The other
 * overrides return fixed strings, images, cards, profiles, the transport and the commands sent
 * after connecting.
 */
package com.motorola.loop.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.motorola.loop.AppConstants;
import com.motorola.loop.BluetoothServiceActions;
import com.motorola.loop.BluetoothServiceHelper;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.bluetooth.gaia.EventId;
import com.motorola.loop.bluetooth.gaia.GaiaTransport;
import com.motorola.loop.bluetooth.gaia.KnownCommand;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.cards.CardUtils;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.cards.GaiaDebugCard;
import com.motorola.loop.plugin.cards.QSGFragmentCard;
import com.motorola.loop.plugin.enablers.GaiaEnabled;
import com.motorola.loop.plugin.miscplugin.R;
import com.motorola.loop.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class O2Product extends BaseBtProduct<BtProductBundle> implements GaiaEnabled {
    private static final String TAG = "LoopUI." + O2Product.class.getSimpleName();
    /**
     * Model names passed to the base class by the constructor; the set holds two entries.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("S505-v", "Moto Pulse");

    /**
     * Ordered ranges of raw battery readings, each paired with the level reported for it. The
     * bounds follow on from each other with no gaps, from 0 up to 6500, and populateDevice takes
     * the first bucket in list order that accepts a reading.
     */
    private static final ArrayList<BatteryBucket> sBatteryBuckets;
    static {
        sBatteryBuckets = new ArrayList<>();
        sBatteryBuckets.add(new BatteryBucket(0, 3540, 0.1f));
        sBatteryBuckets.add(new BatteryBucket(3540, 3700, 0.3f));
        sBatteryBuckets.add(new BatteryBucket(3700, 3900, 0.7f));
        sBatteryBuckets.add(new BatteryBucket(3900, 6500, 1.0f));
    }

    public O2Product() {
        super(BtProductBundle.class, "o2", sModelNames);
    }

    @Override protected void populateDevice(Context context, Device<BtProductBundle> device,
            BluetoothDeviceDelegate btDevice, Bundle discoveryInfo) {
        // A missing action gives null, which matches neither branch below, so the call then
        // changes nothing.
        final String action = discoveryInfo.getString("discovery_action", null);
        // A GAIA connect request is sent only while the Bluetooth link is CONNECTED and GAIA is
        // exactly DISCONNECTED. A connection broadcast that arrives in any other GAIA state sends
        // no request.
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                && device.connectionState == ConnectionState.CONNECTED
                && device.enablerConnectionState.gaiaState == ConnectionState.DISCONNECTED) {
            //OMG, we just connected to a device of type O2, activate them and get stuff happening
            final Intent connectIntent = new Intent("com.motorola.loop.bluetoothservice.action.CONNECT_DEVICE");
            connectIntent.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            connectIntent.putExtra("com.motorola.device.delegate.extra.DEVICE", btDevice);
            // Tells the service which enabler to connect on the device carried in the extra above.
            connectIntent.putExtra("com.motorola.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class);
            context.startService(connectIntent);
        }

        if ("com.motorola.loop.bluetoothservice.action.GAIA_UPDATE".equals(action)) {
            final KnownCommand command = (KnownCommand) discoveryInfo
                    .getSerializable("com.motorola.loop.bluetoothservice.extra.GAIA_COMMAND");
            // The null check must come before the switch, because switching on a null enum
            // reference throws a NullPointerException.
            if (command == null) {
                Log.e(TAG, "Updating device info failed for GAIA update, no KnownCommand found");
                return;
            }

            // Only battery replies are handled here; any other known command leaves the device
            // unchanged.
            switch (command) {
                case GetCurrentBatteryLevel:
                    // Defaults to -1 when the response data is absent, a value below the lowest
                    // bucket bound of 0.
                    final int batteryRaw = discoveryInfo
                            .getInt("com.motorola.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                    Log.d(TAG, "Battery update! " + batteryRaw);
                    BatteryBucket representativeBattery = null;
                    // Scans in table order and stops at the first bucket whose isInBucket accepts
                    // the reading. For example, 3800 lies between the third bucket's bounds, 3700
                    // and 3900, whose fraction is 0.7.
                    for (BatteryBucket bucket : sBatteryBuckets) {
                        if (bucket.isInBucket(batteryRaw)) {
                            representativeBattery = bucket;
                            break;
                        }
                    }

                    // No bucket accepted the reading, so the stored level and the registered
                    // thresholds stay as they were.
                    if (representativeBattery == null) {
                        Log.d(TAG, "We got a bad battery level for MotoPulse");
                        return;
                    }

                    Log.d(TAG, "MotoPulse battery - " + (representativeBattery.getRepresentation()*100) + "%");

                    // The stored level is the bucket's fixed fraction, not the raw reading.
                    device.fastBundle.batteryLevel = representativeBattery.getRepresentation();
                    // Registers high and low threshold notifications at the chosen bucket's upper
                    // and lower limits, so the thresholds bracket the bucket the reading fell
                    // into.
                    BluetoothServiceHelper.sendGaiaEvent(context, device, KnownCommand.RegisterNotification,
                            EventId.BATTERY_HIGH_THRESHOLD, representativeBattery.getUpperLimit());
                    BluetoothServiceHelper.sendGaiaEvent(context, device, KnownCommand.RegisterNotification,
                            EventId.BATTERY_LOW_THRESHOLD, representativeBattery.getLowerLimit());
                    break;
            }
        }
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.o2_product_name);
    }

    @Override
    public int getImageId(Device<?> device) {
        return R.drawable.o2;
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle ob = new OnboardBundle();
        ob.description = context.getString(R.string.o2_product_description);
        ob.name = context.getString(R.string.o2_product_name);
        ob.iconResId = R.drawable.ic_o2;
        ob.setupImage = R.drawable.o2_setup;
        ob.setupDescription = context.getString(R.string.o2_setup_description);
        ob.enabled = true;
        return ob;
    }

    @Override
    protected boolean deleteOnUnpair() {
        return true;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        // This product supplies no ring-phone bundle, so callers receive null.
        return null;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> d,
            Context context) {
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(d, context);
        // Removes one inherited card, picked by a fixed id, before the QSG card and any debug
        // cards are appended.
        CardUtils.removeCard(cards, -1107296255);

        QSGFragmentCard qsg = new QSGFragmentCard(context, d, R.layout.fragment_o2_qsg);
        // The QSG card is handed this product instance.
        qsg.setProduct(this);
        cards.add(qsg);

        // Adds two GAIA debug cards, one for the battery level and one for the power
        // configuration, only when AppConstants.isDebug() is true.
        if (AppConstants.isDebug()) {
            cards.add(new GaiaDebugCard(context, d, "Get Battery", "Get battery level",
                    KnownCommand.GetCurrentBatteryLevel, null));
            cards.add(new GaiaDebugCard(context, d, "power config", "Get",
                    KnownCommand.GetPowerConfiguration, null));
        }

        return cards;
    }

    @Override
    public String getHelpLink() {
        return "o2";
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        return Sets.newHashSet(BluetoothProfile.A2DP, BluetoothProfile.HEADSET);
    }

    @Override
    public GaiaTransport getTransport() {
        return GaiaTransport.BT_SPP;
    }

    @Override
    public List<KnownCommand> getConnectCommands() {
        // Sent after connecting. The list ends with the battery query, whose reply is the one case
        // populateDevice's GAIA branch handles.
        return Lists.newArrayList(KnownCommand.GetApplicationVersion,
                KnownCommand.GetApiVersion,
                KnownCommand.GetCurrentRssi,
                KnownCommand.GetCurrentBatteryLevel);
    }

}

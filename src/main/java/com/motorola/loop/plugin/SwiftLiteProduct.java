/*
 * Describes a Bluetooth headset product: the model names it matches, the profiles and GAIA
 * transport it uses, and the detail cards it shows. populateDevice is the hub. When Bluetooth
 * reports a connection, it starts the GAIA link. Each GAIA response it receives updates the device
 * bundles and may send a follow-up command. The two switch cards send Set commands, and
 * populateDevice answers each Set reply with the matching Get, so the stored state follows the
 * device. The cards stay disabled unless both the Bluetooth and GAIA connections are up.
 */
package com.motorola.loop.plugin;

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
import com.motorola.loop.cards.BaseActionCard;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.cards.BaseSwitchCard;
import com.motorola.loop.cards.CardUtils;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.device.EnableState;
import com.motorola.loop.plugin.cards.GaiaDebugCard;
import com.motorola.loop.plugin.cards.QSGFragmentCard;
import com.motorola.loop.plugin.enablers.GaiaEnabled;
import com.motorola.loop.plugin.miscplugin.R;
import com.motorola.loop.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SwiftLiteProduct extends BaseBtProduct<SwiftLiteBundle> implements SettingsConnection, GaiaEnabled {

    private static final String TAG = "LoopUI." + SwiftLiteProduct.class.getSimpleName();

    /**
     * Model names passed to the base class for recognising this product; two of the entries differ
     * only in letter case.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet(
            "SWIFT LITE",
            "moto surround",
            "Moto Surround");

    /**
     * Ordered table that maps a raw battery reading to a displayed fraction. populateDevice takes
     * the first bucket whose isInBucket accepts the reading, so list order decides where limits
     * touch; for example, 3560 is both the first bucket's upper limit and the second bucket's
     * lower limit.
     */
    private static final ArrayList<BatteryBucket> sBatteryBuckets;
    static {
        sBatteryBuckets = new ArrayList<>();
        sBatteryBuckets.add(new BatteryBucket(0, 3560, 0.05f));
        sBatteryBuckets.add(new BatteryBucket(3560, 3670, 0.1f));
        sBatteryBuckets.add(new BatteryBucket(3670, 3820, 0.3f));
        sBatteryBuckets.add(new BatteryBucket(3820, 4040, 0.6f));
        sBatteryBuckets.add(new BatteryBucket(4040, 6500, 1.0f));
    }

    public SwiftLiteProduct() {
        super(SwiftLiteBundle.class, "swift_lite", sModelNames);
    }

    /**
     * Used to perform specific Swift logic that occurs in the Loop device-populating pipeline.
     */
    @Override
    protected void populateDevice(Context c, Device<SwiftLiteBundle> device, BluetoothDeviceDelegate btDevice, Bundle extras) {
        // Tells which broadcast triggered this pass; a missing key yields null, which matches
        // neither branch below, so the call then does nothing.
        String action = extras.getString("discovery_action", null);

        // Bluetooth is connected but the GAIA control link is not, so the Bluetooth service is
        // asked to connect the GaiaEnabled enabler for this device; without GAIA the switch cards
        // stay disabled.
        if ("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(action)
                && device.connectionState == ConnectionState.CONNECTED
                && device.enablerConnectionState.gaiaState == ConnectionState.DISCONNECTED) {

            Intent connectGaia = new Intent("com.motorola.loop.bluetoothservice.action.CONNECT_DEVICE");
            connectGaia.setComponent(BluetoothServiceActions.SERVICE_COMPONENT);
            connectGaia.putExtra("com.motorola.device.delegate.extra.DEVICE", btDevice);
            connectGaia.putExtra("com.motorola.loop.bluetoothservice.extra.CONNECT_ENABLER", GaiaEnabled.class);
            c.startService(connectGaia);
        }

        if ("com.motorola.loop.bluetoothservice.action.GAIA_UPDATE".equals(action)) {

            // The command whose response this update carries; each branch below reads the response
            // value it needs from GAIA_RESPONSE_DATA.
            KnownCommand gaiaCommand = (KnownCommand) extras.getSerializable("com.motorola.loop.bluetoothservice.extra.GAIA_COMMAND");

            if (gaiaCommand == null) {
                Log.e(TAG, "Updating device info failed for GAIA update, no KnownCommand found");
            } else {
                if (KnownCommand.GetCurrentBatteryLevel == gaiaCommand) {
                    // -1 is used when the extra is absent, and it then goes through the same
                    // bucket search as any other reading.
                    int batteryRaw = extras.getInt("com.motorola.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                    Log.d(TAG, "Battery update! " + batteryRaw);

                    BatteryBucket bucket = null;
                    // Example: a reading of 3700 lies between 3670 and 3820, so if isInBucket
                    // checks that range the third bucket is chosen, the level becomes 0.3 and the
                    // log shows 30.0%.
                    for (BatteryBucket b : sBatteryBuckets) {
                        if (b.isInBucket(batteryRaw)) {
                            bucket = b;
                            break;
                        }
                    }

                    if (bucket == null) {
                        Log.d(TAG, "We got a bad battery level for MotoSurround");
                        // Returning here leaves batteryLevel and the threshold registrations as
                        // they were; no other branch is skipped, because the command branches are
                        // exclusive.
                        return;
                    }

                    Log.d(TAG, "MotoSurround battery - " + bucket.getRepresentation() * 100 + "%");

                    device.fastBundle.batteryLevel = bucket.getRepresentation();

                    // The chosen bucket's upper and lower limits are registered as the high and
                    // low battery thresholds, tying the notifications to the bucket just reported.
                    BluetoothServiceHelper.sendGaiaEvent(c, device, KnownCommand.RegisterNotification, EventId.BATTERY_HIGH_THRESHOLD, bucket.getUpperLimit());
                    BluetoothServiceHelper.sendGaiaEvent(c, device, KnownCommand.RegisterNotification, EventId.BATTERY_LOW_THRESHOLD, bucket.getLowerLimit());
                } else if (KnownCommand.GetVoicePromptControl == gaiaCommand) {
                    int enabled = extras.getInt("com.motorola.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                    // -1 means the extra held no data, and the stored state is left unchanged; any
                    // other value except 1 counts as disabled.
                    if (enabled == -1) {
                        Log.d(TAG, "Voice prompt control error with data received from GAIA handler");
                    } else {
                        device.productBundle.voicePrompt = enabled == 1 ? EnableState.ENABLED : EnableState.DISABLED;
                    }
                } else if (KnownCommand.SetVoicePromptControl == gaiaCommand) {
                    // The Set reply carries no state, so the setting is read back with a Get whose
                    // reply is handled by the branch above.
                    BluetoothServiceHelper.sendGaiaCommand(c, device, KnownCommand.GetVoicePromptControl, null);
                } else if (KnownCommand.GetLedControl == gaiaCommand) {
                    int enabled = extras.getInt("com.motorola.loop.bluetoothservice.extra.GAIA_RESPONSE_DATA", -1);
                    if (enabled == -1) {
                        Log.d(TAG, "Vibrate (led control) error with data received from GAIA handler");
                    } else {
                        // The vibrate setting is backed by the device's LED control command.
                        device.productBundle.vibrate = enabled == 1 ? EnableState.ENABLED : EnableState.DISABLED;

                        // Set the audio prompt language to index 0
                        byte[] value = new byte[1];
                        value[0] = 0;
                        // This runs on every valid GetLedControl reply, including the read-back
                        // that follows each SetLedControl.
                        BluetoothServiceHelper.sendGaiaCommand(c, device, KnownCommand.SetAudioPromptLanguage, value);

                    }
                } else if (KnownCommand.SetLedControl == gaiaCommand) {
                    // Same read-back as for voice prompts: the Get reply updates vibrate in the
                    // branch above.
                    BluetoothServiceHelper.sendGaiaCommand(c, device, KnownCommand.GetLedControl, null);
                }
            }
        }
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.swift_lite_product_name);
    }

    @Override
    public int getImageId(Device<?> device) {
        return R.drawable.swift_lite;
    }

    @Override
    public OnboardBundle getOnboardBundle(Context c) {
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = c.getString(R.string.swift_lite_product_description);
        bundle.name = c.getString(R.string.swift_lite_product_name);
        bundle.iconResId = R.drawable.ic_swift_lite;
        bundle.setupImage = R.drawable.swift_lite_setup;
        bundle.setupDescription = c.getString(R.string.swift_lite_setup_description);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device, Context appContext) {
        List<BaseDeviceDetailCard> deviceDetailCards = super.getDeviceDetailCards(device, appContext);

        // Removes one card from the base list by its id before the product's own cards are added.
        CardUtils.removeCard(deviceDetailCards, -1107296255);

        // Voice prompt switch; getState reads the bundle value that populateDevice fills from
        // GetVoicePromptControl replies.
        deviceDetailCards.add(new BaseSwitchCard(appContext, device,
                R.string.swift_lite_setting_voiceprompt_title,
                R.string.swift_lite_setting_voiceprompt_desc) {
            @Override protected EnableState getState(Device<?> device) {
                return ((SwiftLiteBundle) device.productBundle).voicePrompt;
            }

            @Override protected EnableState setState(Device<?> device, EnableState newState, boolean sendBtCommand) {
                ((SwiftLiteBundle) device.productBundle).voicePrompt = newState;
                // The new state is saved locally before any command goes out; once the device
                // answers the Set, populateDevice reads the value back and overwrites it.
                device.save(appContext);
                // With sendBtCommand false, only the stored state changes.
                if (sendBtCommand) {
                    BluetoothServiceHelper.sendGaiaCommand(appContext, device, KnownCommand.SetVoicePromptControl,
                            new byte[]{(byte) (newState == EnableState.ENABLING ? 01 : 00)});
                }
                return newState;
            }

            @Override
            public boolean isEnabled(Device<?> device) {
                // Needs both the Bluetooth connection and the GAIA link, because the switch acts
                // through GAIA commands.
                return device.connectionState == ConnectionState.CONNECTED
                        && isSettingsConnected(appContext, device);
            }
        });

        // Vibrate switch, driven by the LED control commands; it follows the same save, send and
        // read-back flow as the voice prompt switch.
        deviceDetailCards.add(new BaseSwitchCard(appContext, device, R.string.swift_lite_setting_vibrate_title) {
            @Override protected EnableState getState(Device<?> device) {
                return ((SwiftLiteBundle) device.productBundle).vibrate;
            }

            @Override protected EnableState setState(Device<?> device, EnableState newState, boolean sendBtCommand) {
                ((SwiftLiteBundle) device.productBundle).vibrate = newState;
                device.save(appContext);

                if (sendBtCommand) {
                    BluetoothServiceHelper.sendGaiaCommand(appContext, device, KnownCommand.SetLedControl,
                            new byte[]{(byte) (newState == EnableState.ENABLING ? 01 : 00)});
                }
                return newState;
            }

            @Override
            public boolean isEnabled(Device<?> device) {
                return device.connectionState == ConnectionState.CONNECTED
                        && isSettingsConnected(appContext, device);
            }
        });

        // Quick start guide card, which is given this product through setProduct.
        QSGFragmentCard qsgFragmentCard = new QSGFragmentCard(appContext, device, R.layout.fragment_sl_qsg);
        qsgFragmentCard.setProduct(this);

        deviceDetailCards.add(qsgFragmentCard);

        // Debug builds also get a one-shot battery query card and a card that toggles the GAIA
        // link.
        if (AppConstants.isDebug()) {
            deviceDetailCards.add(new GaiaDebugCard(appContext, device, "Get Battery",
                    "Get battery level", KnownCommand.GetCurrentBatteryLevel, null));

            deviceDetailCards.add(new BaseActionCard(appContext, device, "Toggle GAIA", "") {
                @Override
                protected void onClicked(Device<?> device) {
                    // Flips the GAIA link according to its current state; this card needs only
                    // Bluetooth connected, so it can bring GAIA up while the switches are
                    // disabled.
                    if (isSettingsConnected(appContext, device)) {
                        disconnectSettings(appContext, device);
                    } else {
                        connectSettings(appContext, device);
                    }
                }

                @Override
                public boolean isEnabled(Device<?> device) {
                    return device.connectionState == ConnectionState.CONNECTED;
                }
            });
        }
        
        return deviceDetailCards;
    }

	@Override
	public boolean isSettingsConnected(Context c, Device<?> device) {
		// Settings count as connected exactly when the GAIA enabler is connected; the Bluetooth
		// connection state plays no part here.
		return device.enablerConnectionState.gaiaState == ConnectionState.CONNECTED;
	}

	@Override
	public void connectSettings(Context c, Device<?> d) {
		// Starts the GAIA enabler through the Bluetooth service helper; disconnectSettings below
		// undoes it.
		BluetoothServiceHelper.connect(c, d, GaiaEnabled.class);
	}
	
    public void disconnectSettings(Context c, Device<?> d) {
        BluetoothServiceHelper.disconnect(c, d, GaiaEnabled.class);
    }

	 @Override
	protected boolean deleteOnUnpair() {
	    // Unpairing this product also deletes the device.
	    return true;
	}

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context c) {
        // No ring-phone bundle is provided for this product.
        return null;
    }

    @Override
    public String getHelpLink() {
        return "sl";
    }

    @Override
    public Set<Integer> getBluetoothProfileProxies() {
        // Asks for headset and A2DP profile proxies for this audio device.
        return Sets.newHashSet(BluetoothProfile.HEADSET,
                BluetoothProfile.A2DP);
    }

    @Override
    public GaiaTransport getTransport() {
        // GAIA commands for this product travel over the Bluetooth serial port profile.
        return GaiaTransport.BT_SPP;
    }
    
    @Override 
    public List<KnownCommand> getConnectCommands() {
        // GAIA queries listed for connection; of these, only the battery, voice prompt and LED
        // replies have branches in populateDevice, and the version and RSSI replies are not
        // handled by this class.
        return Lists.newArrayList(
                KnownCommand.GetCurrentBatteryLevel,
                KnownCommand.GetApplicationVersion,
                KnownCommand.GetApiVersion,
                KnownCommand.GetCurrentRssi,
                KnownCommand.GetVoicePromptControl,
                KnownCommand.GetLedControl
        );
    }
}

/*
 * Lets the app treat BLE devices whose model is "Quartz" or "Power Pack Micro" as one product
 * type. populateDevice fills two fields of the product bundle once: the supportsOwner flag, read
 * from the firmware version string, and a connect timestamp. getDeviceDetailCards then reads both
 * fields and adds a compatibility card once that timestamp is more than seven days old.
 * getBatteryNotification maps each change in battery level to a low, full or cancel notification.
 * The other overrides supply fixed strings, images, a help-link key and the pairing PIN.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.common.collect.Sets;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.cards.GenericActionCard;
import com.motorola.loop.plugin.enablers.BleEnabled;
import com.motorola.loop.plugin.enablers.GattEnabled;
import com.motorola.loop.plugin.miscplugin.R;
import com.motorola.loop.util.BatteryNotif;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class XQuartzProduct extends BaseBleProduct<XQuartzDeviceBundle>
        implements BleEnabled, GattEnabled {
    private static final String TAG = "LoopUI." + XQuartzProduct.class.getSimpleName();

    /**
     * Passed to the base constructor as the set of model names that this product claims.
     */
    private static final HashSet<String> sModelNames = Sets.newHashSet("Quartz", "Power Pack Micro");

    public XQuartzProduct() {
        super(XQuartzDeviceBundle.class, "Quartz", sModelNames);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.xquartz_product_name);
    }

    @Override
    protected void populateDevice(Context context, Device<XQuartzDeviceBundle> device,
            BluetoothDeviceDelegate btDevice, Bundle config) {
        super.populateDevice(context, device, btDevice, config);

        // A null flag means it has not been decided yet; once it is true or false it is never
        // parsed again.
        if (device.productBundle.supportsOwner == null) {
            final String softwareVersion = device.slowBundle.softwareVersion;
            // For "QUARTZ_R5.2" the substring is "5.2" and major is 5, so the flag becomes true;
            // "QUARTZ_R4.9" gives false. Any other prefix leaves the flag null, so parsing is
            // tried again on the next populate. A non-numeric part makes Integer.valueOf throw
            // NumberFormatException.
            if ((softwareVersion != null) && (softwareVersion.startsWith("QUARTZ_R"))) {
                String versionSubstring = softwareVersion.substring("QUARTZ_R".length());
                int major = Integer.valueOf(versionSubstring.split("\\.")[0]);
                int minor = Integer.valueOf(versionSubstring.split("\\.")[1]);
                device.productBundle.supportsOwner = major >= 5;
            }
        }

        // Set only while it is null, so later populates keep the first value instead of refreshing
        // it.
        if (device.productBundle.lastSuccessfulConnectTime == null) {
            device.productBundle.lastSuccessfulConnectTime = System.currentTimeMillis();
        }
    }

    @Override
    protected BatteryNotif.BATTERY_LOW_NOTIF_TYPE getBatteryNotification(float currentbatteryLevel, float prevBatteryLevel) {
        // Levels are fractions where 1.0 is full. If current is 0.08 and previous is 0.12, the
        // result is BATTERY_LOW; a previous level of exactly 0.0 also counts, even when the level
        // has not fallen.
        if (currentbatteryLevel <= 0.1F && ((prevBatteryLevel > currentbatteryLevel)
                || (prevBatteryLevel == 0.0F))) {
            return BatteryNotif.BATTERY_LOW_NOTIF_TYPE.BATTERY_LOW;
        }
        else if (((currentbatteryLevel >= 0.2F && currentbatteryLevel <= 0.9F)
                && (prevBatteryLevel < currentbatteryLevel))) {
            return BatteryNotif.BATTERY_LOW_NOTIF_TYPE.CANCEL;
        }
        else if (currentbatteryLevel >= 1.0F && prevBatteryLevel < currentbatteryLevel) {
            return BatteryNotif.BATTERY_LOW_NOTIF_TYPE.BATTERY_FULL;
        }
        else if (((currentbatteryLevel <= 0.9F && currentbatteryLevel >= 0.2F)
                && (prevBatteryLevel > currentbatteryLevel))) {
            return BatteryNotif.BATTERY_LOW_NOTIF_TYPE.CANCEL;
        }
        // Null means no notification change. This covers levels between 0.1 and 0.2, levels
        // between 0.9 and 1.0, and any unchanged level that is not already low after a 0.0
        // reading.
        return null;
    }

    @Override
    public List<BaseDeviceDetailCard> getDeviceDetailCards(Device<?> device,
            final Context appContext) {
        List<BaseDeviceDetailCard> cards = super.getDeviceDetailCards(device, appContext);
        XQuartzDeviceBundle bundle =
                (XQuartzDeviceBundle) device.productBundle;

        long compatibilityDuration = TimeUnit.DAYS.toMillis(7);

        // All three must hold: Lollipop or later; the flag explicitly FALSE, so an undecided null
        // adds no card; and the stored timestamp older than seven days.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Boolean.FALSE.equals(bundle.supportsOwner)
                && bundle.lastSuccessfulConnectTime < (System.currentTimeMillis()
                        - compatibilityDuration)) {
            final String title = appContext.getString(R.string.quartz_compatibility_title);
            final String description =
                    appContext.getString(R.string.quartz_compatibility_description);
            final String actionStr =
                    appContext.getString(R.string.quartz_compatibility_action_text);
            final String actionUrl =
                    appContext.getString(R.string.quartz_compatibility_action_url);

            View.OnClickListener action = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(actionUrl));
                    // Needed because the activity is started from an application context, not from
                    // an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                }
            };

            GenericActionCard compatibilityCard =
                    new GenericActionCard(appContext, device,
                            this, title, description, null, actionStr, action);
            // Index 1 puts the card right after the first card of the base list, so that list must
            // hold at least one card.
            cards.add(1, compatibilityCard);
        }

        return cards;
    }

    @Override
    public int getImageId(Device<?> device) {
        return R.drawable.quartz;
    }

    @Override
    public OnboardBundle getOnboardBundle(Context context) {
        OnboardBundle bundle = new OnboardBundle();
        bundle.description = context.getString(R.string.xquartz_product_description);
        bundle.name = context.getString(R.string.xquartz_product_name);
        bundle.iconResId = R.drawable.ic_quartz;
        bundle.setupImage = R.drawable.quartz_setup;
        bundle.setupDescription = context.getString(
                R.string.text_description_how_to_make_device_discoverable);
        bundle.enabled = true;
        return bundle;
    }

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context context) {
        RingPhoneBundle bundle = new RingPhoneBundle();
        Resources resources = context.getResources();
        bundle.title = resources.getString(R.string.card_ring_phone_ble_title);
        bundle.description = String.format(
            resources.getString(R.string.card_ring_phone_ble_subtitle),
            resources.getString(R.string.xquartz_product_name));
        bundle.iconResId = R.drawable.findphone_quartz;
        bundle.actionAvailable = true;
        bundle.actionPositive = resources.getString(R.string.card_ring_phone_ble_action);
        bundle.actionNegative = resources.getString(R.string.card_ring_phone_ble_action_disable);
        return bundle;
    }

    @Override
    public String getHelpLink() {
        // QSGFragment's help-topics button passes this key to WebViewActivity.startHelpActivity.
        return "ppm";
    }

    /**
     * The same fixed six-digit PIN is returned for every device of this product.
     */
    @Override
    public String getPairingPin() {
        return "000000";
    }
}

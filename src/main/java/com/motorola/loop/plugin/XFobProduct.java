/*
 * Defines a key fob BLE product: the model names it matches, its name, images, onboarding and
 * ring-phone texts, and its detail header card. populateDevice runs the base BLE population first
 * and then fills in a default owner-support flag. getBatteryNotification turns a change in battery
 * fraction into a low-battery warning, a cancel or no notification.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.common.collect.Sets;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.plugin.cards.XFobDeviceDetailHeaderCard;
import com.motorola.loop.plugin.enablers.BleEnabled;
import com.motorola.loop.plugin.enablers.GattEnabled;
import com.motorola.loop.plugin.miscplugin.R;
import com.motorola.loop.util.BatteryNotif;

import java.util.HashSet;

public class XFobProduct extends
		BaseBleProduct<XFobDeviceBundle> implements BleEnabled, GattEnabled {

	private static final String TAG = "LoopUI." + XFobProduct.class.getSimpleName();

	private static final HashSet<String> sModelNames = Sets.newHashSet(
            "Orleans",
            "Motorola Keylink");

	public XFobProduct() {
		super(XFobDeviceBundle.class, "Orleans",sModelNames);
	}

	@Override
	public String getFriendlyName(Context c) {
		return c.getString(R.string.xfob_product_name);
	}

    @Override
    protected void populateDevice(Context c, Device<XFobDeviceBundle> device,
            BluetoothDeviceDelegate btDevice, Bundle extras) {

        super.populateDevice(c, device, btDevice, extras);

        // Only a null value is replaced, so a value already stored or set by the base population
        // is kept.
        if(device.productBundle.supportsOwner == null) {
            device.productBundle.supportsOwner = true;
        }

    }

	@Override
	protected BatteryNotif.BATTERY_LOW_NOTIF_TYPE getBatteryNotification(float newBatteryPercentage, float oldBatteryPercentage) {

        // new: hit a 2 week battery life or 4 week battery life threshold
        // old: is higher than the new or non-existent
		final BatteryNotif.BATTERY_LOW_NOTIF_TYPE batteryNotif;

        // Checks run from the lowest threshold up, so a level at or below 0.02 gets the two-week
        // warning rather than the one-month one, and an old value of 0.0 counts as no earlier
        // reading. Examples: new 0.03 with old 0.05 gives BATTERY_LOW_1MONTH; new 0.01 with old
        // 0.0 gives BATTERY_LOW_2WEEKS; new 0.5 with old 0.03 gives CANCEL; new 0.03 with old 0.03
        // gives null, so an unchanged level raises nothing.
        if(newBatteryPercentage <= 0.02f && (oldBatteryPercentage > newBatteryPercentage || oldBatteryPercentage == 0.0f)) {
            batteryNotif = BatteryNotif.BATTERY_LOW_NOTIF_TYPE.BATTERY_LOW_2WEEKS;
        }else if(newBatteryPercentage <= 0.04f && (oldBatteryPercentage > newBatteryPercentage || oldBatteryPercentage == 0.0f)) {
            batteryNotif = BatteryNotif.BATTERY_LOW_NOTIF_TYPE.BATTERY_LOW_1MONTH;
        }else if(newBatteryPercentage > 0.04f && oldBatteryPercentage < newBatteryPercentage){
            batteryNotif = BatteryNotif.BATTERY_LOW_NOTIF_TYPE.CANCEL;
        } else {
            batteryNotif = null;
        }
				
		return batteryNotif;
	}

    @Override
    public BaseDeviceDetailCard getDeviceDetailHeader(Device<?> device, Context appContext) {
        BaseDeviceDetailCard headerCard = new XFobDeviceDetailHeaderCard(appContext);
        // The card id comes from the device's database id, narrowed to an int.
        headerCard.setId(device._id.intValue());
        headerCard.setDevice(device);
        headerCard.setProduct(this);
        return headerCard;
    }

	@Override
	public int getImageId(Device<?> device) {
		return R.drawable.xfob;
	}

	@Override
	public OnboardBundle getOnboardBundle(Context c) {
		Product.OnboardBundle bundle = new Product.OnboardBundle();
		bundle.description = c.getString(R.string.xfob_product_description);
		bundle.name = c.getString(R.string.xfob_product_name);
		bundle.iconResId = R.drawable.ic_xfob;
		bundle.setupImage = R.drawable.xfob_setup;
		bundle.setupDescription = c
				.getString(R.string.text_description_how_to_make_device_discoverable);
		bundle.enabled = true;
		return bundle;
	}

    @Override
    public RingPhoneBundle getRingPhoneBundle(Context c) {
        RingPhoneBundle bundle = new RingPhoneBundle();
        Resources res = c.getResources();
        bundle.title = res.getString(R.string.card_ring_phone_ble_title);
        // The subtitle resource is a format string whose one argument is the product name.
        bundle.description = String.format(res.getString(R.string.card_ring_phone_ble_subtitle),
                                           res.getString(R.string.xfob_product_name));
        bundle.iconResId = R.drawable.findphone_xfob;
        bundle.actionAvailable = true;
        bundle.actionPositive = res.getString(R.string.card_ring_phone_ble_action);
        bundle.actionNegative = res.getString(R.string.card_ring_phone_ble_action_disable);
        return bundle;
    }

    @Override
    public String getHelpLink() {
        return "kl";
    }

    @Override
    public String getPairingPin() {
        // Fixed PIN returned for pairing this product.
        return "000000";
    }
}

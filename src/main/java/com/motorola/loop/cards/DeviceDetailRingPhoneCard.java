/*
 * Shows the product's ring-the-phone feature, with a switch bound to the device's
 * slowBundle.ringPhoneEnabled. getCardContentsView hides the whole card when the product returns
 * no RingPhoneBundle; otherwise it sets the title, description and icon once. updateContentView
 * fetches the bundle again and syncs the switch with the device. A toggle writes the new value
 * into the device and saves its slow bundle under "bundle_slow".
 */
package com.motorola.loop.cards;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugininterface.R;

/**
 * Device detail card that lets the accessory ring the phone. The texts and the icon come from the
 * product's RingPhoneBundle; the switch keeps slowBundle.ringPhoneEnabled.
 */
public class DeviceDetailRingPhoneCard extends BaseDeviceDetailCard {

    private static final String TAG = "LoopUI." + DeviceDetailRingPhoneCard.class.getSimpleName();

    protected View mCardView;

    public static DeviceDetailRingPhoneCard getInstance(Context context, int id) {
        DeviceDetailRingPhoneCard card = new DeviceDetailRingPhoneCard(context);
        card.setId(id);
        return card;
    }

    private DeviceDetailRingPhoneCard(Context context) {
        super(context);
        setType(CardType.INFO);
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        mCardView = getViewForLayout(inflater, R.layout.card_device_ring_phone);
        Product.RingPhoneBundle bundle = getProduct().getRingPhoneBundle(mContext);
        // When there is no bundle, updateContentView is not called from here, so the switch is
        // never wired.
        if (bundle == null) {
            mCardView.setVisibility(View.GONE);
            return mCardView;
        }
        ((TextView) mCardView.findViewById(android.R.id.title)).setText(bundle.title);
        ((TextView) mCardView.findViewById(android.R.id.text1)).setText(bundle.description);
        ((ImageView) mCardView.findViewById(R.id.ring_image)).setImageResource(bundle.iconResId);
        updateContentView(getDevice());
        return mCardView;
    }

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);
        // The bundle is fetched again here rather than kept, so each refresh follows the product's
        // current answer.
        final Product.RingPhoneBundle bundle = getProduct().getRingPhoneBundle(mContext);
        if (bundle == null) {
            return;
        }
        final SwitchCompat ringSwitch = (SwitchCompat) mCardView.findViewById(R.id.ring_phone_switch);
        // The listener is removed before setChecked so that syncing from the device does not fire
        // it and save the same value back. It is attached again below.
        ringSwitch.setOnCheckedChangeListener(null);
        // slowBundle is read without a null check, so the device must have one whenever this
        // method runs.
        ringSwitch.setChecked(device.slowBundle.ringPhoneEnabled);
        // The label names the opposite action: actionNegative while ringing is enabled,
        // actionPositive while it is off.
        ringSwitch.setText(device.slowBundle.ringPhoneEnabled ? bundle.actionNegative
                : bundle.actionPositive);
        ringSwitch.setVisibility(bundle.actionAvailable ? View.VISIBLE : View.GONE);
        ringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes to the card's current device and saves it at once. The label is updated
                // directly below so that it matches without a refresh.
                getDevice().slowBundle.ringPhoneEnabled = isChecked;
                getDevice().save(mContext, "bundle_slow");
                ringSwitch.setText(isChecked ? bundle.actionNegative : bundle.actionPositive);
            }
        });
    }
}

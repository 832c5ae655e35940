/*
 * A card that is always enabled. When tapped, it passes the product's help link to
 * WebViewActivity.startHelpActivity.
 */
package com.motorola.loop.cards;

import android.content.Context;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugininterface.R;
import com.motorola.loop.util.WebViewActivity;

/**
 * Device detail card that opens the product's help page.
 */
public class DeviceDetailHelpCard extends BaseActionCard {

    private static final String TAG = "LoopUI." + DeviceDetailHelpCard.class.getSimpleName();

    public static DeviceDetailHelpCard getInstance(Context context, int id) {
        DeviceDetailHelpCard card = new DeviceDetailHelpCard(context);
        card.setId(id);
        return card;
    }

    private DeviceDetailHelpCard(Context context) {
        super(context, null, R.string.card_device_detail_help_title,
                R.string.card_device_detail_help_subtitle);
    }

    @Override
    protected boolean isEnabled(Device<?> device) {
        return true;
    }

    @Override
    protected void onClicked(Device<?> device) {
        // The context comes from mCardView, so the card's view must have been created before a
        // click can be handled.
        WebViewActivity.startHelpActivity(mCardView.getContext(), getProduct().getHelpLink());
    }
}

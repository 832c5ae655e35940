/*
 * Header card that sets the hide-battery flag before each content update, so the base card fills
 * the view with the battery hidden.
 */
package com.motorola.loop.plugin.cards;

import android.content.Context;

import com.motorola.loop.cards.BTDeviceHeaderCard;
import com.motorola.loop.plugin.Device;

public class XFobDeviceDetailHeaderCard extends BTDeviceHeaderCard {

    public XFobDeviceDetailHeaderCard(final Context appContext) {
        super(appContext);
    }

    @Override
    public void updateContentView(Device<?> device) {
        // battery level is not shown for this device
        super.setmHideBattery(true);
        super.updateContentView(device);
    }
}

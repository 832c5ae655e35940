/*
 * Card with a switch for a device's battery notification flag: each update shows a subtitle naming
 * the product, sets the switch from the device's fast bundle, and a change to the switch writes
 * the flag back, saves the device and logs the setting. Cards come from getInstance, and setDevice
 * and setProduct must be called before the view is built, because updateContentView reads both.
 */
package com.motorola.loop.cards;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugininterface.R;

/**
 * DeviceDetail card for toggling battery notifications
 *
 */
public class DeviceDetailBatteryNotifCard extends BaseDeviceDetailCard {
    private static final String TAG = "LoopUI."
            + DeviceDetailBatteryNotifCard.class.getSimpleName();

    public static DeviceDetailBatteryNotifCard getInstance(Context context, int id) {
        DeviceDetailBatteryNotifCard card = new DeviceDetailBatteryNotifCard(context);
        card.setId(id);
        return card;
    }

    private DeviceDetailBatteryNotifCard(Context context) {
        super(context);
        setType(CardType.INFO);
    }

    /**
     * Set by getCardContentsView; updateContentView looks up its views here, so it must not run
     * first.
     */
    private View mCardView;

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);
        Resources res = mContext.getResources();
        String text = String.format(res.getString(
                R.string.card_device_detail_battery_notification_subtitle),
                getProduct().getFriendlyName(mContext));

        TextView subtitleView = (TextView) mCardView.findViewById(R.id.subtitle);
        subtitleView.setText(text);

        SwitchCompat notifyBattery = (SwitchCompat) mCardView.findViewById(R.id.battery_notification_switch);
        // On the first update no listener is attached yet, so loading the stored value here does
        // not write it back.
        notifyBattery.setChecked(readNotifyValue());
        if (notifyBattery != null) {
            // A new listener replaces the old one on each update, and it acts on the device held
            // when the switch changes.
            notifyBattery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DeviceDetailBatteryNotifCard.this.storeNotifyValue(isChecked);
                }
            });
        }
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        mCardView = getViewForLayout(inflater, R.layout.card_device_battery_notification);
        updateContentView(getDevice());

        return mCardView;
    }

    private boolean readNotifyValue() {
        return getDevice().fastBundle.isBatteryNotifEnabled;
    }

    /**
     * Changes the flag on the device object in place, then calls its save with "bundle_fast" and
     * reports ON or OFF to CheckinManager.
     */
    private void storeNotifyValue(boolean isEnabled) {
        getDevice().fastBundle.isBatteryNotifEnabled = isEnabled;
        getDevice().save(mContext, "bundle_fast");
        CheckinManager.getInstance(mContext).logDeviceOp("NOTIFICATION_SETTING",
                isEnabled ? "ON" : "OFF", null, 0L);
    }
}

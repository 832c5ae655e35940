/*
 * Shows a device-detail info card about battery state, and only when the level is at either end of
 * its range. getCardContentsView inflates the layout, wires a tap handler that opens battery
 * notification settings, and fills the card by calling updateContentView. Later calls to
 * updateContentView refresh the same inflated view. The card's title, subtitle and image are
 * chosen together from the battery level.
 */
package com.motorola.loop.plugin.cards;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.cards.BaseCard;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.miscplugin.R;
import com.motorola.loop.util.BatteryNotif;

public class QuartzDeviceDetailBatteryCard extends BaseDeviceDetailCard {
    private static final String TAG = "LoopUI." + QuartzDeviceDetailBatteryCard.class.getSimpleName();

    /**
     * This view is set only in getCardContentsView, so updateContentView needs that method to run
     * first.
     */
    private View mCardView;

    /**
     * The constructor is private, so cards are built here, and each one receives its id right
     * away.
     */
    public static QuartzDeviceDetailBatteryCard getInstance(Context context, int id) {
        QuartzDeviceDetailBatteryCard card = new QuartzDeviceDetailBatteryCard(context);
        card.setId(id);
        return card;
    }

    private QuartzDeviceDetailBatteryCard(Context context) {
        super(context);
        setType(BaseCard.CardType.INFO);
    }

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);

        // Zero means no state was chosen, and in that case the card is hidden.
        int title = 0;
        int subTitle = 0;
        int image = 0;

        // A null level leaves title at 0, so the card is hidden.
        if (device.fastBundle.batteryLevel != null) {
            // The level is a fraction: 1.0 or above means charged, and 0.1 or below means low. For
            // example, 0.5 matches neither case, so title stays 0 and the card is set to GONE.
            if (device.fastBundle.batteryLevel >= 1.0f) {
                title = R.string.card_device_detail_battery_title_charged;
                subTitle = R.string.card_device_detail_battery_body_charged;
                image = R.drawable.battery_full;
            } else if (device.fastBundle.batteryLevel <= 0.1f) {
                title = R.string.card_device_detail_battery_title_low_battery;
                subTitle = R.string.card_device_detail_battery_body_low_battery;
                image = R.drawable.battery_low;
            }
        }

        if (title == 0) {
            mCardView.setVisibility(View.GONE);
        } else {
            mCardView.setVisibility(View.VISIBLE);

            Resources resources = mContext.getResources();
            String titleFormat = resources.getString(title);

            // The title resource is a format string that takes the product's friendly name as its
            // argument.
            String titleText = String.format(titleFormat, getProduct().getFriendlyName());
            TextView titleView = (TextView) mCardView.findViewById(R.id.title);
            titleView.setText(titleText);
            TextView subtitleView = (TextView) mCardView.findViewById(R.id.subtitle);
            // subTitle is a string resource id, so setText looks up the text itself.
            subtitleView.setText(subTitle);
            ImageView imageView = (ImageView) mCardView.findViewById(R.id.battery_image);
            imageView.setImageResource(image);
        }
    }

    @Override
    public View getCardContentsView() {
        mCardView = getViewForLayout(getContext(), R.layout.card_device_detail_battery);
        // A tap anywhere on the frame opens the battery notification settings for this card's
        // device.
        mCardView.findViewById(R.id.frame).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BatteryNotif.startNotificationSetting(mActivityContext, getDevice());
                    }
                }
        );
        // The view is filled right away so the first display matches the device's current battery
        // level.
        updateContentView(getDevice());

        return mCardView;
    }
}

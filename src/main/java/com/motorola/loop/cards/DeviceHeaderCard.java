/*
 * Fills the device detail header layout from a device: the product image, a status line chosen
 * from the connection state, and a battery area. getCardContentsView inflates the layout and then
 * calls updateContentView. updateContentView reads mCardView, so inflation must come first, and
 * later calls refresh the same views.
 */
package com.motorola.loop.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugininterface.R;

/**
 * Header of the device detail screen: the product image, the connection state and, unless
 * hidden, the battery level.
 */
public class DeviceHeaderCard extends BaseDeviceDetailCard {

    private static final String TAG = "LoopUI." + DeviceHeaderCard.class.getSimpleName();

    protected View mCardView;
    private boolean mHideBattery;

    public DeviceHeaderCard(Context context) {
        super(context);
        setType(CardType.INFO);
    }

    /**
     * Takes effect on the next updateContentView.
     */
    public void setmHideBattery(boolean hideBattery) {
        mHideBattery = hideBattery;
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        mCardView = getViewForLayout(inflater, R.layout.device_detail_header);
        updateContentView(getDevice());
        return mCardView;
    }

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);

        ImageView image = (ImageView) mCardView.findViewById(R.id.device_image);
        image.setImageResource(getProduct().getImageId(device));

        TextView status = (TextView) mCardView.findViewById(R.id.device_status_text);
        // Only CONNECTED and CONNECTING get their own text; every other state shows as
        // disconnected.
        if (device.connectionState == ConnectionState.CONNECTED) {
            status.setText(R.string.text_connected);
        } else if (device.connectionState == ConnectionState.CONNECTING) {
            status.setText(R.string.button_connecting);
        } else {
            status.setText(R.string.text_disconnected);
        }

        View batteryArea = mCardView.findViewById(R.id.battery_area);
        // A missing fast bundle, a missing level or mHideBattery each hide the whole battery area.
        Float level = device.fastBundle == null ? null : device.fastBundle.batteryLevel;
        if (mHideBattery || level == null) {
            batteryArea.setVisibility(View.GONE);
        } else {
            // The level is scaled by 100 and truncated, so 0.5 gives 50 and 0.995 gives 99. The
            // same number sets the drawable's level and the "99%" text.
            int percent = (int) (level * 100.0f);
            batteryArea.setVisibility(View.VISIBLE);
            ((ImageView) mCardView.findViewById(R.id.device_battery)).setImageLevel(percent);
            ((TextView) mCardView.findViewById(R.id.device_battery_level)).setText(percent + "%");
        }
    }
}

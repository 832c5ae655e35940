/*
 * Builds an info card for the device detail screen whose button opens CloudConnectorActivity.
 * Instances come only from getInstance, which sets the card id. getCardContentsView sets the title
 * and description, inflates the layout, wires the button, and copies the title into the layout's
 * title view.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.loop.cards.BaseCard;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.plugin.xclockplugin.R;
import com.motorola.omni.ui.CloudConnectorActivity;

public class DeviceOmniDataHandlerCard extends BaseDeviceDetailCard {

    public static final String TAG = "LoopUI." + DeviceOmniDataHandlerCard.class.getSimpleName();

    public static DeviceOmniDataHandlerCard getInstance(Context context, int cardId) {
        DeviceOmniDataHandlerCard card = new DeviceOmniDataHandlerCard(context);
        card.setId(cardId);
        return card;
    }

    private DeviceOmniDataHandlerCard(Context context) {
        super(context);
        setType(BaseCard.CardType.INFO);
    }


    @Override
    public View getCardContentsView() {

        setTitle(getContext().getString(R.string.card_device_omni_title));
        setDesc(getContext().getString(R.string.card_device_omni_subtitle));

        View liveCardView = getViewForLayout(getContext(), R.layout.card_device_omni_data_handler);

        // The button is looked up in the newly inflated view, so each call attaches its listener
        // to a fresh button.
        Button mCloudConnectorLaunch = (Button) liveCardView.findViewById(R.id.launch_cloudconnector);

        mCloudConnectorLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(getContext(), CloudConnectorActivity.class);
                    // NEW_TASK lets the card's context, which need not be an activity, start the
                    // activity; any launch failure is only logged.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                } catch (Exception ex) {
                    Log.d(TAG, "getCardContentsView() exception ex=" + ex);
                }

            }
        });

        TextView title = (TextView) liveCardView.findViewById(R.id.title);

        // getTitle returns the string set at the top of this method, so the layout shows that same
        // title.
        title.setText(getTitle());

        return liveCardView;
    }
}

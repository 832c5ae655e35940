/*
 * Builds an info card whose whole frame opens DeviceWatchSettingActivity. getInstance creates the
 * card with a card id. getCardContentsView sets the title and description, inflates the layout,
 * attaches the click listener to the frame, and copies the title into the layout's title view.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.motorola.loop.cards.BaseCard;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.plugin.xclockplugin.R;

public class DeviceWatchLaunchEditorCard extends BaseDeviceDetailCard {

    public static final String TAG = "LoopUI." + DeviceWatchLaunchEditorCard.class.getSimpleName();

    public static DeviceWatchLaunchEditorCard getInstance(Context context, int cardId) {
        DeviceWatchLaunchEditorCard card = new DeviceWatchLaunchEditorCard(context);
        card.setId(cardId);
        return card;
    }

    private DeviceWatchLaunchEditorCard(Context context) {
        super(context);
        setType(BaseCard.CardType.INFO);
    }

    @Override
    public View getCardContentsView() {
        setTitle(getContext().getString(R.string.card_device_watch_launch_editor_title));
        setDesc(getContext().getString(R.string.card_device_watch_launch_editor_subtitle));

        View liveCardView = getViewForLayout(getContext(), R.layout.card_device_watch_launch_editor);

        // The listener sits on the frame view rather than on a button, so a tap anywhere in that
        // frame opens the editor.
        View mEditorEntry = liveCardView.findViewById(R.id.frame);

        mEditorEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(getContext(), DeviceWatchSettingActivity.class);
                    // NEW_TASK lets the card's context, which need not be an activity, start it;
                    // launch failures are only logged.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                } catch (Exception ex) {
                    Log.d(TAG, "getCardContentsView() exception ex=" + ex);
                }
            }
        });

        TextView title = (TextView) liveCardView.findViewById(R.id.title);
        title.setText(getTitle());

        return liveCardView;

    }
}

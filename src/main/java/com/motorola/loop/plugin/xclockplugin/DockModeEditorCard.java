/*
 * Shows an info card that opens the watch dock screen on tap and passes the device's Wear node id
 * as the peer id extra. Like the launch editor card, it is created only through getInstance and
 * swallows any failure while building or starting the intent.
 */
package com.motorola.loop.plugin.xclockplugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.motorola.loop.cards.BaseCard;
import com.motorola.loop.cards.BaseDeviceDetailCard;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;

public class DockModeEditorCard extends BaseDeviceDetailCard {
    public static final String TAG
            = "LoopUI." + DockModeEditorCard.class.getSimpleName();

    /**
     * This is the only way to create the card, and the id is assigned before the card is handed
     * back.
     */
    public static DockModeEditorCard getInstance(Context appCtx, int id) {
        DockModeEditorCard myCard = new DockModeEditorCard(appCtx);
        myCard.setId(id);
        return myCard;
    }

    private DockModeEditorCard(Context appCtx) {
        super(appCtx);
        setType(BaseCard.CardType.INFO);
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        setTitle(getContext().getString(R.string.card_device_dock_launch_editor_title));
        setDesc(getContext().getString(R.string.card_device_dock_launch_editor_subtitle));
        View cardView = getViewForLayout(inflater, R.layout.card_device_dock_launch_editor);

        View cardFrame = cardView.findViewById(R.id.frame);
        cardFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = ComponentManager.getXclockDockActivityIntent(getContext());
                    // The cast assumes the device bundle is an XClockDeviceBundle; a
                    // ClassCastException or a null device ends up in the catch below.
                    intent.putExtra("android.support.wearable.watchface.extra.PEER_ID",
                            ((XClockProduct.XClockDeviceBundle) getDevice().productBundle).wearableNodeId);
                    getContext().startActivity(intent);
                } catch (Exception ex) {
                    Log.d(TAG, "getCardContentsView() exception ex=" + ex);
                }
            }
        });

        TextView title = (TextView)cardView.findViewById(R.id.title);
        title.setText(getTitle());

        return cardView;
    }
}

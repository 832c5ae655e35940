/*
 * Shows an info card that opens the watch settings screen for the card's device when its frame is
 * tapped. The intent from ComponentManager carries the product id, plus the watch's node id,
 * product name and Wear SDK version taken from the device's stored product bundle.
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
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;

public class DeviceWatchLaunchEditorCard extends BaseDeviceDetailCard {

    public static final String TAG = "LoopUI." + DeviceWatchLaunchEditorCard.class.getSimpleName();
       
    /**
     * The constructor is private, so cards are made only here, and the id is set before the card
     * is returned.
     */
    public static DeviceWatchLaunchEditorCard getInstance(Context appCtx, int id) {
        DeviceWatchLaunchEditorCard myCard = new DeviceWatchLaunchEditorCard(appCtx);
        myCard.setId(id);
        return myCard;
    }

    private DeviceWatchLaunchEditorCard(Context appCtx) {
        super(appCtx);
        setType(BaseCard.CardType.INFO);
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        // The title and description are set before inflating, and the title view below is filled
        // from getTitle.
        setTitle(getContext().getString(R.string.card_device_watch_launch_editor_title));
        setDesc(getContext().getString(R.string.card_device_watch_launch_editor_subtitle));
        View cardView = getViewForLayout(inflater, R.layout.card_device_watch_launch_editor);
        
        View cardFrame = cardView.findViewById(R.id.frame);
        cardFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onClick(View view) {
                // Any failure, such as a missing device or a bundle of another type, is caught and
                // only logged, so the tap then does nothing.
                try {
                    Device<XClockProduct.XClockDeviceBundle> d = (Device<XClockProduct.XClockDeviceBundle>) getDevice();
                    Intent intent = ComponentManager.getXclockHomeActivityIntent(getContext());
                    intent.putExtra("device_id", getProduct().getId());
                    intent.putExtra("android.support.wearable.watchface.extra.PEER_ID", d.productBundle.wearableNodeId);
                    intent.putExtra("product_name", d.productBundle.productName);
                    intent.putExtra("wear_sdk_version", d.productBundle.wearSDKVersion);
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

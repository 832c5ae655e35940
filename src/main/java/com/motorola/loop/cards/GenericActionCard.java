/*
 * Shows a card with a title, a description, an optional image and one clickable action text. The
 * constructor stores all of them, and getCardContentsView inflates the layout and fills it from
 * those values on each call.
 */
package com.motorola.loop.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.Product;
import com.motorola.loop.plugininterface.R;

/**
 * Device detail card with a title, a description, an optional illustration and one action.
 */
public class GenericActionCard extends BaseDeviceDetailCard {

    private static final String TAG = "LoopUI." + GenericActionCard.class.getSimpleName();

    private final Drawable mIllustration;
    private final String mActionStr;
    private final View.OnClickListener mAction;
    protected View mCardView;

    public GenericActionCard(Context context, Device<?> device, Product product, String title,
            String description, Drawable illustration, String actionStr,
            View.OnClickListener action) {
        super(context);
        setType(CardType.INFO);
        setDevice(device);
        setProduct(product);
        setTitle(title);
        setDesc(description);
        mIllustration = illustration;
        mActionStr = actionStr;
        mAction = action;
    }

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        mCardView = getViewForLayout(inflater, R.layout.card_view_generic_action);
        ((TextView) mCardView.findViewById(android.R.id.title)).setText(getTitle());
        ((TextView) mCardView.findViewById(android.R.id.text1)).setText(getDesc());
        ImageView image = (ImageView) mCardView.findViewById(R.id.image);
        // Without an illustration the image view is set to GONE, so it takes no space in the card.
        if (mIllustration != null) {
            image.setImageDrawable(mIllustration);
        } else {
            image.setVisibility(View.GONE);
        }
        TextView action = (TextView) mCardView.findViewById(R.id.card_action);
        action.setText(mActionStr);
        // The listener given to the constructor; a null one leaves the text with no click handler.
        action.setOnClickListener(mAction);
        return mCardView;
    }
}

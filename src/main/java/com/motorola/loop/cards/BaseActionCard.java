/*
 * Action card that inflates a title-and-description layout, sends a click anywhere on the card to
 * the subclass's onClicked hook, and disables the views when the subclass's isEnabled hook returns
 * false. getCardContentsView must run before updateContentView, since the update writes to the
 * inflated view; setTitle and setDesc may be called earlier, and then they only store the text
 * until inflation.
 */
package com.motorola.loop.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugininterface.R;

/**
 * Base action card contains a title and description and reacts to clicks.
 *
 */
public abstract class BaseActionCard extends BaseDeviceDetailCard {

    /**
     * Null until getCardContentsView inflates the layout; subclasses read it, for example to reach
     * the hosting context.
     */
    protected View mCardView;

    private String mActionStr;

    public BaseActionCard(Context context, Device<?> device, int titleStrId, int descStrId) {
        this(context, device, context.getString(titleStrId), context.getString(descStrId));
    }

    public BaseActionCard(Context context, Device<?> device, String titleStr, String descStr) {
        super(context);

        // mCardView is still null during construction, so the overridden setTitle and setDesc only
        // store the strings here.
        setDevice(device);
        setType(CardType.INFO);
        setTitle(titleStr);
        setDesc(descStr);
    }

    protected abstract boolean isEnabled(Device<?> device);

    protected abstract void onClicked(Device<?> device);

    @Override
    public View getCardContentsView(LayoutInflater inflater) {
        mCardView = getViewForLayout(inflater, R.layout.card_base_action);

        ((TextView)mCardView.findViewById(android.R.id.title)).setText(getTitle());
        ((TextView)mCardView.findViewById(android.R.id.text1)).setText(getDesc());

        if (mActionStr != null) {
            TextView action = (TextView)mCardView.findViewById(R.id.card_action);
            action.setText(mActionStr);
            action.setVisibility(View.VISIBLE);
        }

        mCardView.setClickable(true);
        mCardView.setOnClickListener(mClicked);

        // Applies the enabled state right after inflation, so a card whose device fails isEnabled
        // starts out disabled.
        updateContentView(getDevice());

        return mCardView;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        if (mCardView != null) {
            ((TextView)mCardView.findViewById(android.R.id.title)).setText(getTitle());
        }
    }

    @Override
    public void setDesc(String desc) {
        super.setDesc(desc);
        if (mCardView != null) {
            ((TextView)mCardView.findViewById(android.R.id.text1)).setText(getDesc());
        }
    }

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);

        // The card and both of its text views get this same flag.
        boolean enabled = isEnabled(device);

        mCardView.setEnabled(enabled);
        mCardView.findViewById(android.R.id.title).setEnabled(enabled);
        mCardView.findViewById(android.R.id.text1).setEnabled(enabled);
    }

    /**
     * Passes the device held at click time, which updateContentView keeps current.
     */
    private View.OnClickListener mClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClicked(getDevice());
        }
    };
}

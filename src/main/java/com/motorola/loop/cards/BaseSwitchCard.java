/*
 * Switch card that mirrors a four-value EnableState from the subclass onto a SwitchCompat and
 * sends user taps back through setState. A tap requests a transitional state and later updates
 * show whatever state the subclass reports; when that state stays ENABLING or DISABLING, a
 * five-second timer asks the subclass to revert it. getCardContentsView must run before
 * updateContentView, since the update uses the inflated views.
 */
package com.motorola.loop.cards;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.motorola.loop.device.EnableState;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugininterface.R;

/**
 * Base card with a Switch
 *
 */
public abstract class BaseSwitchCard extends BaseDeviceDetailCard {

    private static final String TAG = BaseSwitchCard.class.getSimpleName();

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the card, and the revert runs on that thread.
     */
    private Handler mTimer = new Handler();
    /**
     * Keeps timers from stacking: while true, further transitional updates leave the pending
     * revert in place.
     */
    private boolean mTimerIsRunning = false;
    private SwitchCompat mSwitch;
    private View mCardView;

    public BaseSwitchCard(Context context, Device<?> device, String titleStr, String descStr) {
        super(context);
        setDevice(device);
        setType(CardType.INFO);
        setTitle(titleStr);
        setDesc(descStr);
    }

    public BaseSwitchCard(Context context, Device<?> device, int titleStrId, int descStrId) {
        this(context, device, context.getString(titleStrId), context.getString(descStrId));
    }

    public BaseSwitchCard(Context context, Device<?> device, int titleStrId) {
        this(context, device, context.getString(titleStrId), null);
    }

    abstract protected EnableState getState(Device<?> device);

    abstract protected EnableState setState(Device<?> device,
                                            EnableState nextEnableState,
                                            boolean userInitiated);

    abstract protected boolean isEnabled(Device<?> device);

    @Override
    public final View getCardContentsView(LayoutInflater inflater) {

        mCardView = getViewForLayout(inflater, R.layout.card_base_switch);
        mSwitch = (SwitchCompat) mCardView.findViewById(android.R.id.toggle);

        ((TextView)mCardView.findViewById(android.R.id.title)).setText(getTitle());
        ((TextView)mCardView.findViewById(android.R.id.text1)).setText(getDesc());

        mSwitch.setOnClickListener(mTouchListener);

        updateContentView(getDevice());

        return mCardView;
    }


    @Override
    public final void updateContentView(Device<?> device) {
        super.updateContentView(device);

        boolean enabled = isEnabled(device);

        mCardView.setEnabled(enabled);
        mCardView.findViewById(android.R.id.title).setEnabled(enabled);
        mCardView.findViewById(android.R.id.text1).setEnabled(enabled);
        mSwitch.setEnabled(enabled);

        // A disabled card skips the state sync, so the switch keeps its last checked position and
        // the timer is neither started nor cancelled.
        if (enabled) {
            EnableState state = getState(device);
            if(state == EnableState.ENABLED || state == EnableState.DISABLED){
                cancelSwitchTimer();
            }else if (!mTimerIsRunning) {
                // Revert the transitional state if it does not settle in time
                mTimerIsRunning = true;
                // Example: a tap leads to DISABLING; if five seconds pass with no update reporting
                // ENABLED or DISABLED, resetState asks for ENABLED, undoing the requested change.
                mTimer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTimerIsRunning = false;
                        resetState(BaseSwitchCard.this.getDevice());
                    }
                }, 5 * 1000);
            }
            setSwitchState(state);
        }
    }

    /**
     * Clears the flag and removes every pending callback on the handler, so a revert scheduled
     * earlier never runs.
     */
    public void cancelSwitchTimer(){
        mTimerIsRunning = false;
        mTimer.removeCallbacksAndMessages(null);
    }

    private View.OnClickListener mTouchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The switch has already toggled itself when this listener runs, so an unchecked
            // switch means the user turned it off and DISABLING is requested; the switch stays
            // locked until a settled state arrives.
            boolean nextState = !mSwitch.isChecked();
            mSwitch.setEnabled(false);
            EnableState targetState = nextState
                    ? EnableState.DISABLING
                    : EnableState.ENABLING;

            // userInitiated is true here and false for timer reverts; the returned state is shown
            // at once, before any later update.
            EnableState currentState = setState(getDevice(), targetState, true);
            setSwitchState(currentState);
        }
    };

    private void setSwitchState(EnableState state) {

        switch (state){
            case ENABLED:
                mSwitch.setChecked(true);
                mSwitch.setEnabled(true);
                break;
            case DISABLED:
                mSwitch.setChecked(false);
                mSwitch.setEnabled(true);
                break;
            case ENABLING:
                mSwitch.setChecked(true);
                mSwitch.setEnabled(false);
                break;
            case DISABLING:
                mSwitch.setChecked(false);
                mSwitch.setEnabled(false);
                break;
        }
    }

    private void resetState(Device<?> device) {
        // Any state other than DISABLING, ENABLING included, is reverted to DISABLED.
        boolean isDisabling = getState(device) == EnableState.DISABLING;
        EnableState turnState = isDisabling
                ? EnableState.ENABLED
                : EnableState.DISABLED;

        setState(device, turnState, false);
    }
}

/*
 * Location detail card that polls the watch battery only while its view is attached to a window.
 * Both content paths call updateView, which shows the bottom action area instead of the regular
 * one and registers a single shared attach listener. Attaching posts message 1 to a main-looper
 * handler, each handled message sends a request and schedules the next one, and detaching removes
 * the pending message to stop the loop.
 */
package com.motorola.loop.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.motorola.loop.cards.DeviceDetailLocationCard;
import com.motorola.loop.plugin.xclockplugin.R;
import com.motorola.loop.util.Log;

public class XClockLocationCard extends DeviceDetailLocationCard {
    private final static String TAG = "LoopUI." + XClockLocationCard.class.getSimpleName();

    private View.OnAttachStateChangeListener mAttachListener;

    /**
     * Runs on the main thread and reschedules itself, so after attach a request goes out at once
     * and then every 60000 ms, that is once a minute.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Requesting battery status");
            XClockProduct.sendBatteryRequest(mContext);
            mHandler.sendEmptyMessageDelayed(1, 60000);
        }
    };
    public XClockLocationCard(Context context) {
        super(context);
    }

    @Override
    public View getCardContentsView() {
        View view = super.getCardContentsView();
        updateView(view);
        return view;
    }

    @Override
    public void updateContentView(Device<?> device) {
        super.updateContentView(device);
        updateView(mCardView);
    }

    private void updateView(View view) {
        View locationActionAreaBottom = view.findViewById(R.id.location_action_area_bottom);
        View locationActionArea = view.findViewById(R.id.location_action_area);
        locationActionAreaBottom.setVisibility(View.VISIBLE);
        locationActionArea.setVisibility(View.GONE);
        if (mAttachListener == null) {
            mAttachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    Log.d(TAG, "View attached");
                    mHandler.sendEmptyMessage(1);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    Log.d(TAG, "View Detached");
                    mHandler.removeMessages(1);
                }
            };
        }
        // Removing before adding keeps repeated updateView calls on the same view from registering
        // the listener twice, which would start two polling chains and double the request rate.
        view.removeOnAttachStateChangeListener(mAttachListener);
        view.addOnAttachStateChangeListener(mAttachListener);
    }
}

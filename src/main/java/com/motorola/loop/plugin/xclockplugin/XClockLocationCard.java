/*
 * Location card that keeps the bottom area shown and hides the locate action. While its view is on
 * screen, it asks for battery status at most once per minute. updateView registers one attach
 * listener per distinct view. Attaching starts a main-looper Handler chain of message 1, and
 * detaching removes it, so polling stops when the card leaves the window.
 */
package com.motorola.loop.plugin.xclockplugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.motorola.loop.MotoProxyClient;
import com.motorola.loop.cards.DeviceDetailLocationCard;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.util.Log;

public class XClockLocationCard extends DeviceDetailLocationCard {

  /**
   * Time in ms of the last battery request; because it starts at 0, the first message sends a
   * request at once.
   */
  private long lastRequested;

  private View mListenedView;

  private Handler mHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case 1:
        long currentTime = System.currentTimeMillis();
        // A message arriving within 60 s of the last request is deferred until 60 s have passed.
        // Attach clears pending polls first, so only one polling chain runs.
        if (currentTime - lastRequested > 60 * 1000) {
          Log.d("LoopUI.XClockLocCard", "Requesting battery status");
          MotoProxyClient.sendBatteryRequest(getContext());
          mHandler.sendEmptyMessageDelayed(1, 60 * 1000);
          lastRequested = currentTime;
        } else {
          // Waits one ms past the full minute. Example: request at 100000 and message at 130000
          // give a delay of 100000 + 60000 + 1 - 130000 = 30001 ms, so the next check at 160001
          // passes the > test.
          mHandler.sendEmptyMessageDelayed(1, lastRequested + 60 * 1000 + 1 - currentTime);
        }
        break;
      }
    }
  };

  public XClockLocationCard(Context appContext) {
    super(appContext);
  }

  @Override
  public View getCardContentsView(LayoutInflater inflater) {
    View view = super.getCardContentsView(inflater);
    updateView(view);
    return view;
  }

  @Override
  public void updateContentView(Device<?> device) {
    super.updateContentView(device);
    updateView(mCardView);
  }

  private void updateView(View view) {
    final View locationActionAreaBottom = view
        .findViewById(R.id.location_action_area_bottom);
    final View locationActionArea = view
        .findViewById(R.id.location_action_area);

    // Always keep the bottom track visible
    locationActionAreaBottom.setVisibility(View.VISIBLE);
    // Hide locate action
    locationActionArea.setVisibility(View.GONE);

    // A view seen before already has the listener, and adding it again would start a duplicate
    // polling chain on each attach.
    if (view == mListenedView) {
      return;
    }
    mListenedView = view;
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        Log.d("LoopUI.XClockLocCard", "View attached");
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessage(1);
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        Log.d("LoopUI.XClockLocCard", "View Detached");
        mHandler.removeMessages(1);
      }
    });
  }
}

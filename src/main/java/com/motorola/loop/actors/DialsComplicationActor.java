/*
 * Shows a system complication in the left, right or centre dial slot as text, icon and optional
 * progress ring. init turns the "location" argument into a dial event and subscribes to it. update
 * reads the ComplicationData from that event, fills the inherited display setters and stores a tap
 * target. handleTouch then uses the stored target, so a tap acts on the last data received.
 */
package com.motorola.loop.actors;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationText;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.DialUpdateEvent;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.utils.Resources;

public class DialsComplicationActor extends ProgressRingComplicationActor {
    private static final String TAG = DialsComplicationActor.class.getSimpleName();
    private Intent mPermissionIntent;
    private PendingIntent mIntent;

    public DialsComplicationActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new DialsComplicationActor();
    }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);
        // Any other value, or no "location" argument, leaves the type at NONE, so the actor
        // subscribes to nothing and never receives dial data.
        String Location = params.args.get("location");
        Event.Type evt = Event.Type.NONE;
        if ("left".equals(Location)) {
            evt = Event.Type.LEFT_DIAL;
        } else if ("right".equals(Location)) {
            evt = Event.Type.RIGHT_DIAL;
        } else if ("center".equals(Location)) {
            evt = Event.Type.CENTER_DIAL;
        }
        if (evt != Event.Type.NONE) {
            Log.i(TAG, "Dialsactor subscribing for evt=" + evt);
            watchFace.subscribe(evt, this);
        }
    }

    @Override
    public void update(Event event) {
        super.update(event);
        ComplicationData data;
        CharSequence mainText = null;
        CharSequence subText = null;
        // -1 marks "no progress", and the progress ring is set only if maxVal ends up different
        // from it. For example, short-text data leaves it at -1, so the ring is left as it was.
        float maxVal = -1, value = -1;
        switch (event.getType()) {
            case LEFT_DIAL:
            case RIGHT_DIAL:
            case CENTER_DIAL:
                data = ((DialUpdateEvent) event).getData();
                long now = System.currentTimeMillis();
                // Returning here also skips the intent reset below, so null or inactive data keeps
                // the previous tap target.
                if (data == null || !data.isActive(now)) return;
                Icon icon = data.getIcon();
                switch (data.getType()) {
                    case ComplicationData.TYPE_EMPTY:
                        // don't draw anything
                        setEmpty(true);
                        break;
                    case ComplicationData.TYPE_SHORT_TEXT:
                    case ComplicationData.TYPE_NO_PERMISSION:
                        ComplicationText  text = data.getShortText();
                        if (text != null) {
                            setShortText(text);
                            mainText = text.getText(mContext, now);
                        }
                        text = data.getShortTitle();
                        if (text != null) {
                            setTitleText(text);
                            subText = text.getText(mContext, now);
                        }
                        Log.d(TAG, "mainText=" + mainText + "subText=" + subText);
                        break;
                    case ComplicationData.TYPE_ICON:
                        setDisplayText(false);
                        break;
                    case ComplicationData.TYPE_RANGED_VALUE:
                        value = data.getValue();
                        maxVal = data.getMaxValue();
                        if (data.getShortText() != null) {
                            mainText = data.getShortText().getText(mContext, now);
                        }
                        Log.d(TAG, "ranged value shortText=" + mainText);
                        if (TextUtils.isEmpty(mainText)) {
                            // Without supplied short text the value is formatted by hand: 1234.6
                            // rounds to 1235 and gives "1,235", and 500.4 gives "500".
                            if (value >= 1000) {
                               int rounded = Math.round(value);
                               int distn = rounded / 1000;
                               int rest = rounded % 1000;
                               mainText = String.format("%d,%03d", distn,  rest);
                            } else if(value <= 0) {
                              mainText = null;
                              maxVal = -1;
                            } else {
                              mainText = Integer.toString(Math.round(value));
                            }
                        Log.d(TAG, "ranged value shortText value=" + mainText);
                        }
                        break;
                    }
                // When a title exists it becomes the main text, and the short text moves to the
                // label. Having both texts also drops the icon, so an icon is drawn only when
                // there is no title, or a title without short text.
                if (subText != null) {
                    setText(subText.toString());
                    if (mainText != null) {
                        setTextLabel(mainText.toString());
                        icon = null;
                    }
                } else if (mainText != null) {
                    setText(mainText.toString());
                }
                if (icon != null) {
                     Log.d(TAG, "icon =" + icon);
                     setCompIcon(icon);
                }
                if (maxVal != -1) {
                    setGoal(maxVal);
                    setProgress(value);
                }
                // Both targets are cleared first, so at most one of them is set. A tap action
                // supplied by the data wins; a permission request is built only for NO_PERMISSION
                // data that has no tap action.
                mIntent = null;
                mPermissionIntent = null;
                if (data.getTapAction() != null) {
                    mIntent = data.getTapAction();
                } else if (data.getType() == ComplicationData.TYPE_NO_PERMISSION){
                    ComponentName compName = new ComponentName(
                        mContext, Resources.getWatchFaceClassFromName(getWatchFace().
                        getDescription().watchface));
                    mPermissionIntent = ComplicationHelperActivity.
                        createPermissionRequestHelperIntent(mContext.getApplicationContext(), compName);
                }
        }
    }

    @Override
    public void handleTouch(TouchEvent event) {
        super.handleTouch(event);
        Log.d(TAG, "handleTouch mIntent=" + mIntent + " mPermissionIntent=" + mPermissionIntent);
        try {
          // The data's PendingIntent takes priority over the permission request. If neither was
          // stored, the tap does nothing beyond super.handleTouch.
          if (mIntent != null) {
              mIntent.send();
          } else if (mPermissionIntent != null){
              mContext.startActivity(mPermissionIntent);
          }
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "On complication tap action error " + e);
        }
    }
}

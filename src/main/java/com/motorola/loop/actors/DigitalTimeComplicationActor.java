/*
 * Shows the current time as a text complication and opens a stopwatch when tapped. init subscribes
 * to minute and hour events and fills the text at once. Each event passes its Calendar to
 * updateTime, which sets the time label. The value line shows the AM/PM marker only in 12-hour
 * mode.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.utils.DateUtils;

import java.util.Calendar;

public class DigitalTimeComplicationActor extends TextComplicationActor {
    private static final String TAG = DigitalTimeComplicationActor.class.getSimpleName();

    public DigitalTimeComplicationActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new DigitalTimeComplicationActor();
    }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);
        watchFace.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);
        watchFace.subscribe(Event.Type.TIME_CHANGE_HOUR, this);
        // Passing a null Calendar fills the label before the first time event arrives.
        updateTime(null);
    }

    private void updateTime(Calendar cal){
      String text = DateUtils.createTimeString(mContext, "k:mm", cal, null);
      setLabel(text);
      // In 24-hour mode there is no AM/PM text, so the value is cleared and the label centred.
      // Otherwise the "a" pattern gives the marker, which is shown next to an uncentred label.
      if (DateFormat.is24HourFormat(mContext)) {
        centerLabel(true);
        setValue("");
     } else {
        centerLabel(false);
        text = DateUtils.createTimeString(mContext, "a", cal, null);
        setValue(text);
     }
    }

    @Override
    public void update(Event event) {
        super.update(event);

        Calendar cal = null;
        switch (event.getType()) {
            case TIME_CHANGE_MINUTE:
            case TIME_CHANGE_HOUR:
                cal = ((TimeChangeEvent) event).getTime();
                updateTime(cal);
                break;
        }
    }

    @Override
    public void handleTouch(TouchEvent event) {
        super.handleTouch(event);

        Intent stopwatch = new Intent("com.google.android.wearable.action.STOPWATCH");
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that is
        // not an activity.
        stopwatch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(stopwatch);
    }

}

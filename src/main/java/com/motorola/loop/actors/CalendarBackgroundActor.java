/*
 * A background layer that switches between its two accent colours on each hour change, depending
 * on whether the current time falls in the AM or PM half that the "hours" arg names.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;

import java.util.Calendar;

public class CalendarBackgroundActor extends BackgroundActor {
    /**
     * Compared against Calendar.AM_PM: 0 means AM, and the "pm" arg sets it to 1.
     */
    private int mHours = 0;

    public CalendarBackgroundActor() {
        super();
        setName("CalendarBackgroundActor");
    }

    @Override
    public Actor createActor() {
        return new CalendarBackgroundActor();
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);
        watchFace.subscribe(Event.Type.TIME_CHANGE_HOUR, this);
        String value = actorParams.args.get("hours");
        if ("pm".equals(value)) {
            mHours = 1;
        }
    }

    @Override
    public void update(Event event) {
        // super.update is not called, so only hour events change this layer; the colour stays as
        // init left it until the first one arrives.
        Event.Type type = event.getType();

        switch (type) {
            case TIME_CHANGE_HOUR:
                Calendar time = ((TimeChangeEvent) event).getTime();
                int ampm = time.get(Calendar.AM_PM);

                // With "pm" at 3 PM, AM_PM is 1 and matches, so ACCENT_1 is used; at 3 AM it is
                // ACCENT_2.
                if (ampm == mHours) {
                    mColor.setMode(Color.Mode.ACCENT_1);
                } else {
                    mColor.setMode(Color.Mode.ACCENT_2);
                }

                mModels.get(0).setColor(mColor);
                break;
        }
    }

}

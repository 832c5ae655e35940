/*
 * Shows today's healthy-minute progress toward a goal as a progress-ring complication fed by
 * body-data events, and opens the body app's heart actions when touched.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.BodyComplicationData;
import com.motorola.loop.events.BodyUpdateEvent;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.utils.AppUtil;
import com.motorola.loop.utils.Resources;

public class HeartActivityComplicationActor extends ProgressRingComplicationActor {

    private static final String TAG = HeartActivityComplicationActor.class.getSimpleName();
    private String mMinuteAbbr;

    public HeartActivityComplicationActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new HeartActivityComplicationActor();
    }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchFace) {
        // The icon label and a default goal of 30 are set before super.init runs; each body update
        // replaces the goal with its own.
        setIconLabel("heart_icon");
        setGoal(30);
        super.init(params, context, watchFace);
        watchFace.subscribe(Event.Type.BODY_DATA, this);
        mMinuteAbbr = context.getString(Resources.minute_abbr);
    }

    public String getMinuteStr() {
        return mMinuteAbbr;
    }

    @Override
    public void update(Event event) {
        // The parent handles its own events first; only BODY_DATA is handled here.
        super.update(event);
        switch (event.getType()) {
            case BODY_DATA:
                BodyComplicationData data = ((BodyUpdateEvent) event).getData();
                if (data != null) {
                    int minutes_today = data.getHealthyMinutes();
    
                    int minutes_goal = data.getHealthyMinutesGoal();
                    String text;
                    // -1 means no value: the text shows -- and progress is 0 of 1, so the ring
                    // stays empty.
                    if (minutes_today == -1) {
                        text = "--";
                        minutes_today = 0;
                        minutes_goal = 1;
                        setDone(false);
                    } else {
                        // The text shows minutes left: a goal of 30 with 12 done gives 18 plus the
                        // abbreviation. Once the goal is met, remaining is zero or negative and
                        // the ring is marked done.
                        int remaining = minutes_goal - minutes_today;
                        if (remaining <= 0) {
                            setDone(true);
                        } else {
                            setDone(false);
                        }
                        text = remaining + mMinuteAbbr;
                    }
                    setText(text);
                    setGoal(minutes_goal);
                    setProgress(minutes_today);
                }
                break;
    
            default:
                break;
        }
    }

    @Override
    public void handleTouch(TouchEvent event) {
        super.handleTouch(event);
        // The launch follows the parent's touch handling.
        AppUtil.launchBody(mContext, "com.motorola.omni.HEART_ACTIONS");
    }
}

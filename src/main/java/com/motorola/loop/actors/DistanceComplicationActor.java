/*
 * Shows the day's walked distance in miles with a progress ring toward the distance goal. init
 * sets the icon and a default goal, then subscribes to body data events. Each event replaces the
 * text, goal and progress. A tap opens the steps screen through AppUtil.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.BodyComplicationData;
import com.motorola.loop.events.BodyUpdateEvent;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.utils.AppUtil;

public class DistanceComplicationActor extends ProgressRingComplicationActor {
    private static final String TAG = DistanceComplicationActor.class.getSimpleName();
    // metres per mile
    private static final float KM_Miles_CONVERSION = 1609.34f;
    // default value for goal till actual goal is obtained
    private static final float DEFAULT_GOAL = 7620.0f;

    public DistanceComplicationActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new DistanceComplicationActor();
    }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchFace) {
        // The icon and default goal are set before super.init, so the ring has a goal before any
        // body data arrives.
        setIconLabel("distance_icon");
        setGoal(DEFAULT_GOAL);
        super.init(params, context, watchFace);
        watchFace.subscribe(Event.Type.BODY_DATA, this);
    }

    @Override
    public void update(Event event) {
        super.update(event);
        BodyComplicationData data;
        switch (event.getType()) {
            case BODY_DATA:
                data = ((BodyUpdateEvent)event).getData();
                if (null != data) {
                    int actualDistance = data.getDistance();
                    int actualGoal = data.getDistanceGoal();
                    String text = null;
                    // A distance of -1 means no reading. It shows "--" with progress 0 of goal 1,
                    // so the ring is empty and never divides by a zero goal.
                    if (actualDistance == -1) {
                        actualDistance = 0;
                        actualGoal = 1;
                        text = "--";
                    } else {
                      // The distance is converted to miles only for the text. Example: 3218 /
                      // 1609.34 ≈ 1.9996 gives "2.00 ". The ring uses the raw distance against the
                      // raw goal.
                      float finalDist = actualDistance / KM_Miles_CONVERSION;
                      text = String.format("%4.2f ", finalDist);
                    }
                    setText(text);
                    setGoal(actualGoal);
                    setProgress(actualDistance);
                }
                break;
        }
    }

    @Override
    public void handleTouch(TouchEvent event) {
        super.handleTouch(event);
        AppUtil.launchBody(mContext, ".StepsActivity");
    }
}

/*
 * Shows the step count as comma-grouped text on the progress ring set up by its parent class. It
 * updates on BODY_DATA events and opens the steps activity on touch.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.BodyComplicationData;
import com.motorola.loop.events.BodyUpdateEvent;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.utils.AppUtil;

public class StepsComplicationActor extends ProgressRingComplicationActor {
    private static final String TAG = StepsComplicationActor.class.getSimpleName();

    public StepsComplicationActor() {
        super();
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new StepsComplicationActor();
    }

    @Override
    public void init(Actor.ActorParams actorParams, Context context, WatchFace watchFace) {
        // The icon label and a default goal of 10000 are set before super.init, so they are in
        // place when the parent initializes; each event's goal later replaces the default.
        setIconLabel("steps_icon");
        setGoal(10000.0f);
        super.init(actorParams, context, watchFace);
        watchFace.subscribe(Event.Type.BODY_DATA, this);
    }

    @Override
    public void update(Event event) {
        super.update(event);
        switch (event.getType()) {
            case BODY_DATA:
                BodyUpdateEvent bodyUpdateEvent = (BodyUpdateEvent) event;
                BodyComplicationData data = bodyUpdateEvent.getData();
                if (data != null) {
                    int steps = data.getSteps();
                    int stepsGoal = data.getStepsGoal();
                    String stepString;
                    // 12345 prints "12,345". -1 means no reading and shows "--" with 0 of 1, an
                    // empty ring.
                    if (steps >= 1000) {
                        stepString = String.format("%d,%03d", (steps / 1000), (steps % 1000));
                    } else if (steps == -1) {
                        stepString = "--";
                        steps = 0;
                        stepsGoal = 1;
                    } else {
                        stepString = Integer.toString(steps);
                    }
                    setText(stepString);
                    // The goal is updated before the raw count is passed, so progress is measured
                    // against the event's goal.
                    setGoal(stepsGoal);
                    setProgress(steps);
                }
                break;
        }
    }

    @Override
    public void handleTouch(TouchEvent touch) {
        super.handleTouch(touch);
        AppUtil.launchBody(mContext, ".StepsActivity");
    }
}

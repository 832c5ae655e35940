/*
 * A progress-ring complication for calories. Each body-data event sets the ring text, goal and
 * progress from the event's values, starting from a default goal of 500. A touch opens the
 * calories screen of the body app.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.BodyComplicationData;
import com.motorola.loop.events.BodyUpdateEvent;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.utils.AppUtil;

public class CaloriesComplicationActor extends ProgressRingComplicationActor {
    private static final String TAG = CaloriesComplicationActor.class.getSimpleName();

    public CaloriesComplicationActor() {
        super();
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new CaloriesComplicationActor();
    }

    @Override
    public void init(Actor.ActorParams actorParams, Context context, WatchFace watchFace) {
        setIconLabel("calories_icon");
        setGoal(500);

        super.init(actorParams, context, watchFace);
        // Subscribed after super.init, so the base class is set up before body events arrive.
        watchFace.subscribe(Event.Type.BODY_DATA, this);
    }

    @Override
    public void update(Event event) {
        super.update(event);

        switch (event.getType()) {
            case BODY_DATA:

                BodyUpdateEvent bodyUpdateEvent = (BodyUpdateEvent) event;
                BodyComplicationData data = bodyUpdateEvent.getData();
                // A null payload changes nothing and the last values stay on screen.
                if (data != null) {
                    int calories = data.getCalories();
                    int caloriesGoal = data.getCaloriesGoal();

                    String txt;
                    // -1 means no reading: the text shows "--", and progress 0 of goal 1 leaves
                    // the ring empty.
                    if (calories == -1) {
                        txt = "--";
                        calories = 0;
                        caloriesGoal = 1;
                    } else {
                        txt = Integer.toString(calories);
                    }

                    setText(txt);
                    // The goal is set before the progress so the progress is measured against the
                    // new goal.
                    setGoal(caloriesGoal);
                    setProgress(calories);
                }
                break;
        }
    }

    @Override
    public void handleTouch(TouchEvent event) {
        super.handleTouch(event);

        AppUtil.launchBody(mContext, ".CaloriesActivity");
    }
}

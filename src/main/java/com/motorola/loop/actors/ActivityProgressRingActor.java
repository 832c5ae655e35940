/*
 * Drives a progress ring model from body data for the watch face's left complication. init reads
 * the complication and subscribes to BODY_DATA only for calories, heart activity or steps; for any
 * other complication it disables the actor. update turns the matching value and goal into a
 * fraction of the goal and sets it on the ring, which is the actor's first model.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.Constants;
import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.BodyComplicationData;
import com.motorola.loop.events.BodyUpdateEvent;
import com.motorola.loop.events.Event;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.ProgressRingModel;
import com.motorola.loop.utils.Log;

public class ActivityProgressRingActor extends ModelActor {
    private static final String TAG = ActivityProgressRingActor.class.getSimpleName();

    Constants.Complication mComp;

    public ActivityProgressRingActor() {
        super();
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new ActivityProgressRingActor();
    }

    @Override
    public Model initModel(Actor.ActorParams.ModelParams params, Context context, float alpha) {
        ProgressRingModel m = new ProgressRingModel(this);
        m.setSize(60, 1.0f, 361.0f, 130.0f, 180.0f);
        m.init(params, context);
        if (!m.hasColor()) {
            m.setColor(mColor);
        }
        return m;
    }

    @Override
    public void init(Actor.ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);

        // The description must already be on the watch face; WatchFace.init stores it before
        // creating actors.
        mComp = watchFace.getDescription().leftComplication;

        switch (mComp) {
            case CALORIES:
                watchFace.subscribe(Event.Type.BODY_DATA, this);
                break;
            case HEART_ACTIVITY:
                watchFace.subscribe(Event.Type.BODY_DATA, this);
                break;
            case STEPS:
                watchFace.subscribe(Event.Type.BODY_DATA, this);
            break;
            default:
                mEnabled = false;
        }
    }

    @Override
    public void update(Event event) {
        int currentProgress = 0;
        float maxProgress = 1;
        if (event.getType() == Event.Type.BODY_DATA) {
            BodyUpdateEvent bue = (BodyUpdateEvent)event;
            BodyComplicationData d = bue.getData();
            if (d != null) {
                switch (mComp) {
                    case CALORIES:
                        currentProgress = d.getCalories();
                        maxProgress = d.getCaloriesGoal();
                        break;
                    case HEART_ACTIVITY:
                        currentProgress = d.getHealthyMinutes();
                        maxProgress = d.getHealthyMinutesGoal();
                        break;
                    case STEPS:
                        currentProgress = d.getSteps();
                        maxProgress = d.getStepsGoal();
                        break;
                    default:
                        break;
                }
            }
        }

        ProgressRingModel mod = (ProgressRingModel)mModels.get(0);
        if (mod != null) {
            // A zero or negative goal would divide by zero or flip the sign, so it is logged and
            // the ring shows 0.
            if (maxProgress <= 0) {
                Log.w(TAG, "goal is " + maxProgress);
                currentProgress = 0;
                maxProgress = 1;
            }
            // An int over a float gives a float fraction, e.g. 4000 steps of an 8000 goal gives
            // 0.5; progress past the goal gives more than 1.
            mod.setProgress(currentProgress / maxProgress);
        } else {
            Log.e(TAG, "model == null");
        }
    }
}

package com.motorola.loop.actors.phone;

import android.content.Context;

import com.motorola.loop.Constants;
import com.motorola.loop.WatchFace;
import com.motorola.loop.actors.ActivityProgressRingActor;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.ModelActor;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.ProgressRingModel;

/**
 * Activity progress ring actor.
 *
 * An arc used to display the given progress of an activity
 */
public class PhoneActivityProgressRingActor extends ModelActor {
    /**
     * Constructs a new PhoneActivityProgressRingActor.
     */
    public PhoneActivityProgressRingActor() {
        // The name is the simple name of ActivityProgressRingActor, not of this class, so this
        // phone actor carries the same name as the generic ring actor.
        setName(ActivityProgressRingActor.class.getSimpleName());
    }

    /**
     * Specialize the generic actor giving it specific functionality.
     *
     * @see Actor#createActor()
     */
    @Override
    public Actor createActor() {
        return new PhoneActivityProgressRingActor();
    }

    /**
     * Returns the progress ring model
     *
     * @param mp The model parameters
     * @return The generic model reference
     */
    @Override
    public Model initModel(Actor.ActorParams.ModelParams mp, Context c, float interpolation) {
        ProgressRingModel m = new ProgressRingModel(this);
        m.setSize(60,1, 361, 130f, 180f);
        m.init(mp, c);
        // A color from the model parameters wins; mColor is only a fallback when init left the
        // model without one.
        if (!m.hasColor()) {
            m.setColor(mColor);
        }
        // Progress is a fixed 0.7 rather than read from any activity data.
        m.setProgress(0.7f);
        return m;
    }

    @Override
    public void init(ActorParams ap, Context context, WatchFace watchface) {
        super.init(ap, context, watchface);
        // super.init runs first, then the ring is disabled when no left complication is chosen.
        if (watchface.getDescription().leftComplication == Constants.Complication.NONE) {
            mEnabled = false;
        }
    }
}

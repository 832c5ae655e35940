package com.motorola.loop.actors.phone;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.StepsComplicationActor;
import com.motorola.loop.events.Event;

/**
 * Steps complication actor.
 *
 * Used to display Steps data
 */
public class PhoneStepsComplicationActor extends StepsComplicationActor {
    /**
     * Constructs a new PhoneStepsComplicationActor.
     */
    public PhoneStepsComplicationActor() {
        super();
        // Named after StepsComplicationActor, not this class, so it carries the generic actor's
        // name.
        setName(StepsComplicationActor.class.getSimpleName());
    }

    /**
     * Specialize the generic actor giving it specific functionality.
     *
     * @see Actor#createActor()
     */
    @Override
    public Actor createActor() {
        return new PhoneStepsComplicationActor();
    }

    @Override
    public void init(ActorParams ap,
                     Context context,
                     WatchFace watchface) {
        super.init(ap, context, watchface);
        // Comes after super.init so body data made available later cannot overwrite the fixed
        // values.
        watchface.unsubscribe(Event.Type.BODY_DATA, this);
        // Fixed samples; the text matches PhoneActivityProgressTextActor's STEPS value, progress
        // is set separately.
        setProgress(7000);
        setText("4,282");
    }
}

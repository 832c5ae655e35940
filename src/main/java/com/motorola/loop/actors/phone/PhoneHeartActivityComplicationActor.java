package com.motorola.loop.actors.phone;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.HeartActivityComplicationActor;
import com.motorola.loop.events.Event;

/**
 * Heart Activity complication actor.
 *
 * Used to display Heart Activity data
 */
public class PhoneHeartActivityComplicationActor extends HeartActivityComplicationActor {
    /**
     * Constructs a new PhoneHeartActivityComplicationActor.
     */
    public PhoneHeartActivityComplicationActor() {
        super();
        // Named after HeartActivityComplicationActor, not this class, so it carries the generic
        // actor's name.
        setName(HeartActivityComplicationActor.class.getSimpleName());
    }

    /**
     * Create a new Actor of this instance.
     *
     * The newly created Actor of the same type of this used for
     * creating multiple instances of the same Actor.
     *
     * @return {@link Actor}
     */
    @Override
    public Actor createActor() {
        return new PhoneHeartActivityComplicationActor();
    }

    @Override
    public void init(ActorParams ap,
                     Context context,
                     WatchFace watchface) {
        super.init(ap, context, watchface);
        // Comes after super.init so body data made available later cannot overwrite the fixed
        // values.
        watchface.unsubscribe(Event.Type.BODY_DATA, this);
        // Fixed sample of 9 minutes, the same value PhoneActivityProgressTextActor shows for
        // HEART_ACTIVITY.
        setProgress(9);
        setText(Integer.toString(9) + getMinuteStr());
    }
}

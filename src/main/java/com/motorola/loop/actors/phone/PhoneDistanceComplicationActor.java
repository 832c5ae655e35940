package com.motorola.loop.actors.phone;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.DistanceComplicationActor;
import com.motorola.loop.events.Event;

/**
 * Distance complication actor.
 *
 * Used to display Distance data
 */
public class PhoneDistanceComplicationActor extends DistanceComplicationActor {
    /**
     * Constructs a new PhoneDistanceComplicationActor.
     */
    public PhoneDistanceComplicationActor() {
        super();
        // Named after DistanceComplicationActor, not this class, so it carries the generic actor's
        // name.
        setName(DistanceComplicationActor.class.getSimpleName());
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
        return new PhoneDistanceComplicationActor();
    }

    @Override
    public void init(ActorParams ap,
                     Context context,
                     WatchFace watchface) {
        super.init(ap, context, watchface);
        // Comes after super.init so body data made available later cannot overwrite the fixed
        // values.
        watchface.unsubscribe(Event.Type.BODY_DATA, this);
        // Fixed sample values; the text "1.30" and the progress 5334 are set independently.
        setText("1.30");
        setProgress(5334);
    }
}

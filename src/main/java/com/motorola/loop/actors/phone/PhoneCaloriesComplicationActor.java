package com.motorola.loop.actors.phone;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.CaloriesComplicationActor;
import com.motorola.loop.events.Event;

/**
 * Calories complication actor.
 *
 * Used to display Calories data
 */
public class PhoneCaloriesComplicationActor extends CaloriesComplicationActor {
    /**
     * Constructs a new PhoneCaloriesComplicationActor.
     */
    public PhoneCaloriesComplicationActor() {
        super();
        // Named after CaloriesComplicationActor, not this class, so it carries the generic actor's
        // name.
        setName(CaloriesComplicationActor.class.getSimpleName());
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
        return new PhoneCaloriesComplicationActor();
    }

    @Override
    public void init(ActorParams ap,
                     Context context,
                     WatchFace watchface) {
        super.init(ap, context, watchface);
        // Comes after super.init so body data made available later cannot overwrite the fixed
        // values.
        watchface.unsubscribe(Event.Type.BODY_DATA, this);
        // Fixed sample values; text and progress are set independently, 892 shown while progress
        // is 350.
        setText(Integer.toString(892));
        setProgress(350);
    }
}

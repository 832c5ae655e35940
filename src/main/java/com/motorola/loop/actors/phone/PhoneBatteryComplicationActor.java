package com.motorola.loop.actors.phone;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.BatteryComplicationActor;
import com.motorola.loop.events.Event;

/**
 * Battery complication actor.
 *
 * Used to display battery data
 */
public class PhoneBatteryComplicationActor extends BatteryComplicationActor {
    /**
     * Constructs a new PhoneBatteryComplicationActor.
     */
    public PhoneBatteryComplicationActor() {
        super();
        // Named after BatteryComplicationActor, not this class, so it carries the generic actor's
        // name.
        setName(BatteryComplicationActor.class.getSimpleName());
    }

    /**
     * Create a new Actor of this instance.
     *
     * The newly created Actor of the same type of this used for
     * creating multiple instances of the same Actor.
     *
     * @return {@link com.motorola.loop.actors.Actor}
     */
    @Override
    public Actor createActor() {
        return new PhoneBatteryComplicationActor();
    }

    @Override
    public void init(ActorParams ap,
                     Context context,
                     WatchFace watchface) {
        super.init(ap, context, watchface);
        // Comes after super.init so any minute-tick subscription made there is removed and the
        // fixed value stays.
        watchface.unsubscribe(Event.Type.TIME_CHANGE_MINUTE, this);
        // Fixed sample: text "100" plus the percent sign, with progress also 100.
        setText(Integer.toString(100) + getPercentSign());
        setProgress(100);
    }
}

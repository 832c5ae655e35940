package com.motorola.loop.actors.phone;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.actors.Actor;
import com.motorola.loop.actors.WeatherActor;
import com.motorola.loop.events.Event;

/**
 * Phone weather actor.
 *
 * Used to display weather information on the Phone watchface
 */
public class PhoneWeatherActor extends WeatherActor {
    /**
     * Constructs a new PhoneWeatherActor.
     */
    public PhoneWeatherActor() {
        super();
        // Named after WeatherActor, not this class, so it carries the generic actor's name.
        setName(WeatherActor.class.getSimpleName());
    }

    /**
     * Specialize the generic actor giving it specific functionality.
     *
     * @see Actor#createActor()
     */
    @Override
    public Actor createActor() {
        return new PhoneWeatherActor();
    }

    /**
     * Load initial weather data for this Actor
     *
     * @param  ap Store all user defined parameters for the actor
     * @param  context Android context
     * @param  watchface Watchface in which this will be loaded in
     */
    @Override
    public void init(ActorParams ap, Context context, WatchFace watchface) {
        super.init(ap, context, watchface);
        // Comes after super.init so weather updates made available later cannot replace the fixed
        // temperature.
        watchface.unsubscribe(Event.Type.WEATHER, this);
        // mTempScale must be non-null here. Only an exact "Celsius" gives 22°; anything else shows
        // 72°, roughly the same temperature in Fahrenheit (22 × 9/5 + 32 = 71.6).
        if(mTempScale.equals("Celsius")) {
            setText("22°");
        } else {
            setText("72°");
        }
    }
}

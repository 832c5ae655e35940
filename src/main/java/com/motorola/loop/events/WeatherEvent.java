/*
 * Wraps weather complication data for WEATHER subscribers. Null or other input leaves
 * getWeatherData() returning null, so receivers check for it.
 */
package com.motorola.loop.events;

import android.os.Parcelable;

import com.motorola.loop.data.complications.WeatherComplicationData;

public class WeatherEvent extends Event {

    private WeatherComplicationData mData;

    public WeatherEvent(Parcelable weatherData) {
        super(Type.WEATHER);

        if (weatherData != null) {
            if (weatherData instanceof WeatherComplicationData) {
                mData = (WeatherComplicationData) weatherData;
            }
        }
    }

    public WeatherComplicationData getWeatherData() {
        return mData;
    }
}

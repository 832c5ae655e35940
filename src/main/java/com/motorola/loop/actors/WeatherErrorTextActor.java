/*
 * Shows a status line for weather data: a loading message at start, a network or location error
 * while no successful data has been seen, and nothing once weather arrives. mHaveWeather records
 * whether a success has come since the last status 1, so later errors clear the line instead of
 * covering weather that is already shown. Like the city actor, it disables itself and does not
 * subscribe when weather is not selected in the watch face description.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.os.Bundle;

import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.data.complications.WeatherComplicationData;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.WeatherEvent;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.Resources;

public class WeatherErrorTextActor extends TextActor {
    private static final String TAG = WeatherErrorTextActor.class.getSimpleName();

    private Context mContext;
    private String mLoadingString;
    private String mLocationError;
    private String mNetworkError;

    /**
     * True after a success status and cleared by status 1; error messages are shown only while it
     * is false.
     */
    private boolean mHaveWeather;

    public WeatherErrorTextActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new WeatherErrorTextActor();
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);

        if (ComplicationActor.weatherSelected(watchFace.getDescription())) {
            mContext = context;
            watchFace.subscribe(Event.Type.WEATHER, this);

            mLoadingString = context.getString(Resources.weather_loading);
            mNetworkError = context.getString(Resources.weather_network);
            mLocationError = context.getString(Resources.weather_location);

            // The first model must be a TextModel; it starts with the loading message.
            TextModel model = (TextModel) mModels.get(0);
            model.setText(mLoadingString);
            model.loadTextures(mContext);
            mHaveWeather = false;
        } else {
            mEnabled = false;
        }
    }

    @Override
    public void modeChange(String newMode, Bundle args) {
        super.modeChange(newMode, args);
        // Entering weather mode before any success shows the loading message again, replacing any
        // error text.
        if("weather".equals(newMode) && !mHaveWeather) {
            TextModel model = (TextModel) mModels.get(0);
            model.setText(mLoadingString);
            model.loadTextures(mContext);
        }
    }

    @Override
    public void update(Event event) {
        super.update(event);
        switch (event.getType()) {
            case WEATHER:
                // Any status not matched below, or an error after weather has arrived, writes this
                // empty string and so clears the line.
                String txt = "";
                WeatherComplicationData data = ((WeatherEvent) event).getWeatherData();
                if (data != null) {
                    int status = data.getStatus();

                    if (status == 3) {
                        // location error
                        if(!mHaveWeather) {
                            txt = mLocationError;
                        }
                    } else if (status == 2) {
                        // network error
                        if (!mHaveWeather) {
                            txt = mNetworkError;
                        }
                    } else if (status == 1) {
                        txt = mLoadingString;
                        mHaveWeather = false;
                        // Status 1 also asks the watch face for fresh weather data.
                        getWatchFace().requestDataUpdate(Event.Type.WEATHER);
                    } else if (status == ComplicationData.STATUS_SUCCESS) {
                        mHaveWeather = true;
                        txt = "";
                    }

                    // The text is rewritten and its textures reloaded on every event that carries
                    // data, even when the text is unchanged.
                    TextModel model = (TextModel) mModels.get(0);
                    model.setText(txt);
                    model.loadTextures(mContext);
                }
                break;
            default:
                break;
        }
    }
}

/*
 * Shows the city name from weather data in the actor's first text model. When
 * ComplicationActor.weatherSelected is false for the watch face description, init disables the
 * actor and does not subscribe, so no weather events reach it. Otherwise, each WEATHER event with
 * success status and a location writes the city name, and status 1 blanks the text.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.data.complications.WeatherComplicationData;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.WeatherEvent;
import com.motorola.loop.models.TextModel;

/**
 * An actor that can be created to show what city the weather is for
 * Example json usage:
 * {
 *     "actors" :
 *     [
 *          {
 *              "name" : "com.motorola.loop.actors.WeatherCityActor",
 *              "models" :
 *              [
 *                   {
 *                      "name" : "txt",
 *                      "inst" : "1",
 *                      "type" : "text",
 *                      "params" :
 *                      {
 *                         "text" : "default",
 *                         "style" : "plain",
 *                         "scale" : "2",
 *                         "weight" : "5",
 *                         "radius" : "169",
 *                         "cap" : "square",
 *                         "theta" : "129",
 *                         "range" : "30",
 *                         "angle" : "45",
 *                      }
 *                   },
 *              ],
 *          },
 *     ],
 * }
 */
public class WeatherCityActor extends TextActor {
    private static final String TAG = WeatherCityActor.class.getSimpleName();

    /**
     * Set only when weather is selected, together with the subscription that makes update run, so
     * it is in place before any WEATHER event is handled.
     */
    private Context mContext;

    public WeatherCityActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new WeatherCityActor();
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);

        if (ComplicationActor.weatherSelected(watchFace.getDescription())) {
            mContext = context;
            watchFace.subscribe(Event.Type.WEATHER, this);
        } else {
            // Disabled actors keep whatever their text models were initialised with.
            mEnabled = false;
        }
    }

    @Override
    public void update(Event event) {
        super.update(event);

        switch(event.getType()) {
            case WEATHER:
                WeatherComplicationData data = ((WeatherEvent) event).getWeatherData();
                if (data != null) {
                    int status = data.getStatus();
                    if (status == ComplicationData.STATUS_SUCCESS) {
                        WeatherComplicationData.Location location = data.getLocation();
                        // A success without a location keeps the previous name.
                        if (location != null) {
                            // The first model must be a TextModel; any further models are not
                            // updated.
                            TextModel model = (TextModel) mModels.get(0);
                            String val = location.cityName;
                            model.setText(val);
                            model.loadTextures(mContext);
                        }
                    } else if (status == 1) {
                        TextModel model = (TextModel) mModels.get(0);
                        // A null text blanks the city name.
                        model.setText(null);
                        model.loadTextures(mContext);
                    }
                }
                break;
            default:
                break;
        }
    }
}

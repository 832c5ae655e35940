/*
 * Shows one day's weather forecast on the watch face as a day name, high and low temperature texts
 * and an icon bitmap, all filled from WEATHER events. init subscribes to those events only when
 * the watch face description has weather selected; otherwise it disables the actor. The optional
 * "day" arg picks which forecast entry to show. The temperature scale starts from the default
 * locale and can be replaced by a "weather" mode change. update reads the chosen forecast,
 * converts the temperatures when needed, writes each model and reloads its textures.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.data.complications.WeatherComplicationData;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.WeatherEvent;
import com.motorola.loop.models.BitmapModel;
import com.motorola.loop.models.Model;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.Resources;

import java.util.List;
import java.util.Locale;

public class WeatherForcastActor extends ModelActor {
    private static final String TAG = WeatherForcastActor.class.getSimpleName();

    private Context mContext;
    /**
     * Index into the forecast list. It is 0, the first entry, unless the "day" arg sets it. An
     * index past the end of the list makes update skip every change.
     */
    private int mDay;
    /**
     * Only the exact value "Celsius" triggers conversion. Any other value, including one taken
     * from a mode bundle, shows the incoming numbers unconverted.
     */
    private String mTempScale;

    public WeatherForcastActor() {
        mDay = 0;
        mTempScale = "Celsius"; // Default is Celsius

        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new WeatherForcastActor();
    }

    @Override
    public Model initModel(ActorParams.ModelParams modelParams, Context context, float alpha) {
        // The model with id "icon" becomes a bitmap, and every other id becomes a text model.
        if ("icon".equals(modelParams.id)) {
            BitmapModel model = new BitmapModel(this);
            model.init(modelParams, context);
            return model;
        } else {
            TextModel model = new TextModel(this);
            // Overwrites the shader path in the params before init, so every text model uses the
            // accent shader whatever its configuration names.
            modelParams.fragmentShaderFile = "shaders/fp_accent.txt";
            model.init(modelParams, context);
            if (!model.hasColor()) {
                model.setColor(mColor);
            }
            // When blending, "text_low" is fixed at half opacity while other text takes the
            // caller's alpha. Without blending, alpha is left as the model set it.
            if (mBlend) {
                if ("text_low".equals(modelParams.id)) {
                    model.setAlpha(0.5f);
                } else {
                    model.setAlpha(alpha);
                }
            }
            return model;
        }
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);
        // mContext is set only on this branch. update needs it, and update only receives WEATHER
        // events when this branch has subscribed.
        if (ComplicationActor.weatherSelected(watchFace.getDescription())) {
            mContext = context;
            watchFace.subscribe(Event.Type.WEATHER, this);
            String day = actorParams.args.get("day");
            if (day != null && !day.isEmpty()) {
                // Integer.parseInt throws NumberFormatException for a non-numeric arg.
                mDay = Integer.parseInt(day);
            }
        } else {
            mEnabled = false;
        }

        // Runs even when the actor is disabled. Only exactly Locale.US switches to Fahrenheit, so
        // for example en_GB keeps Celsius.
        Locale currentLocale = Locale.getDefault();
        if (currentLocale.equals(Locale.US)) { // Fahrenheit
            mTempScale = "Fahrenheit";
        }
    }

    @Override
    public void modeChange(String mode, Bundle bundle) {
        super.modeChange(mode, bundle);
        if ("weather".equals(mode)) {
            // A missing "weather" string keeps the previous scale.
            String temp = bundle.getString("weather");
            if (temp != null) {
                mTempScale = temp;
            }
        }
    }

    @Override
    public void update(Event event) {
        super.update(event);
        Bitmap icon;
        switch (event.getType()) {
            case WEATHER: {
                WeatherComplicationData weatherData = ((WeatherEvent) event).getWeatherData();
                if (weatherData == null) {
                    break;
                } else {
                    int error = weatherData.getStatus();
                    if (error == ComplicationData.STATUS_SUCCESS) {
                        List<WeatherComplicationData.DayForecast> forcasts = weatherData.getDayForecasts();
                        // With 3 forecasts, mDay 3 fails this check, so every model keeps its
                        // earlier content.
                        if (forcasts != null && mDay < forcasts.size()) {
                            WeatherComplicationData.DayForecast forcast = forcasts.get(mDay);
                            Integer hiTemp = forcast.highTemp;
                            Integer loTemp = forcast.lowTemp;
                            Integer iconId = forcast.dayIcon;
                            String day = forcast.dayName;
                            int val;
                            String temp;
                            if (day != null) {
                                TextModel model = (TextModel) getModel("text_day");
                                model.setText(day);
                                model.loadTextures(mContext);
                            }
                            if (hiTemp != null) {
                                if ("Celsius".equals(mTempScale)) {
                                    // The incoming value is treated as Fahrenheit and converted
                                    // with integer arithmetic that truncates toward zero: 75 gives
                                    // 43*5/9 = 23, and 30 gives -10/9 = -1.
                                    val = (hiTemp - 32) * 5 / 9;
                                    // The degree sign is appended to the number, giving for
                                    // example "23°".
                                    temp = Integer.toString(val) + (char) 0x00B0;
                                } else {
                                    temp = Integer.toString(hiTemp) + (char) 0x00B0;
                                }
                                TextModel model = (TextModel) getModel("text_high");
                                model.setText(temp);
                                model.loadTextures(mContext);
                            }
                            if (loTemp != null) {
                                if ("Celsius".equals(mTempScale)) {
                                    val = (loTemp - 32) * 5 / 9;
                                    temp = Integer.toString(val) + (char) 0x00B0;
                                } else {
                                    temp = Integer.toString(loTemp) + (char) 0x00B0;
                                }
                                TextModel model = (TextModel) getModel("text_low");
                                model.setText(temp);
                                model.loadTextures(mContext);
                            }
                            // The forecast icon id indexes the icon resource array directly. A
                            // null id sets a null bitmap, which clears the icon.
                            icon = iconId != null ?
                                    BitmapFactory.decodeResource(mContext.getResources(),
                                            Resources.WEATHER_ICON_ARRAY[iconId]) : null;
                            BitmapModel model = (BitmapModel) getModel("icon");
                            model.setBitmap(icon);
                            model.loadTextures(mContext);
                        }
                    } else if (error == 1) {
                        TextModel model = (TextModel) getModel("text_day");
                        model.setText(null);
                        model.loadTextures(mContext);

                        model = (TextModel) getModel("text_high");
                        model.setText(null);
                        model.loadTextures(mContext);

                        model = (TextModel) getModel("text_low");
                        model.setText(null);
                        model.loadTextures(mContext);

                        BitmapModel bModel = (BitmapModel) getModel("icon");
                        bModel.setBitmap(null);
                        bModel.loadTextures(mContext);
                    }
                }
            }
            break;
        }
    }
}

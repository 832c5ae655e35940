/*
 * Shows when the weather was last updated, as a localized "updated" prefix followed by the time of
 * the current condition's timestamp. The actor subscribes to WEATHER events only when weather is
 * selected on the face, and disables itself otherwise. A "weather" mode change swaps the text to
 * the refreshing string, but only if weather has already been shown. mHasWeather and mLastUpdate
 * carry state between events, so a later status other than success or 1 restores the last update
 * time in place of the refreshing text.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.motorola.loop.WatchFace;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.data.complications.WeatherComplicationData;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.WeatherEvent;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.DateUtils;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;

import java.util.Calendar;
import java.util.Date;

public class WeatherRefreshTimeActor extends TextActor {
    private static final String TAG = WeatherRefreshTimeActor.class.getSimpleName();

    private String mUpdatedString;
    private String mRefreshingString;
    /**
     * Set true by a successful update that has a condition, and false by status 1. It gates both
     * the refreshing text and the restore of the last time.
     */
    private boolean mHasWeather;
    /**
     * Millisecond timestamp of the last condition shown, reused when restoring the text.
     */
    private long mLastUpdate;
    private Context mContext;

    public WeatherRefreshTimeActor() {
        setName(TAG);
    }

    public Actor createActor() {
        return new WeatherRefreshTimeActor();
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);

        if (ComplicationActor.weatherSelected(watchFace.getDescription())) {
            mContext = context;
            watchFace.subscribe(Event.Type.WEATHER, this);
            mUpdatedString = context.getString(Resources.weather_updated);
            // A prefix longer than 10 characters is followed by a line break before the time, a
            // shorter one by a space. For example, a 7-character prefix yields one line such as
            // "Updated 9:05".
            if (mUpdatedString.length() > 10) {    // assume non-western language
                mUpdatedString += '\n';
            } else {
                mUpdatedString += ' ';
            }
            mRefreshingString = context.getString(Resources.weather_refreshing);
            mHasWeather = false;
        } else {
            mEnabled = false;
        }
    }

    @Override
    public void modeChange(String mode, Bundle bundle) {
        super.modeChange(mode, bundle);
        if ("weather".equals(mode)) {
            if (mHasWeather) {
                TextModel model = (TextModel)mModels.get(0);
                model.setText(mRefreshingString);
                model.loadTextures(mContext);
            }
        }
    }

    @Override
    public void update(Event event) {
        super.update(event);

        switch (event.getType()) {
        case WEATHER: {
            WeatherComplicationData weatherData = ((WeatherEvent)event).getWeatherData();
            if (weatherData != null) {
                int error = weatherData.getStatus();
                Log.i(TAG, "weather update status " + error);
                if (error == ComplicationData.STATUS_SUCCESS) {
                    WeatherComplicationData.WeatherCondition condition = weatherData.getCurrentWeatherCondition();
                    if (condition != null) {
                        TextModel model = (TextModel)mModels.get(0);
                        Calendar date = Calendar.getInstance();
                        date.setTime(new Date(condition.timeStamp));
                        // The device's 24-hour setting picks the pattern; otherwise the "a" marker
                        // is added after the time.
                        String dateFormat = DateFormat.is24HourFormat(mContext) ?
                                "k:mm" : "k:mm a";
                        String timeText = DateUtils.createDateString(mContext,
                                dateFormat, date, null);
                        model.setText(mUpdatedString + timeText);
                        model.loadTextures(mContext);
                        mHasWeather = true;
                        mLastUpdate = condition.timeStamp;
                    }
                    // Returns even when the condition is null, so a success without a condition
                    // leaves the current text, possibly the refreshing string, in place.
                    return;
                } else if (error == 1) {
                    TextModel model = (TextModel)mModels.get(0);
                    model.setText(null);
                    model.loadTextures(mContext);
                    mHasWeather = false;
                    return;
                }

                // Reached only for statuses other than success and 1. If weather was shown before,
                // the last update time replaces the refreshing text.
                if (mHasWeather) {
                    TextModel model = (TextModel)mModels.get(0);
                    Calendar date = Calendar.getInstance();
                    date.setTime(new Date(mLastUpdate));
                    String timeText = DateUtils.createDateString(mContext,
                            DateFormat.is24HourFormat(mContext) ? "k:mm" : "k:mm a",
                            date, null);
                    model.setText(mUpdatedString + timeText);
                    model.loadTextures(mContext);
                }
            }
        }
        break;
        }
    }
}

/*
 * Renders a world time detail text: a bold city block, then the time and the date in that city's
 * time zone. A "world_time" mode change whose bundle "city" names a city looks up the city's
 * display string and time zone, then renders immediately. Minute and hour ticks refresh the text
 * afterwards. modeChange sets mCityString and mTimeZone, and updateTime reads them.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.DateUtils;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;
import com.motorola.loop.utils.TimeZoneHelper;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class WorldTimeDetailActor extends TextActor {
    private static final String TAG = WorldTimeDetailActor.class.getSimpleName();

    private String mCityString;
    private TimeZone mTimeZone;
    private String mTimeFormat;
    private String mTimeFormat24;
    private String mDateFormat;

    public WorldTimeDetailActor() {
        // Empty until a mode change arrives, so before then the bold span covers no characters.
        mCityString = "";

        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new WorldTimeDetailActor();
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);
        watchFace.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);
        watchFace.subscribe(Event.Type.TIME_CHANGE_HOUR, this);

        mTimeFormat = context.getString(Resources.world_time_12hr_time_format);
        mTimeFormat24 = context.getString(Resources.world_time_24hr_time_format);
        mDateFormat = context.getString(Resources.world_time_date_format);
    }

    @Override
    public void modeChange(String mode, Bundle bundle) {
        super.modeChange(mode, bundle);
        if ("world_time".equals(mode)) {
            String[] cityNames = mContext.getResources().getStringArray(
                    Resources.CityNamesArrayResourceId);

            String[] cityStrings = mContext.getResources().getStringArray(
                    Resources.CityStringsArrayResourceId);

            String city = bundle.getString("city");
            int i = 0;

            // Linear search of cityNames for the bundle city. i ends at the matching index, or at
            // the array length when nothing matches.
            for (int size = cityNames.length; i < size; i++) {
                if (cityNames[i].equals(city)) {
                    break;
                }
            }

            // An unknown or null city falls back to entry 0 and logs an error. cityStrings is
            // indexed with the same i, so the two arrays are used as parallel arrays.
            if (i == cityNames.length) {
                i = 0;
                Log.e(TAG, "city not found: " + city);
            }

            mCityString = cityStrings[i];
            Locale currLocale = Locale.getDefault();
            // Moves the GMT offset onto its own line. The separator matched is the fullwidth comma
            // for China, the ideographic comma for Japan and ", " otherwise, so "X, GMT+1" becomes
            // "X\nGMT+1".
            if (currLocale.equals(Locale.CHINA)) {
                mCityString = mCityString.replace("\uFF0CGMT", "\nGMT"); // replace "，GMT"
            } else if (currLocale.equals(Locale.JAPAN)) {
                mCityString = mCityString.replace("\u3001GMT", "\nGMT"); // replace "、GMT"
            } else {
                mCityString = mCityString.replace(", GMT", "\nGMT");
            }
            // The trailing newline separates the city block from the time line.
            mCityString += '\n';

            String timeZone = TimeZoneHelper.getTimeZone(mContext, cityNames[i]);
            mTimeZone = TimeZone.getTimeZone(timeZone);

            updateTime(null);
        }
    }

    private void updateTime(Calendar time) {

        // The device's 24-hour setting chooses between the two time format resources.
        String format = DateFormat.is24HourFormat(mContext) ? mTimeFormat24 : mTimeFormat;
        String timeString = DateUtils.createDateString(mContext, format, time, mTimeZone, false);
        String dateString = DateUtils.createDateString(mContext, mDateFormat, time, mTimeZone,
                false);
        timeString = String.format("%s\n%s", timeString, dateString);
        TextModel model = (TextModel) mModels.get(0);
        if (model != null) {
            SpannableStringBuilder spanTimeStr = new SpannableStringBuilder(mCityString + timeString);
            // Bold covers exactly the city block including its trailing newline, and the time and
            // date stay at normal weight.
            spanTimeStr.setSpan(
                    new StyleSpan(Typeface.BOLD), 0, mCityString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            model.setText(spanTimeStr);
            model.loadTextures(mContext);
        } else {
            Log.e(TAG, "text model is null");
        }
    }

    @Override
    public void update(Event event) {
        switch (event.getType()) {
            case TIME_CHANGE_MINUTE:
            case TIME_CHANGE_HOUR: {
                // Ticks also arrive before any mode change, in which case updateTime runs with an
                // empty city and a null mTimeZone.
                Calendar time = ((TimeChangeEvent) event).getTime();
                updateTime(time);
            }
            break;
        }
    }
}

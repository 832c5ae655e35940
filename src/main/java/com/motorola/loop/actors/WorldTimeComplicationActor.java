/*
 * Complication that shows the current time in the city configured for one of the face's left,
 * center or right slots. The city name is its value and the formatted time is its label, refreshed
 * on minute and hour ticks. A tap switches the face to "world_time" mode and passes the city in
 * the bundle.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.os.Bundle;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.utils.DateUtils;
import com.motorola.loop.utils.TimeZoneHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class WorldTimeComplicationActor extends TextComplicationActor {
    private String mCity;
    private TimeZone mTimeZone;

    public WorldTimeComplicationActor() {
        setName("WorldTimeComplicationActor");
    }

    @Override
    public Actor createActor() {
        return new WorldTimeComplicationActor();
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);
        watchFace.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);
        watchFace.subscribe(Event.Type.TIME_CHANGE_HOUR, this);
        // A missing or unrecognized location leaves mCity null, so no value is set and mTimeZone
        // stays null.
        String location = actorParams.args.get("location");
        if ("left".equals(location)) {
            mCity = watchFace.getDescription().left;
        } else if ("center".equals(location)) {
            mCity = watchFace.getDescription().center;
        } else if ("right".equals(location)) {
            mCity = watchFace.getDescription().right;
        }
        if (mCity != null && !mCity.isEmpty()) {
            setValue(mCity);
            String timeZone = TimeZoneHelper.getTimeZone(context, mCity);
            mTimeZone = TimeZone.getTimeZone(timeZone);
        }

        // Passes a null time at init, so the label is filled before the first tick arrives.
        updateTime(null);
    }

    @Override
    public void handleTouch(TouchEvent event) {
        super.handleTouch(event);
        Bundle data = new Bundle();
        // The "city" key is what WorldTimeDetailActor reads when it receives the "world_time"
        // mode.
        data.putString("city", mCity);
        getWatchFace().setMode("world_time", data);
    }

    private void updateTime(Calendar time) {
        String format = "k:mm";
        String timeString = DateUtils.createTimeString(mContext, format, time, mTimeZone);
        setLabel(timeString);
    }

    @Override
    public void update(Event event) {
        super.update(event);
        switch (event.getType()) {
            case TIME_CHANGE_MINUTE:
            case TIME_CHANGE_HOUR: {
                Calendar time = ((TimeChangeEvent) event).getTime();
                updateTime(time);
            }
            break;
        }
    }
}

/*
 * Text complication that shows the abbreviated weekday as its label and the day of the month as
 * its value. It is filled at init and refreshed on each hourly time-change event. A completed
 * touch opens the wearable calendar agenda activity, except on a watch paired with iOS that has
 * side wear available, where it only logs a warning.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TouchEvent;
import com.motorola.loop.utils.AppUtil;
import com.motorola.loop.utils.DateUtils;
import com.motorola.loop.utils.Log;
import com.motorola.transport.TransportHandler;

public class DateComplicationActor extends TextComplicationActor {

    public DateComplicationActor() {
        setName("DateComplicationActor");
    }

    @Override
    public Actor createActor() {
        return new DateComplicationActor();
    }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);
        watchFace.subscribe(Event.Type.TIME_CHANGE_HOUR, this);
        // Fills the text immediately so the complication is not blank until the first hourly
        // event.
        updateDate();
    }

    private void updateDate() {
        // "E" and "d" are date-format pattern letters for the weekday and the day of the month.
        String day = DateUtils.createDateString(mContext, "E");
        setLabel(day);

        String value = DateUtils.createDateString(mContext, "d");
        setValue(value);
    }

    @Override
    public void update(Event e) {
        super.update(e);
        switch (e.getType()) {
            case TIME_CHANGE_HOUR:
                updateDate();
                break;
        }
    }

    @Override
    public void handleTouch(TouchEvent e) {
        // Runs the base touch handling first, then decides whether the agenda can be opened.
        super.handleTouch(e);
        if (AppUtil.isWatchConnectedToIOS(mContext)
                && TransportHandler.getInstance(mContext).isSideWearAvailable(mContext)) {
            Log.w("DateComplicationActor", "Google Calendar Agenda Not supported for China-IOS combination");
        } else {
            AppUtil.launchActivity(mContext, "com.google.android.wearable.app", "com.google.android.clockwork.home.calendar.AgendaActivity");
        }
    }
}

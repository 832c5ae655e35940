/*
 * Watch-face actor that shows a day-of-week image for a configured second time zone, checked on
 * every minute tick. init subscribes to TIME_CHANGE_MINUTE and destroy unsubscribes.
 * initializeTexModel resolves the zone id that update compares against the system day.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.events.Event;
import com.motorola.loop.models.DayImageModel;
import com.motorola.loop.models.Model;
import com.motorola.loop.utils.TimeZoneHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class DayImageActor extends TextImageActor {
    private Context mContext;
    private String mLocale = null;
    private int mCurrentLoadedDay = 0;

    public DayImageActor () {
        setName("DayImageActor");
    }

    @Override
    public Actor createActor() {
        return new DayImageActor();
    }

    @Override
    protected Model createModel() {
        return new DayImageModel();
    }

    @Override
    public void init (ActorParams params, Context context, WatchFace watchFace) {
        super.init(params, context, watchFace);
        mContext = context;
        getWatchFace().subscribe(Event.Type.TIME_CHANGE_MINUTE, this);

    }
    @Override
    protected void initializeTexModel(
            ActorParams params, Context context, WatchFace watchFace) {
        WatchFaceDescription desc = watchFace.getDescription();
        String selectedTimeZone = params.args.get("time_zone");
        // A time_zone argument of "1" selects the description's left zone; any other value,
        // including a missing one, selects the right zone.
        if ("1".equals(selectedTimeZone)) {
            selectedTimeZone = desc.left;
        } else {
            selectedTimeZone = desc.right;
        }

        // Null when the helper yields no zone, in which case update always sends day 0.
        mLocale = TimeZoneHelper.getTimeZone(context, selectedTimeZone);
    }

    @Override
    public void update (Event event) {
        switch(event.getType()) {
            case TIME_CHANGE_MINUTE:
                Calendar currTime = Calendar.getInstance();
                // get system day
                int systemDay = currTime.get(Calendar.DAY_OF_WEEK);
                int day = 0;

                // get the currently configured time-zone's day
                if (mLocale != null) {
                    TimeZone timeZone = TimeZone.getTimeZone(mLocale);
                    // Changing the zone makes the same instant report that zone's weekday; for
                    // example, 23:30 Monday locally can be Tuesday in a zone several hours ahead.
                    currTime.setTimeZone(timeZone);
                    day = currTime.get(Calendar.DAY_OF_WEEK);
                    // system day is same so disable time zone day
                    if (day == systemDay) {
                        day = 0;
                    }
                }

                // send the day of the week, if 0, then ignore
                for (int i = 0; i < mModels.size(); i++) {
                    // Textures are reloaded only when the computed day changes, so most minute
                    // ticks do no loading.
                    if (day != mCurrentLoadedDay) {
                        ((DayImageModel)mModels.get(i)).loadTexture(mContext, day);
                        mCurrentLoadedDay = day;
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void destroy() {
        getWatchFace().unsubscribe(Event.Type.TIME_CHANGE_MINUTE, this);
        mContext = null;
    }
}

/*
 * Shows the day of the week in a configured time zone, but only when that day differs from the
 * local day. The zone comes from the face's left or right city, chosen by the "time_zone" arg.
 * Each minute tick compares the two days, updates the text if needed and toggles mShow.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.WatchFaceDescription;
import com.motorola.loop.events.Event;
import com.motorola.loop.models.TextModel;
import com.motorola.loop.utils.DateUtils;
import com.motorola.loop.utils.TimeZoneHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class WorldTimeDayActor extends TextActor {
    private static final String TAG = WorldTimeDayActor.class.getSimpleName();

    private Context mContext;
    private String mLocale = null;

    public WorldTimeDayActor() {
        setName(TAG);
    }

    @Override
    public Actor createActor() {
        return new WorldTimeDayActor();
    }

    @Override
    public void init(ActorParams actorParams, Context context, WatchFace watchFace) {
        super.init(actorParams, context, watchFace);

        mContext = context;
        getWatchFace().subscribe(Event.Type.TIME_CHANGE_MINUTE, this);
        // A value of "1" selects the left city, and any other non-null value selects the right. A
        // null arg leaves mLocale null, so update never shows the actor.
        String zone = actorParams.args.get("time_zone");
        if (zone != null) {
            WatchFaceDescription desc = watchFace.getDescription();
            if ("1".equals(zone)) {
                zone = desc.left;
            } else {
                zone = desc.right;
            }
            mLocale = TimeZoneHelper.getTimeZone(context, zone);
        }

        watchFace.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);

        // Hidden until the first minute tick finds that the two days differ.
        mShow = false;
    }

    @Override
    public void update(Event event) {
        switch (event.getType()) {
            case TIME_CHANGE_MINUTE: {
                Calendar currTime = Calendar.getInstance();
                // The local day is read before setTimeZone, and Calendar recomputes its fields for
                // the new zone, so the same instant is compared in both zones. For example, at
                // 23:30 Monday local time a zone 8 hours ahead gives Tuesday, and the text is
                // shown.
                int dayNow = currTime.get(Calendar.DAY_OF_WEEK);

                if (mLocale != null) {
                    TimeZone tz = TimeZone.getTimeZone(mLocale);
                    currTime.setTimeZone(tz);
                    int day = currTime.get(Calendar.DAY_OF_WEEK);
                    if (day != dayNow) {
                        String dayStr = DateUtils.createDateString(mContext, mDateFormat, null, tz);
                        TextModel model = (TextModel) mModels.get(0);
                        String text = model.getText();
                        // Textures are rebuilt only when the day string has actually changed.
                        if (!text.equals(dayStr)) {
                            model.setText(dayStr);
                            model.loadTextures(mContext);
                        }
                        mShow = true;
                    } else {
                        mShow = false;
                    }
                }
            }
            break;
        }
    }
}

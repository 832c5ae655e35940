/*
 * After the base initialisation, replaces the background's scale with a fixed 25 × 10.5 × 1 when
 * DateUtils reports the size-adjust flag.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.utils.DateUtils;

public class DateBackgroundActor extends BackgroundActor {

    public DateBackgroundActor() {
        setName("DateBackgroundActor");
    }

    @Override
    public Actor createActor() {
        return new DateBackgroundActor();
    }

    @Override
    public void init(ActorParams params, Context c, WatchFace face) {
        super.init(params, c, face);
        int dateAdjust = DateUtils.dials2DateAdjust();
        // Tests only the size bit of the flags, so other adjustment bits are ignored here.
        if ((dateAdjust & DateUtils.DATE_ADJUST_SIZE) != 0) {
            setScale(new float[]{25f, 10.5f, 1});
        }
    }
}

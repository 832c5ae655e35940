/*
 * Shows the day of the month by mapping its first model onto one of 31 equal vertical slices of a
 * texture. The slice is recomputed on each hourly time-change event. Blending is enabled, and
 * drawing happens only when DateUtils decides at init that the date should be shown.
 */
package com.motorola.loop.actors;

import android.content.Context;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;
import com.motorola.loop.utils.DateUtils;

import java.util.Calendar;
import java.util.Vector;

public class DateActor extends ModelActor {
    private static int TEXTURE_SECTIONS = 31;
    private boolean mShow = false;

    public DateActor() {
        setName("DateActor");
    }

    @Override
    public Actor createActor() {
        return new DateActor();
    }

    @Override
    public void init(ActorParams params, Context c, WatchFace face) {
        super.init(params, c, face);
        mBlend = true;
        face.subscribe(Event.Type.TIME_CHANGE_HOUR, this);
        // Evaluated once at init, so later changes to the description do not affect visibility.
        mShow = DateUtils.showDate(params, face.getDescription());
    }

    @Override
    public void update(Event e) {
        Vector<Float> ones = new Vector<>();
        switch (e.getType()) {
            case TIME_CHANGE_HOUR:
                Calendar time = ((TimeChangeEvent) e).getTime();
                // Calendar.DATE starts at 1, so the slice index runs from 0 to 30.
                int date = time.get(Calendar.DATE) - 1;
                calculateTexCoord(date, TEXTURE_SECTIONS, ones);
                mModels.get(0).setTexCoordBuffer(ones);
                break;
        }
    }

    /**
     * Writes six (u, v) pairs forming two triangles that cover u from on/sections to
     * (on+1)/sections and the full v range. For example, on 4 of 31 spans u from about 0.129 to
     * 0.161.
     */
    protected void calculateTexCoord(int on, int sections, Vector<Float> texVec) {
        float t1a = (float) on / (float) sections;
        float t1b = (float) (on + 1) / (float) sections;
        texVec.add(t1a);
        texVec.add(1.0f);

        texVec.add(t1a);
        texVec.add(0.0f);

        texVec.add(t1b);
        texVec.add(1.0f);


        texVec.add(t1a);
        texVec.add(0.0f);

        texVec.add(t1b);
        texVec.add(0.0f);

        texVec.add(t1b);
        texVec.add(1.0f);
    }

    @Override
    public void draw(float[] vpMatrix) {
        if (mShow)
            super.draw(vpMatrix);
    }
}

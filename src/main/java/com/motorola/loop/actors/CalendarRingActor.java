/*
 * Draws timed calendar events as arcs on a ring, one model per event, using local-time minute
 * values. A calendar update rebuilds every model, and each minute tick advances the models'
 * current minute and recolours them. Colours depend on whether an event is active and, in the
 * two-ring layout, whether it sits on the active ring, where the accent is mixed 50/50 with a
 * configured colour. Active events are drawn after the others so they stay on top.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.opengl.GLES20;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.CalendarUpdateEvent;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;
import com.motorola.loop.models.CalendarEventModel;
import com.motorola.loop.models.Model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarRingActor extends ModelActor {
    private int mAccentColor = 0;
    private boolean mSingleRing = true;

    private float mArcDiameter = 0.0f;
    private float mArcWidth = 0.0f;

    /**
     * Per-frame scratch list; drawModels fills it and empties it after drawing, so it never
     * carries over between frames.
     */
    private ArrayList<CalendarEventModel> mCurrentEvents;
    private int mActiveRingColor;
    private int mAmbientActiveRingColor;
    /**
     * Kept so updateCalendar can init new event models with the same model params.
     */
    private ActorParams mParams;

    public CalendarRingActor() {
        super();
        setName("CalendarRingActor");
    }

    @Override
    public Actor createActor() {
        return new CalendarRingActor();
    }

    @Override
    protected Model createModel() {
        return new CalendarEventModel(this, 0, 0, 0, 0.0f, 0.0f, true);
    }

    @Override
    public void init(Actor.ActorParams actorParams, Context context, WatchFace watchFace) {
        mCurrentEvents = new ArrayList<CalendarEventModel>();

        super.init(actorParams, context, watchFace);

        mParams = actorParams;

        String temp = actorParams.args.get("arc_diameter");
        if(temp != null) {
            mArcDiameter = Float.parseFloat(temp);
        }
        temp = actorParams.args.get("arc_width");
        if(temp != null) {
            mArcWidth = Float.parseFloat(temp);
        }

        temp = actorParams.args.get("rings");
        if("double".equals(temp)) {
            mSingleRing = false;
        }

        temp = actorParams.args.get("active_ring_color");
        if(temp != null && !temp.isEmpty()) {
            // Colours are parsed as hex with no "#"; a missing or empty arg leaves 0.
            mActiveRingColor = Integer.parseInt(temp, 16);
        }

        temp = actorParams.args.get("ambient_active_ring_color");
        if(temp != null && !temp.isEmpty()) {
            mAmbientActiveRingColor = Integer.parseInt(temp, 16);
        }

        mBlend = true;

        watchFace.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);
        watchFace.subscribe(Event.Type.CALENDAR_UPDATE, this);
    }

    @Override
    public void update(Event event) {
        Event.Type type = event.getType();

        switch (type) {
            case TIME_CHANGE_MINUTE:
                Calendar calendar = ((TimeChangeEvent) event).getTime();
                long currentTime = calendar.getTimeInMillis();
                TimeZone tz = calendar.getTimeZone();
                // Adding the zone offset moves UTC millis to local wall time, so the minute count
                // lines up with the event begin/end values built in updateCalendar.
                currentTime += tz.getOffset(currentTime);

                for(int i = 0; i < mModels.size(); ++i) {
                    CalendarEventModel model = (CalendarEventModel) mModels.get(i);
                    model.updateCurrentMin(currentTime / 60000);
                }

                updateColors();

                break;

            case CALENDAR_UPDATE:
                CalendarUpdateEvent calUpdate = (CalendarUpdateEvent) event;

                updateCalendar(calUpdate);
                break;
        }
    }

    private void updateCalendar(CalendarUpdateEvent calUpdate) {
        // All event models are discarded and rebuilt from this update, so events that drop out
        // disappear.
        clearModels();

        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        TimeZone tz = calendar.getTimeZone();
        // The offset is taken once for now and applied to every event, so an event across a DST
        // change is shifted by today's offset.
        long tzOffset = tz.getOffset(currentTime);
        currentTime += tzOffset;
        currentTime /= 60000;

        for(int i = 0; i < calUpdate.getItemCount(); i++) {
            // All-day events are skipped; only timed events get an arc.
            if(calUpdate.getItem(i).allDay == 0) {
                long begin = calUpdate.getItem(i).begin;
                begin += tzOffset;
                begin /= 60000;
                long end = calUpdate.getItem(i).end;
                end += tzOffset;
                end /= 60000;

                long eventId = calUpdate.getItem(i).eventId;

                CalendarEventModel calEvent = new CalendarEventModel(this, begin,
                        end, eventId, mArcDiameter, mArcWidth, mSingleRing);
                calEvent.init(mParams.models[0], getWatchFace().getContext(), currentTime);

                mModels.add(calEvent);
            }
        }

        // With no items there are no models left to colour.
        if(calUpdate.getItemCount() > 0) {
            updateColors();
        }
    }

    private void updateColors() {
        for(int i = 0; i < mModels.size(); ++i) {
            CalendarEventModel model = (CalendarEventModel) mModels.get(i);
            updateModelColor(model);
        }
    }

    /**
     * Linear mix of RGB only, with alpha dropped: amount 0.5 with channels 0.8 and 0.2 gives 0.5.
     */
    private float[] blendColor(float[] colorA, float amount, int colorBInt) {
        float[] colorB = Color.colorIntToArray(colorBInt);

        float[] finalColor = {
                colorA[0] * amount + colorB[0] * (1.0f - amount),
                colorA[1] * amount + colorB[1] * (1.0f - amount),
                colorA[2] * amount + colorB[2] * (1.0f - amount)};

        return finalColor;
    }

    protected void updateModelColor(Model model) {
        CalendarEventModel calModel = (CalendarEventModel) model;
        // Starts as the shared mColor, so mode changes here affect the actor's colour too; only
        // the blended case gets its own Color.
        Color color = mColor;

        if(mSingleRing) {
            if(calModel.getActive()) {
                color.setMode(Color.Mode.ACCENT_1);
            } else {
                color.setMode(Color.Mode.ACCENT_2);
            }
        } else {
            if(calModel.getActive()) {
                color.setMode(Color.Mode.ACCENT_1);
            } else {

                if(calModel.getActiveRing()) {
                    color = new Color();
                    // Mixes from ACCENT_1 of the shared colour, in both the normal and ambient
                    // variants.
                    mColor.setMode(Color.Mode.ACCENT_1);
                    final float blend = 0.5f;
                    color.setColor(
                            blendColor(mColor.getColor(false), blend, mActiveRingColor),
                            blendColor(mColor.getColor(true), blend, mAmbientActiveRingColor));
                } else {
                    color.setMode(Color.Mode.ACCENT_2);
                }
            }
        }

        model.setColor(color);
    }

    @Override
    protected void enableBlending() {
        if(mBlend) {
            GLES20.glEnable(GLES20.GL_BLEND);

            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    /**
     * Inactive events are drawn immediately and active ones are deferred.
     */
    @Override
    protected void drawModels(float[] viewMatrix) {
        int ii, size;

        size = mModels.size();
        for (ii = 0; ii < size; ++ii) {
            CalendarEventModel model = (CalendarEventModel) mModels.get(ii);

            if(!model.getActive()) {
                model.draw(viewMatrix);
            } else {
                mCurrentEvents.add(model);
            }
        }

        // Active events are drawn last so they appear on top
        size = mCurrentEvents.size();
        if (size != 0) {
            for (ii = 0; ii < size; ++ii) {
                CalendarEventModel current = mCurrentEvents.get(ii);
                current.draw(viewMatrix);
            }

            mCurrentEvents.clear();
        }
    }
}

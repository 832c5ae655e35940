/*
 * Shows one clock digit, or a minute value from 0 to 59, by moving a quad's texture window over a
 * strip of glyphs. init reads "type" to choose the digit position and subscribes to the matching
 * second, minute or hour event. update passes the time field to updateDigits. updateDigits
 * extracts the digit and rebuilds the coordinates only when the digit changes, using mDigit as the
 * cache.
 */
package com.motorola.loop.actors;

import android.content.Context;
import android.text.format.DateFormat;

import com.motorola.loop.WatchFace;
import com.motorola.loop.events.Event;
import com.motorola.loop.events.TimeChangeEvent;

import java.util.Calendar;
import java.util.Vector;

public class DigitalActor extends ModelActor {
    private static int TEXTURE_SECTIONS = 10;
    private static int MINUTE_TEXTURE_SECTIONS = 60;
    private Context mContext;
    /**
     * An empty or missing "type" keeps "second_ones". An unknown type subscribes to nothing, so
     * that digit never updates.
     */
    private String mType = "second_ones";
    private int mDigit = -1;

    public DigitalActor() { setName("DigitalActor"); }

    @Override
    public Actor createActor() { return new DigitalActor(); }

    @Override
    public void init(ActorParams params, Context context, WatchFace watchface ) {
        super.init(params, context, watchface);

        mContext = context;
        String type = params.args.get("type");
        if ((type != null) && !type.isEmpty())
            mType = type;

        if (mType.equals("second_ones") || mType.equals("second_tens")) {
            watchface.subscribe(Event.Type.TIME_CHANGE_SECOND, this);
        } else if (mType.equals("minute_ones") || mType.equals("minute_tens") ||
                 mType.equals("minutes")) {
            watchface.subscribe(Event.Type.TIME_CHANGE_MINUTE, this);
        } else if (mType.equals("hour_ones") || mType.equals("hour_tens")) {
            watchface.subscribe(Event.Type.TIME_CHANGE_HOUR, this);
        }
    }

    /**
     * The texture is cut into equal horizontal sections, and the digit selects one. With 10
     * sections, digit 3 covers u from 0.3 to 0.4 over the full v range. The six pairs form two
     * triangles.
     */
    private void calculateTexCoord(int digit, int sections, Vector<Float> vertex) {
        float v0 = (float)digit / (float)sections;
        float v1 = (float)(digit+1) / (float)sections;

        vertex.add(v0); vertex.add(1.0f);
        vertex.add(v0); vertex.add(0.0f);
        vertex.add(v1); vertex.add(1.0f);

        vertex.add(v0); vertex.add(0.0f);
        vertex.add(v1); vertex.add(0.0f);
        vertex.add(v1); vertex.add(1.0f);
    }

    /**
     * Types ending in "ones" keep the last digit (47 → 7), "minutes" keeps the whole value (47 →
     * 47, 60 sections), and the other known types keep the tens digit (47 → 4).
     */
    private int getDigit(int time) {
        if (mType.equals("second_ones") || mType.equals("minute_ones") ||
            mType.equals("hour_ones")) {
            time %= 10;
        } else if (!mType.equals("minutes")) {
            time /= 10;
        }

        return time;
    }

    private void updateDigits(Calendar time, int field) {
        int value = time.get(field);
        // On a 12-hour clock Calendar.HOUR gives 0 at noon and midnight, so it is shown as 12.
        // That gives tens 1 and ones 2.
        if ((value == 0) && (field == Calendar.HOUR))
            value = 12;

        int digit = getDigit(value);
        int sections = mType.equals("minutes") ? MINUTE_TEXTURE_SECTIONS : TEXTURE_SECTIONS;

        // mDigit starts at -1, so the first update always builds a buffer. Later updates skip the
        // rebuild while the digit stays the same.
        if (digit != mDigit) {
            Vector<Float> textureVertices = new Vector<Float>();
            calculateTexCoord(digit, sections, textureVertices);

            mModels.get(0).setTexCoordBuffer(textureVertices);

            mDigit = digit;
        }
    }

    @Override
    public void update(Event event) {
        Event.Type evt = event.getType();
        Calendar time;

        switch (evt) {
            case TIME_CHANGE_SECOND:
                time = ((TimeChangeEvent) event).getTime();
                updateDigits(time, Calendar.SECOND);
                break;
            case TIME_CHANGE_MINUTE:
                time = ((TimeChangeEvent) event).getTime();
                updateDigits(time, Calendar.MINUTE);
                break;
            case TIME_CHANGE_HOUR:
                time = ((TimeChangeEvent) event).getTime();
                // The 24-hour setting is read on each hour event, so the hour digits follow a
                // change of setting at the next hour.
                if (DateFormat.is24HourFormat(mContext))
                    updateDigits(time, Calendar.HOUR_OF_DAY);
                else
                    updateDigits(time, Calendar.HOUR);

                break;

        }

    }

}

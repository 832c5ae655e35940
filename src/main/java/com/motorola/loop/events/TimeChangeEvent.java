/*
 * Serves second, minute and hour events; the Calendar is taken when the event is queued, not when
 * it is delivered.
 */
package com.motorola.loop.events;

import java.util.Calendar;

public class TimeChangeEvent extends Event {
    private final Calendar mTime;

    public TimeChangeEvent(Type type, Calendar time) {
        super(type);
        mTime = time;
    }

    public Calendar getTime() {
        return mTime;
    }
}

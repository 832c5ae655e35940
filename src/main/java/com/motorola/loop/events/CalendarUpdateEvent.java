/*
 * Exposes the calendar items of a CalendarComplicationData to CALENDAR_UPDATE subscribers. Null or
 * other input leaves the list unset, which getItemCount reports as zero.
 */
package com.motorola.loop.events;

import android.os.Parcelable;

import com.motorola.loop.data.complications.CalendarComplicationData;

import java.util.List;

public class CalendarUpdateEvent extends Event {

    private List<CalendarDataItem> mCalendarItems;

    CalendarUpdateEvent(Parcelable calendarData) {
        super(Type.CALENDAR_UPDATE);
        if (calendarData != null) {
            if (calendarData instanceof CalendarComplicationData) {
                CalendarComplicationData data = (CalendarComplicationData) calendarData;
                mCalendarItems = data.getCalendarData();
            }
        }
    }

    public int getItemCount() {
        return (mCalendarItems == null ? 0 : mCalendarItems.size());
    }

    /**
     * With no list set this throws, so callers loop below getItemCount, which is 0 in that case.
     */
    public CalendarDataItem getItem(int index) {
        return mCalendarItems.get(index);
    }
}

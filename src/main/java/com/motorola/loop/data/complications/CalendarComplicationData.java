/*
 * Carries a list of calendar items of type CALENDAR. The list is kept in the parent bundle under
 * "calendar", so it is written with the bundle when parceled and read back through the Parcel
 * constructor, which CREATOR calls for this type.
 */
package com.motorola.loop.data.complications;

import android.os.Parcel;

import com.motorola.loop.events.CalendarDataItem;

import java.util.ArrayList;

public class CalendarComplicationData extends ComplicationData {
    private static final String TAG = CalendarComplicationData.class.getSimpleName();

    public CalendarComplicationData() {
        super(Type.CALENDAR);
    }

    public CalendarComplicationData(Parcel in) {
        super(in);
    }

    public void setCalendarData(ArrayList<CalendarDataItem> items) {
        getBundle().putParcelableArrayList("calendar", items);
    }

    public ArrayList<CalendarDataItem> getCalendarData() {
        return getBundle().getParcelableArrayList("calendar");
    }
}

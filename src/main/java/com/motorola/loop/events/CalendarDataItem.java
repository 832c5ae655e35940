/*
 * Holds one calendar occurrence as five longs that can cross processes through a Parcel or be
 * Java-serialized. The Parcel constructor and writeToParcel use the same field order, and CREATOR
 * rebuilds items through that constructor. Equality and hashing look only at begin and end.
 */
package com.motorola.loop.events;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/***
 * A representation of a single calendar event.
 */
public class CalendarDataItem implements Parcelable, Serializable {
    public long id;
    public long eventId;
    public long begin;
    public long end;
    public long allDay;

    public static final Parcelable.Creator<CalendarDataItem> CREATOR
            = new Parcelable.Creator<CalendarDataItem>() {
        @Override
        public CalendarDataItem createFromParcel(Parcel in) {
            return new CalendarDataItem(in);
        }

        @Override
        public CalendarDataItem[] newArray(int size) {
            return new CalendarDataItem[size];
        }
    };

    public CalendarDataItem() {
    }

    /**
     * Reads the fields in the order writeToParcel wrote them: id, eventId, begin, end, allDay.
     * Reordering either side would swap values without any error.
     */
    public CalendarDataItem(Parcel in) {
        id = in.readLong();
        eventId = in.readLong();
        begin = in.readLong();
        end = in.readLong();
        allDay = in.readLong();
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if(null != o && o instanceof CalendarDataItem)
        {
            if(this == o)
            {
                ret = true;
            }
            else
            {
                CalendarDataItem other = (CalendarDataItem)o;
                // Two items with the same begin and end are equal even if id, eventId or allDay
                // differ, so collections treat them as one occurrence.
                ret = (this.begin == other.begin && this.end == other.end);
            }
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit time into 32 bits by XOR-ing its high and low halves. It hashes only
        // begin and end to stay consistent with equals.
        int result = (int) (begin ^ (begin >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null parcel writes nothing.
        if(null != parcel) {
            parcel.writeLong(id);
            parcel.writeLong(eventId);
            parcel.writeLong(begin);
            parcel.writeLong(end);
            parcel.writeLong(allDay);
        }
    }
}

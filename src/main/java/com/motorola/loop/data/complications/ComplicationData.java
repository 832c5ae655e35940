/*
 * Base for data sent to complications. Each object has a Type and a Bundle, and subclasses keep
 * their payload in that bundle. Parceling writes the type's ordinal and then the bundle. CREATOR
 * reads the ordinal, rewinds, and builds the matching subclass, whose Parcel constructor calls the
 * base one to read both again. A status int is also stored in the bundle and is set to
 * STATUS_SUCCESS on creation.
 */
package com.motorola.loop.data.complications;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.loop.events.Event;

public abstract class ComplicationData implements Parcelable {
    private Type mType;
    private Bundle mBundle = new Bundle();
    private static String UPDATE_STATUS = "status";
    public static int STATUS_SUCCESS = 0;

    protected ComplicationData(Parcel in) {
        // The ordinal must fall within Type.values(), or an ArrayIndexOutOfBoundsException is
        // thrown. Reordering the enum constants changes how parcels written earlier are read.
        mType = Type.values()[in.readInt()];
        mBundle = in.readBundle(ComplicationData.class.getClassLoader());
    }

    protected ComplicationData(Type type) {
        mType = type;
        mBundle.putInt(UPDATE_STATUS, STATUS_SUCCESS);
    }

    protected Bundle getBundle() {
        return mBundle;
    }

    public int getStatus() {
        return mBundle.getInt(UPDATE_STATUS);
    }

    public void setStatus(int status) {
        mBundle.putInt(UPDATE_STATUS, status);
    }

    public Type getType() {
        return mType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null destination writes nothing.
        if (dest != null) {
            dest.writeInt(mType.ordinal());
            dest.writeBundle(mBundle);
        }
    }

    public enum Type {
        NOTIFICATION(Event.Type.NOTIFICATION_UPDATE),
        BODYDATA(Event.Type.BODY_DATA),
        WEATHER(Event.Type.WEATHER),
        CALENDAR(Event.Type.CALENDAR_UPDATE),
        PERMISSION(Event.Type.PERMISSION_CHANGE);

        private final Event.Type mEventType;

        private Type(Event.Type eventType) {
            mEventType = eventType;
        }

        public Event.Type getEventType() {
            return mEventType;
        }
    }

    public static final Parcelable.Creator<ComplicationData> CREATOR =
            new Parcelable.Creator<ComplicationData>() {
                @Override
                public ComplicationData createFromParcel(Parcel in) {
                    // Peeks at the type, then rewinds so that the subclass constructor reads it
                    // again through the base constructor. The position is restored to where this
                    // object starts in the parcel.
                    int start = in.dataPosition();
                    Type type = Type.values()[in.readInt()];

                    // Set parcel position back to the start of this object to start reading
                    in.setDataPosition(start);

                    // Only NOTIFICATION and CALENDAR have Parcel constructors here; any other
                    // type, such as BODYDATA, gives null.
                    return (Type.NOTIFICATION == type) ?
                            new NotifComplicationData(in)
                            : (Type.CALENDAR == type ? new CalendarComplicationData(in) : null);
                }

                @Override
                public ComplicationData[] newArray(int size) {
                    return new ComplicationData[size];
                }
            };
}

/*
 * Wraps any Parcelable so it can be sent when the receiver does not know its type in advance.
 * writeToParcel writes the wrapped class name before its contents. The reading constructor uses
 * that name to find the class's CREATOR by reflection and rebuild the object.
 */
package com.motorola.blur.service.blur;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Implementation of Parcelable interface for WSResponse parcels.
 */
public class WSResponseParcel implements Parcelable {
    private Parcelable mData;

    public WSResponseParcel(Parcelable resp) {
        mData = resp;
    }

    private WSResponseParcel(Parcel in) {
        try {
            String className = in.readString();
            // The class name is read first to match the write order. On any failure the error is
            // logged and mData stays null.
            Creator<Parcelable> creator = (Creator<Parcelable>)
                    Class.forName(className).getField("CREATOR").get(null);
            mData = creator.createFromParcel(in);
        } catch (Exception e) {
            Log.e("WSResponseParcel", "got exception trying to unmarshall data: " +
                    Log.getStackTraceString(e));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mData.getClass().getName());
        mData.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<WSResponseParcel> CREATOR
            = new Parcelable.Creator<WSResponseParcel>() {
        public WSResponseParcel createFromParcel(Parcel in) {
            return new WSResponseParcel(in);
        }

        public WSResponseParcel[] newArray(int size) {
            return new WSResponseParcel[size];
        }
    };
}

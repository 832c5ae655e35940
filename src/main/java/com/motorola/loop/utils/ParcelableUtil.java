package com.motorola.loop.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a Parcelable from the bytes carried inside a DataMap.
 */
public class ParcelableUtil {

    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }
}

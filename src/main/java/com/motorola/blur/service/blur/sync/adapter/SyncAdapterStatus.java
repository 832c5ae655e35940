/*
 * Carries a sync status between processes as a Parcel: a version int, a status code and an
 * extended-status string. Reading and writing must follow the same order, version then code then
 * string, because the Parcel holds no field names. The status code crosses as its integer value
 * and is mapped back through StatusCode.fromValue, which turns any unmatched integer into
 * E_UNKNOWN instead of failing.
 */
package com.motorola.blur.service.blur.sync.adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * Object passed back from a SyncAdapter to the SyncClient to report the status
 * of the synchronization
 * 
 */
public class SyncAdapterStatus implements Parcelable {

    /**
     * 
     * Add any new StatusCode inside this list, otherwise there will not be
     * a match between value and enum.
     * 
     */
    public static enum StatusCode {
        /**
         * Success codes are negative and error codes positive; each integer must be unique,
         * because fromValue returns the first constant whose value matches.
         */
        S_OK(-10, "Ok"),
        S_WARNING(-20, "Warning"),
        E_UNKNOWN(1, "Unknown"),
        E_PARSE(1000, "Error parsing provided changelist"),
        E_PROVIDER_ERROR(1100, "Error in accessing or modifying provider"),
        E_DB_TIMEOUT(1200, "Timeout in obtaining DB transaction lock."),
        E_ANCHOR_MISMATCH(1300, "Anchor mismatch"),
        ;

        private int mValue;
        private String mDescription;

        StatusCode(int value, String extendedStatus) {
            mValue = value;
            mDescription = extendedStatus;
        }

        public static StatusCode fromValue(int value) {
            for (StatusCode statusCode : StatusCode.values()) {
                if (statusCode.mValue == value) {
                    return statusCode;
                }
            }

            // Unknown integers, such as 42, fall back to E_UNKNOWN, whose own value is 1, so a
            // later writeToParcel sends 1 instead of 42.
            return E_UNKNOWN;
        }

        public String toString() {
            return mDescription;
        }

        public int getValue() {
            return mValue;
        }
    }

    private int mVersion;
    private StatusCode mStatusCode;
    private String mExtendedStatus;

    private SyncAdapterStatus(Parcel in) {
        mVersion = in.readInt();
        mStatusCode = StatusCode.fromValue(in.readInt());
        mExtendedStatus = in.readString();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mVersion);
        out.writeInt(mStatusCode.getValue());
        out.writeString(mExtendedStatus);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SyncAdapterStatus> CREATOR = new Parcelable.Creator<SyncAdapterStatus>() {
        public SyncAdapterStatus createFromParcel(Parcel in) {
            return new SyncAdapterStatus(in);
        }

        public SyncAdapterStatus[] newArray(int size) {
            return new SyncAdapterStatus[size];
        }
    };
}

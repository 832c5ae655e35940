/*
 * Carries a protocol handler's status through a Parcel as a version int, a status code value and
 * an extended-status string, written and read in that same order. The code is stored as its
 * integer and restored through StatusCode.fromValue, which maps any unmatched integer to
 * E_UNKNOWN. Objects are built only from a Parcel, since the sole constructor is private and takes
 * one.
 */
package com.motorola.blur.service.blur.sync.handler;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status reported by a sync protocol handler.
 * 
 */
public class SyncProtocolHandlerStatusCode implements Parcelable {

    /**
     * 
     * Add any new StatusCode inside this list, otherwise there will not be
     * a match between value and enum.
     * 
     */
    public static enum StatusCode {
        /**
         * Negative values mark non-error outcomes such as cancel or timeout; by their
         * descriptions, the 3000-range errors are possibly recoverable and the 5000-range ones
         * unrecoverable or unknown.
         */
        S_OK(-10, "Ok"),
        S_WARNING(-20, "Warning"),
        S_CANCELED(-30, "Canceled"),
        S_SYNC_TASK_TIMEOUT(-40, "A sync task took longer than the prescribed timeout"),
        E_WS_UPDATE_MAY_BE_RECOVERABLE(3000, "Possibly recoverable error in ws update call"),
        E_WS_COMMIT_MAY_BE_RECOVERABLE(3100, "Possibly recoverable error in ws commit call"),
        E_UNKNOWN(5000, "Unknown error."),
        E_INTERNAL_CLIENT(5100, "Internal error in sync client"),
        E_WS_UPDATE_UNRECOVERABLE(5200, "Irrecoverable error in ws update call"),
        E_WS_COMMIT_UNRECOVERABLE(5300, "Irrecoverable error in ws commit call"),
        ;
              
        private int mValue;
        private String mDescription;

        StatusCode(int value, String extendedStatus) {
            mValue = value;
            mDescription = extendedStatus;
        }

        public static StatusCode fromValue(int value) {
            for (StatusCode result : StatusCode.values()) {
                if (result.mValue == value) {
                    return result;
                }
            }
            // Here E_UNKNOWN has value 5000, so an unmatched integer such as 42 is written back as
            // 5000 on the next writeToParcel.
            return E_UNKNOWN; 
        }

        /**
         * Returns the description text, not the constant name, so logs show "Canceled" rather than
         * S_CANCELED.
         */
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

    private SyncProtocolHandlerStatusCode(Parcel in) {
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

    public static final Parcelable.Creator<SyncProtocolHandlerStatusCode> CREATOR
        = new Parcelable.Creator<SyncProtocolHandlerStatusCode>() {
        public SyncProtocolHandlerStatusCode createFromParcel(Parcel in) {
            return new SyncProtocolHandlerStatusCode(in);
        }

        public SyncProtocolHandlerStatusCode[] newArray(int size) {
            return new SyncProtocolHandlerStatusCode[size];
        }
    };

}

/*
 * Holds the longest and shortest allowed gap between sync sessions and moves them through a Parcel
 * as two ints, max first and then min. Instances come only from the CREATOR, since the constructor
 * is private, so the values are whatever the writer of the Parcel put there.
 */
package com.motorola.blur.service.blur.sync.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Timing information used for sync scheduling.
 * 
 */
public class SyncTimingInfo implements Parcelable {
    public static final Parcelable.Creator<SyncTimingInfo> CREATOR 
    = new Parcelable.Creator<SyncTimingInfo>() {
        public SyncTimingInfo createFromParcel(Parcel p) {
            // The read order must match writeToParcel, max before min; swapping either side would
            // silently exchange the two limits.
            int maxInterval = p.readInt();
            int minInterval = p.readInt();
            return new SyncTimingInfo(maxInterval, minInterval);
        }

        public SyncTimingInfo[] newArray(int size) {
            return new SyncTimingInfo[size];
        }
    };
    
    /** -1 if none is set. */
    private int mMaxIntervalBetweenSyncSessions; 
    /** -1 if none is set. */
    private int mMinIntervalBetweenSyncSessions;

    private SyncTimingInfo(int maxIntervalBetweenSyncSessions, 
            int minIntervalBetweenSyncSessions) {
        mMaxIntervalBetweenSyncSessions = maxIntervalBetweenSyncSessions;
        mMinIntervalBetweenSyncSessions = minIntervalBetweenSyncSessions;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("max interval: ");
        // The -1 sentinel prints as "none set", so max -1 and min 30 give "max interval: none set,
        // min interval: 30".
        if (mMaxIntervalBetweenSyncSessions == -1) {
            ret.append("none set");
        } else {
            ret.append(mMaxIntervalBetweenSyncSessions);
        }
        
        ret.append(", min interval: ");
        if (mMinIntervalBetweenSyncSessions == -1) {
            ret.append("none set");
        } else {
            ret.append(mMinIntervalBetweenSyncSessions);
        }
            
        return ret.toString();
    }
    
    public int describeContents() { return 0; }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(mMaxIntervalBetweenSyncSessions);
        p.writeInt(mMinIntervalBetweenSyncSessions);
    }

}

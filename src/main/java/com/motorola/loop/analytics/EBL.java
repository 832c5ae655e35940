package com.motorola.loop.analytics;

import java.io.Serializable;

/**
 * One plug-state change of the watch with the battery level at that time (local time stamp).
 */
public class EBL implements Serializable {

    private static final long serialVersionUID = 0L;

    private int mPlugState;
    private int mBatteryLevel;
    private long mLocalTime;

    public EBL(int plugState, int batteryLevel, long localTime) {
        mPlugState = plugState;
        mBatteryLevel = batteryLevel;
        mLocalTime = localTime;
    }

    @Override
    public String toString() {
        return mPlugState + "/" + mBatteryLevel + "/" + mLocalTime;
    }
}

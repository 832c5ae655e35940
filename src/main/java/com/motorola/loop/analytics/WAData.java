/*
 * Serializable bundle of one query period's analytics: watch-face stats, health stats and per-app
 * proxy stats keyed by name, plus the period's start and end stamps.
 */
package com.motorola.loop.analytics;

import java.io.Serializable;
import java.util.HashMap;

public class WAData implements Serializable  {

    private static final long serialVersionUID = 0L;

    private WatchFaceStats mWFStats;
    private HealthyStats   mHealthyStats;
    private HashMap<String, MotoProxyStats> mMotoProxyStats;

    // Query Time Stamp Start/End.
    private long mStartStamp;
    private long mEndStamp;

    public WAData() {
        // -1 marks a stamp that has not been set yet; reset() puts it back to -1.
        mStartStamp = -1;
        mEndStamp = -1;
        mWFStats = new WatchFaceStats();
        mHealthyStats = new HealthyStats();
        mMotoProxyStats = new HashMap<>();
    }

    public WatchFaceStats getWatchFaceStats() {
        return mWFStats;
    }

    public HealthyStats getHealthyStats() {
        return mHealthyStats;
    }

    public HashMap<String, MotoProxyStats> getMotoProxyStats() {
        return mMotoProxyStats;
    }

    public long getStartStamp() {
        return mStartStamp;
    }

    public void setStartStamp(long stamp) {
        mStartStamp = stamp;
    }

    public long getEndStamp() {
        return mEndStamp;
    }

    public void setEndStamp(long stamp) {
        mEndStamp = stamp;
    }

    /**
     * Resets the contained objects in place instead of replacing them, so references taken earlier
     * through the getters stay live.
     */
    public void reset(){
        mStartStamp = -1;
        mEndStamp = -1;

        mWFStats.reset();
        mHealthyStats.reset();
        mMotoProxyStats.clear();
    }
}

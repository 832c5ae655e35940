/*
 * Holds usage totals for one watch face: active and ambient durations plus an interaction count,
 * each changed in place by its increment method.
 */
package com.motorola.loop.analytics;

public class WatchFaceId {
    private String mWatchFaceId;
    private long mTotalActiveDuration;
    private long mTotalAmbientDuration;
    private int mInteractionCount;

    public WatchFaceId(String id, long tac_dur, long tam_dur, int inter_cnt) {
        mWatchFaceId = id;
        mTotalActiveDuration = tac_dur;
        mTotalAmbientDuration = tam_dur;
        mInteractionCount = inter_cnt;
    }

    /**
     * Adds delta in place and returns the new total; incrementTotalAmbientDuration works the same
     * way.
     */
    public long incrementTotalActiveDuration(long delta) {
        return mTotalActiveDuration += delta;
    }

    public long incrementTotalAmbientDuration(long delta) {
        return mTotalAmbientDuration += delta;
    }

    public int incrementInteractionCount() {
        // Post-increment returns the count as it was before adding one.
        return mInteractionCount++;
    }
}

package com.motorola.loop.analytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds statistics about watch face usage.
 */
public class WatchFaceStats implements Serializable {

    private static final long serialVersionUID = 0L;

    private int mPeekNotificationCount;
    private int mActiveStateCount;
    private HashMap<String, Object> mWatchFaceId;
    private ArrayList<Object> mWatchFaceEditor;

    /**
     * Starts with zero counts and empty collections.
     */
    public WatchFaceStats() {
        mPeekNotificationCount = 0;
        mActiveStateCount = 0;
        mWatchFaceId = new HashMap<>();
        mWatchFaceEditor = new ArrayList<>();
    }

    /** One more time the user looked at peeking notifications. */
    public void addPeekNotification() {
        mPeekNotificationCount++;
    }

    /** One more switch of the face to the active (non-ambient) state. */
    public void addActiveState() {
        mActiveStateCount++;
    }

    public int getPeekNotificationCount() {
        return mPeekNotificationCount;
    }

    public int getActiveStateCount() {
        return mActiveStateCount;
    }

    public void reset() {
        mPeekNotificationCount = 0;
        mActiveStateCount = 0;
        mWatchFaceId.clear();
        mWatchFaceEditor.clear();
    }
}

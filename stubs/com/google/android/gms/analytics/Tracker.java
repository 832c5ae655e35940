/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics, not served): each sent hit is
 * recorded in memory with the tracker's own parameters (tracking id, screen name, advertising-id
 * flag) and can be read back through getHits().
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mParams = new HashMap<String, String>();
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mParams.put("&ate", enabled ? "1" : "0");
    }

    public void setScreenName(String screenName) {
        mParams.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mParams);
        hit.putAll(params);
        mHits.add(hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}

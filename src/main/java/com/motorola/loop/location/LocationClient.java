package com.motorola.loop.location;

import android.location.Location;

/**
 * Base for location sources. Subclasses deliver fixes to mLocationCallback.
 */
public abstract class LocationClient {

    // Default to updating location at a low frequency
    static final int UPDATE_INTERVAL_MS = 30 * 60 * 1000; // 30 minutes
    /**
     * Fastest interval caps how often updates arrive, even when other clients request more often.
     */
    static final int FASTEST_INTERVAL_MS = 15 * 60 * 1000; // 15 minutes

    // Start at a higher frequency until a location is obtained
    static final int START_UPDATE_INTERVAL_MS = 1 * 60 * 1000; // 1 minute
    static final int START_FASTEST_INTERVAL_MS = 30 * 1000; // 30 seconds
    static final int ONE_MINUTE_MS = 60 * 1000;

    protected LocationCallback mLocationCallback;

    public interface LocationCallback {
        void onLocationChanged(Location location);
    }

    public abstract void startLocationUpdates(LocationCallback callback);

    public abstract void close();
}

package com.google.android.clockwork.sogou;

import android.os.Bundle;

public class LocationRequest {

    // The Update Frequency Millis. Update location in millisecond period of time.
    // Default: 2000
    private static final String UPDATE_FREQUENCY_MILLIS_KEY = "UPDATE_FREQUENCY_MILLIS";

    private static final int DEFAULT_UPDATE_FREQUENCY = 2000;

    private Bundle mBundle;

    private LocationRequest() {
        mBundle = new Bundle();
        // The default is stored at construction, so the interval key is always present.
        setIntervalMillis(DEFAULT_UPDATE_FREQUENCY);
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Sets the location update interval, in milliseconds.
     */
    public LocationRequest setIntervalMillis(int interval) {
        mBundle.putInt(UPDATE_FREQUENCY_MILLIS_KEY, interval);
        return this;
    }

    /**
     * Returns the location update interval, in milliseconds.
     */
    public int getIntervalMillis() {
        // Has no fallback value, which relies on the constructor always storing the key.
        return mBundle.getInt(UPDATE_FREQUENCY_MILLIS_KEY);
    }

    Bundle asBundle() {
        // Returns the live bundle, which the subscribe message sends as its data.
        return mBundle;
    }

    @Override
    public String toString() {
        return mBundle.toString();
    }
}

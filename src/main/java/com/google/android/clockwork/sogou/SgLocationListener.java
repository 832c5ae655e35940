package com.google.android.clockwork.sogou;

/**
 * Called when sgLocation client's updates.
 */
public interface SgLocationListener {
    /**
     * Called when the location has changed.
     */
    void onLocationChanged(LocationInfo locationInfo);

    /**
     * Called when the requested location is temporarily unavailable.
     */
    void onLocationError(int errorCode, String errorMessage);
}

/*
 * Requests fused location updates through whichever client ApiClient holds, Google Play services
 * or Mobvoi, and tracks whether a fast start-up schedule is active. getLastKnownLocation(listener,
 * callback) stores the caller's listener and callback. It then picks a fast or slow schedule from
 * the age of the last saved location and hands off to requestLocationUpdate. On the Mobvoi path
 * this object is the registered listener and mResultCallback is the result callback, and both
 * forward to the stored Google-typed listener and callback. onLocationUpdate saves each fix and
 * broadcasts it locally, and while the fast schedule is active it switches to the slow one.
 */
package com.motorola.loop.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mobvoi.android.common.MobvoiDataConverter;
import com.mobvoi.android.common.api.ResultCallback;
import com.mobvoi.android.common.api.Status;
import com.mobvoi.android.location.LocationListener;
import com.motorola.loop.dataProviders.Preferences;
import com.motorola.loop.utils.Log;
import com.motorola.transport.ApiClient;

public class LocationProviderWrapper implements LocationListener {

    private static final String TAG = "LocWrapper";

    private Context mContext;
    private ApiClient mApiClient;
    /**
     * Caller's Google-typed listener; on the Mobvoi path onLocationChanged forwards fixes to it,
     * and removeLocationUpdates clears it.
     */
    private com.google.android.gms.location.LocationListener mListener = null;
    /**
     * Caller's Google-typed result callback; mResultCallback forwards converted Mobvoi statuses to
     * it, so it is stored before any Mobvoi request is made.
     */
    private com.google.android.gms.common.api.ResultCallback<com.google.android.gms.common.api.Status> mCallback = null;
    private static final int UPDATE_INTERVAL_MS = 30 * 60 * 1000;
    private static final int FASTEST_INTERVAL_MS = 15 * 60 * 1000;
    /**
     * Start-up schedule used when the saved location is stale: a fix every minute, delivered no
     * faster than every 30 seconds.
     */
    private static final int START_UPDATE_INTERVAL_MS = 60 * 1000;
    private static final int START_FASTEST_INTERVAL_MS = 30 * 1000;

    //Equates to 1 mile
    private static final float SMALLEST_DISPLACEMENT = 1609.34f;
    private static final int ONE_MINUTE_MS = 60 * 1000;
    /**
     * Two hours: 2 * 60 * 60,000 = 7,200,000 ms.
     */
    private static final int LOCATION_STALE_THRESHOLD = 2 * 60 * ONE_MINUTE_MS;
    /**
     * Set true when a fast-schedule request is made and cleared only by onLocationUpdate; while it
     * is true, requests omit the smallest-displacement filter even if they use the slow intervals.
     */
    private boolean mUsingFasterIntervals;
    private ResultCallback<Status> mResultCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            // Only Mobvoi results are forwarded, and the status is converted to the Google type
            // the caller's callback expects.
            if (mApiClient != null && mApiClient.isMmsClient()) {
                com.google.android.gms.common.api.Status convertedStatus =
                        MobvoiDataConverter.convertToGoogle(status);
                mCallback.onResult(convertedStatus);
            }
        }
    };

    public LocationProviderWrapper(Context context, ApiClient apiClient) {
        mContext = context;
        mApiClient = apiClient;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged");
        // Forwards only in Mobvoi mode and while a listener is stored, so fixes arriving after
        // removeLocationUpdates has cleared mListener are dropped.
        if (mApiClient != null && mApiClient.isMmsClient() && mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    /**
     * Google mode removes the given listener; Mobvoi mode ignores the argument, clears mListener
     * and unregisters this wrapper, because the wrapper is what was registered there.
     */
    public void removeLocationUpdates(com.google.android.gms.location.LocationListener listener) {
        if (mApiClient != null && mApiClient.isGmsClient()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient.getGmsClient(), listener);
        } else if (mApiClient != null && mApiClient.isMmsClient()) {
            mListener = null;
            com.mobvoi.android.location.LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient.getMmsClient(),
                    this);
        }
    }

    /**
     * Starts periodic updates rather than returning a location; with a null ApiClient it does
     * nothing and stores nothing.
     */
    public void getLastKnownLocation(com.google.android.gms.location.LocationListener listener,
                                     com.google.android.gms.common.api.ResultCallback<com.google.android.gms.common.api.Status> callback) {
        if (mApiClient != null) {
            mCallback = callback;
            mListener = listener;
            boolean useSlowSchedule = true;
            long lastLocationUpdate = Preferences.getLastLocationTimeStamp(mContext);
            // Example: a fix saved three hours ago gives 10,800,000 ms > 7,200,000 ms, so the fast
            // start-up schedule is chosen; a fix saved one hour ago keeps the slow schedule.
            if (System.currentTimeMillis() - lastLocationUpdate > LOCATION_STALE_THRESHOLD) {
                useSlowSchedule = false;
            }
            if (mApiClient.isGmsClient()) {
                requestLocationUpdate(useSlowSchedule, true, listener, callback);
            } else if (mApiClient.isMmsClient()) {
                requestLocationUpdate(useSlowSchedule, false, listener, callback);
            }

        }
    }

    /**
     * Builds the same request for either API: the slow schedule is 30-minute intervals, 15-minute
     * fastest and a one-mile displacement filter; the fast schedule is 60 s and 30 s with no
     * filter.
     */
    private void requestLocationUpdate(boolean useSlowSchedule, boolean isGmsRequest,
                                       com.google.android.gms.location.LocationListener listener,
                                       com.google.android.gms.common.api.ResultCallback<com.google.android.gms.common.api.Status> callback) {
        int interval;
        int fastestInterval;
        if (useSlowSchedule) {
            interval = UPDATE_INTERVAL_MS;
            fastestInterval = FASTEST_INTERVAL_MS;
        } else {
            interval = START_UPDATE_INTERVAL_MS;
            fastestInterval = START_FASTEST_INTERVAL_MS;
            mUsingFasterIntervals = true;
        }
        if (isGmsRequest) {
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(interval)
                    .setFastestInterval(fastestInterval);
            if (!mUsingFasterIntervals) {
                request.setSmallestDisplacement(SMALLEST_DISPLACEMENT);
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient.getGmsClient(), request, listener)
                    .setResultCallback(callback);
        } else {
            // Mobvoi updates go to this wrapper and mResultCallback rather than to the caller's
            // objects, which have Google types.
            com.mobvoi.android.location.LocationRequest request =
                    com.mobvoi.android.location.LocationRequest.create()
                            .setPriority(102)
                            .setInterval(interval)
                            .setFastestInterval(fastestInterval);
            if (!mUsingFasterIntervals) {
                request.setSmallestDisplacement(SMALLEST_DISPLACEMENT);
            }
            com.mobvoi.android.location.LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient.getMmsClient(), request, this)
                    .setResultCallback(mResultCallback);
        }
    }

    public void onLocationUpdate(Location location, com.google.android.gms.location.LocationListener listener,
                                 com.google.android.gms.common.api.ResultCallback<com.google.android.gms.common.api.Status> callback) {
        Log.d(TAG, "onLocationUpdate");
        // While the fast schedule is active, the old registration is removed before the slow
        // schedule is requested, so two schedules don't run at once. The flag is cleared before
        // the request so the displacement filter is applied.
        if (mUsingFasterIntervals) {
            removeLocationUpdates(mListener);
            // Must follow removeLocationUpdates, which in Mobvoi mode sets mListener to null.
            mListener = listener;
            mCallback = callback;
            mUsingFasterIntervals = false;
            requestLocationUpdate(true, mApiClient.isGmsClient(), mListener, mCallback);
        }
        // Only latitude and longitude are saved to Preferences; the whole Location goes in the
        // local broadcast, which stays inside this app's process.
        Preferences.setLastLocation(mContext, location.getLatitude(), location.getLongitude());
        Intent intent = new Intent();
        intent.setAction("com.motorola.loop.intent.action.LOCATION_CHANGED");
        intent.putExtra("com.motorola.loop.intent.extra.LOCATION", location);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Synchronous lookup that returns null when the client is not connected or the fused API has
     * no fix.
     */
    public Location getLastKnownLocation() {
        Location location = null;
        if (mApiClient.isConnected()) {
            if (mApiClient.isGmsClient()) {
                location = LocationServices.FusedLocationApi.getLastLocation(mApiClient.getGmsClient());
            } else if (mApiClient.isMmsClient()) {
                location = com.mobvoi.android.location.LocationServices.FusedLocationApi.getLastLocation(mApiClient.getMmsClient());
            }
        }
        return location;
    }
}

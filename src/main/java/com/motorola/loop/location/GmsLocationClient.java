/*
 * Supplies locations from the fused location API of Google Play services. startLocationUpdates
 * connects the client, and onConnected registers a balanced-power request, using fast intervals if
 * the saved location is more than two hours old. Each fix, including a cached last location, is
 * saved to Preferences and forwarded to the callback, and the first fix in fast mode swaps the
 * request for slow intervals with a one-mile displacement filter. Failed connects and failed
 * requests are retried through delayed handler messages, with delays that grow according to a
 * shared index.
 */
package com.motorola.loop.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.Wearable;
import com.motorola.loop.dataProviders.Preferences;
import com.motorola.loop.utils.Log;

import java.lang.ref.WeakReference;

public class GmsLocationClient extends LocationClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "GmsLocationClient";

    private static final int LOCATION_REQUEST_PRIORITY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    // One mile, in meters
    static final float SMALLEST_DISPLACEMENT = 1609.34F;
    /**
     * Indexed by mRetryDelayIndex, which connect failures and request failures share; only a
     * successful request resets it to 0.
     */
    private static final int[] REQUEST_RETRY_DELAYS = { 1, 1, 2, 2, 3, 3, 3, 5 }; // in minutes

    private GoogleApiClient mGoogleApiClient;
    private Context mContext;

    // A flag so we know if currently using the more aggressive interval settings
    private boolean mUsingFasterIntervals;

    private int mRetryDelayIndex = 0;
    /**
     * Created on the first connection failure and then reused, so close() can cancel pending
     * connect retries.
     */
    private Handler mConnectRetryHandler;
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, two hours; onConnected compares it with the time since
     * the saved location timestamp.
     */
    static final int LOCATION_STALE_THRESHOLD = 2 * 60 /* min */ * 60 /* sec */ * (1000)/* millis */;

    /**
     * Holds the client through a weak reference so a delayed message does not keep it alive; if
     * the client has been collected, the message does nothing.
     */
    private static class LocationRetryHandler extends Handler {
        static final int MSG_RETRY_REQUEST = 1;
        static final int MSG_RETRY_CONNECT = 2;
        private WeakReference<GmsLocationClient> clientWeakRef;

        public LocationRetryHandler(WeakReference<GmsLocationClient> clientWeakRef) {
            this.clientWeakRef = clientWeakRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // A failed location request is retried by reconnecting, which only happens when
                // the client is connected; after reconnecting, onConnected runs again and issues a
                // new request.
                case MSG_RETRY_REQUEST:
                    GmsLocationClient locationClient = clientWeakRef.get();
                    if (locationClient != null) {
                        locationClient.retryConnect();
                    }
                    break;
                case MSG_RETRY_CONNECT:
                    GmsLocationClient client = clientWeakRef.get();
                    if (client != null) {
                        client.connect();
                    }
                    break;
            }
        }
    }

    /**
     * Skips the call while a connection is open or pending, so repeated suspension or retry
     * messages do not start a second connect.
     */
    private void connect() {
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    private void retryConnect() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.reconnect();
        }
    }

    /**
     * Calculates the delay to wait before attempting to retry requesting location updates.
     * The delay increases incrementally up to a point and will stay at last delay indefinitely.
     * @return the delay in milli seconds before next retry.
     */
    private long locationRequestRetryDelay() {
        // The index advances after each read until it reaches the last slot. Successive calls give
        // 1, 1, 2, 2, 3, 3, 3, 5 minutes, then 5 minutes every time; the first call returns 1 * 60
        // * 1000 = 60,000 ms.
        int delay = REQUEST_RETRY_DELAYS[mRetryDelayIndex == (REQUEST_RETRY_DELAYS.length - 1) ? mRetryDelayIndex : mRetryDelayIndex++];
        return delay * 60 * 1000;
    }

    /**
     * Result of each requestLocationUpdates call. Each failure builds a new LocationRetryHandler,
     * separate from mConnectRetryHandler, and advances the shared backoff.
     */
    private final ResultCallback<Status> mLocationRequestResultCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            if (status.getStatus().isSuccess()) {
                Log.d(TAG, "Successfully requested location updates");
                mRetryDelayIndex = 0; // reset retry delay index
            } else {
                Log.e(TAG, "Failed in requesting location updates, status code: "
                        + status.getStatusCode() + ", message: " + status.getStatusMessage());

                Handler handler = new LocationRetryHandler(new WeakReference<>(GmsLocationClient.this));
                handler.sendEmptyMessageDelayed(LocationRetryHandler.MSG_RETRY_REQUEST, locationRequestRetryDelay());
            }
        }
    };

    /**
     * Only builds the client; nothing connects until startLocationUpdates is called.
     */
    public GmsLocationClient(Context context) {
        mContext = context;

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void startLocationUpdates(LocationCallback callback) {
        // Only the most recent callback receives fixes; an earlier one is replaced.
        if (mLocationCallback != callback) {
            mLocationCallback = callback;
        }

        // TODO: check if LastKnownLocation is usable.
        if (mGoogleApiClient.isConnected()) {
            // When already connected, updates were requested in onConnected, so only the cached
            // location is pushed; otherwise connecting leads to onConnected, which registers the
            // request.
            updateLastKnownLocation();
        } else {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void close() {
        // Cancels pending connect retries so a delayed message cannot reconnect the client after
        // it is closed.
        if (mConnectRetryHandler != null) {
            mConnectRetryHandler.removeMessages(LocationRetryHandler.MSG_RETRY_CONNECT);
        }
        // Updates are removed only through a connected client; disconnect runs in either case.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
    }

    private Location getLastKnownLocation() {
        Location location = null;

        if (mGoogleApiClient.isConnected()) {
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        return location;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connection established");

        long lastLocationTimeStamp = Preferences.getLastLocationTimeStamp(mContext.getApplicationContext());

        int updateIntervalMs = LocationClient.UPDATE_INTERVAL_MS;
        int fastestIntervalMs = LocationClient.FASTEST_INTERVAL_MS;

        // Last location is stale: poll faster until a new location arrives
        if (System.currentTimeMillis() - lastLocationTimeStamp > LOCATION_STALE_THRESHOLD) {
            updateIntervalMs = LocationClient.START_UPDATE_INTERVAL_MS;
            fastestIntervalMs = LocationClient.START_FASTEST_INTERVAL_MS;
            mUsingFasterIntervals = true;
        }

        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LOCATION_REQUEST_PRIORITY)
                .setInterval(updateIntervalMs)
                .setFastestInterval(fastestIntervalMs);

        // In fast mode no displacement filter is set, because a one-mile filter would hold back
        // fixes until the device moved that far.
        if(!mUsingFasterIntervals) {
            locationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT);
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                locationRequest, this).setResultCallback(mLocationRequestResultCallback);

        // Pushes the cached location right away instead of waiting for the first update.
        updateLastKnownLocation();
    }

    private void updateLastKnownLocation() {
        Location location = getLastKnownLocation();

        // A cached fix goes through onLocationChanged, so it is saved, reaches the callback and,
        // in fast mode, already switches the request to slow intervals.
        if (location != null) {
            Log.d(TAG, "Last known Location: " + location.getLatitude() +
                    ", " + location.getLongitude());

            // Mock as if a regular location update
            //
            // LastKnownLocation is likely stale. So the wear should continue receiving location
            // updates to get more recent location before updating IWF.
            onLocationChanged(location);
        } else {
            Log.d(TAG, "Last known location not found.");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "connection to location client suspended");
        // Asks for a fresh connection after a suspension; connect() skips the call if one is
        // already under way.
        connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location changed: " + location.getLatitude() + ", "
                + location.getLongitude());

        // After the first fix in fast mode, the fast request is removed and replaced with the slow
        // intervals and the one-mile filter. Clearing the flag makes later fixes skip this step.
        if(mUsingFasterIntervals) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LOCATION_REQUEST_PRIORITY)
                    .setInterval(LocationClient.UPDATE_INTERVAL_MS)
                    .setFastestInterval(LocationClient.FASTEST_INTERVAL_MS)
                    .setSmallestDisplacement(SMALLEST_DISPLACEMENT);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    locationRequest, this).setResultCallback(mLocationRequestResultCallback);
            mUsingFasterIntervals = false;
        }

        // Saved through the application context so the stored location does not depend on the
        // caller's context.
        Preferences.setLastLocation(mContext.getApplicationContext(), location.getLatitude(), location.getLongitude());

        if (mLocationCallback != null) {
            mLocationCallback.onLocationChanged(location);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "connection to location client failed. Error: " + connectionResult.toString());
        if (mConnectRetryHandler == null) {
            mConnectRetryHandler = new LocationRetryHandler(new WeakReference<>(this));
        }
        // Each connection failure reads the shared backoff, so repeated failures wait 1, 1, 2, ...
        // up to 5 minutes before connect() is tried again.
        mConnectRetryHandler.sendEmptyMessageDelayed(LocationRetryHandler.MSG_RETRY_CONNECT, locationRequestRetryDelay());
    }
}

/*
 * Runs location tracking as a started service controlled by three intent actions, each sent
 * through a static helper. onCreate gets a LocationClient from LocationClientFactory. The start
 * and request actions begin updates only when fine location permission is granted, and the stop
 * action ends the service, whose onDestroy closes the client. Every fix is rebroadcast in-process
 * as a LOCATION_CHANGED intent carrying the Location.
 */
package com.motorola.loop.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.loop.utils.Log;

public class LocationProviderService extends Service implements LocationClient.LocationCallback{

    private static final String TAG = LocationProviderService.class.getSimpleName();

    public static final String ACTION_LOCATION_SERVICE_START = "com.motorola.loop.location.intent.action.START_LOCATION_SERVICE";
    public static final String ACTION_LOCATION_SERVICE_STOP = "com.motorola.loop.location.intent.action.STOP_LOCATION_SERVICE";
    public static final String ACTION_REQUEST_LOCATION = "com.motorola.loop.location.intent.action.REQUEST_LOCATION";

    /**
     * Static, so isRunning() answers for the process: true from onCreate until onDestroy.
     */
    private static boolean mRunning = false;

    private LocationClient locationClient;

    public static void sendActionStart(Context context) {
        Intent intent = new Intent(context, LocationProviderService.class);
        intent.setAction(ACTION_LOCATION_SERVICE_START);
        context.startService(intent);
    }

    /**
     * The stop request also goes through startService, so if the service is not running it is
     * created, gets a client, and then stops itself.
     */
    public static void sendActionStop(Context context) {
        Intent intent = new Intent(context, LocationProviderService.class);
        intent.setAction(ACTION_LOCATION_SERVICE_STOP);
        context.startService(intent);
    }

    public static void requestLocationUpdate(Context context) {
        Intent intent = new Intent(context, LocationProviderService.class);
        intent.setAction(ACTION_REQUEST_LOCATION);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "service created");
        locationClient = LocationClientFactory.getNewLocationClient(this);
        mRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY restarts can deliver a null intent, and intents without an action are
        // ignored, so neither case reaches the switch.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            Log.d(TAG, "service started: " + action);

            switch (action) {
                // Start and request behave the same: each call passes this service as the callback
                // again and, if the client is already connected, pushes the last known location.
                case ACTION_LOCATION_SERVICE_START:
                    if (hasLocationPermissions()) {
                        startLocationUpdates();
                    }
                    break;
                case ACTION_LOCATION_SERVICE_STOP:
                    // stopSelf leads to onDestroy, which closes the client and clears the running
                    // flag.
                    stopSelf();
                    break;
                case ACTION_REQUEST_LOCATION:
                    if (hasLocationPermissions()) {
                        startLocationUpdates();
                    }
                    break;
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "service destroyed");
        // The client is closed before the reference is dropped so its location updates and
        // connection are released.
        locationClient.close();
        locationClient = null;
        mRunning = false;
        super.onDestroy();
    }

    private void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates");
        locationClient.startLocationUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent();
        intent.setAction("com.motorola.loop.intent.action.LOCATION_CHANGED");
        intent.putExtra("com.motorola.loop.intent.extra.LOCATION", location);
        // LocalBroadcastManager delivers only to receivers registered inside this app process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private boolean hasLocationPermissions() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        boolean hasPermissions = true;

        // On denial the method returns false, so updates are not started, and a weather error
        // broadcast with error code 4 is sent each time the check fails.
        if (result != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Location permissions not granted");
            hasPermissions = false;

            Intent intent = new Intent("com.motorola.loop.dataProviders.weather.intent.action.WEATHER_ERROR");
            intent.putExtra("com.motorola.loop.dataProviders.weather.intent.extra.ERROR_CODE", 4);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        return hasPermissions;
    }

    public static boolean isRunning() {
        return mRunning;
    }
}

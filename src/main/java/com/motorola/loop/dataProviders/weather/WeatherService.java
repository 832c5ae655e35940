/*
 * Keeps weather data fresh on a background thread. An hourly elapsed-realtime alarm, locale
 * changes, start commands, location broadcasts and a connection broadcast all lead to
 * queueLocationForUpdate. It either rebroadcasts stored data when the last update is under 15
 * minutes old, or posts an MSG_UPDATE_WEATHER message to WeatherUpdateHandler on its own
 * HandlerThread. The handler fetches a forecast for the last known coordinates, stores it through
 * Weather and reports back through onWeatherUpdate, which broadcasts WEATHER_UPDATE or schedules a
 * retry with a growing delay. The receiver and handler reach the service only through one shared
 * WeakReference, and the retry set is touched from both the main thread and the handler thread.
 */
package com.motorola.loop.dataProviders.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.motorola.loop.complications.WeatherDataManager;
import com.motorola.loop.dataProviders.Preferences;
import com.motorola.loop.dataProviders.weather.model.AWWeatherModel;
import com.motorola.loop.location.LocationProviderService;
import com.motorola.loop.location.LocationUtil;
import com.motorola.loop.utils.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

/**
 * This service does following periodic tasks
 * - updates weather every {@link #PERIODIC_UPDATE_INTERVAL} ms
 * - maintains error states, retries etc.
 */
public final class WeatherService extends Service {
    static final boolean DEBUG_INTERVALS = false;
    /* Notification ids */
    static final int WEATHER_NOTIFICATION_ID = 1;
    static final int LOCATION_NOTIFICATION_ID = 2;

    /* Weather update intervals */
    static final int PERIODIC_UPDATE_INTERVAL = 3600000;
    /**
     * Delay in ms (5 s) before queued retries are re-posted once the connection broadcast reports
     * connected.
     */
    static final int RETRY_DELAY_ON_CONNECT = 5000;
    /**
     * 15 minutes; while the last stored update is younger than this, wasUpdatedRecently is true
     * and no fetch happens.
     */
    static final long WEATHER_UPDATE_MIN_WAIT_INTERVAL = 900000L;
    /**
     * 30 minutes; how long a location wait, or a run of fetch failures, may last before the stale
     * checks in the handler apply.
     */
    static final long INITIAL_WAIT_THRESHOLD = 1800000L;
    /**
     * 2 hours; with WEATHER_OBSOLETE_THRESHOLD (4 hours) it brackets the age at which a failing
     * fetch sends ERROR_WEATHER_STALE, e.g. last good data 3 hours old sends it, 5 hours old does
     * not.
     */
    static final long WEATHER_STALE_THRESHOLD = 7200000L;
    static final long WEATHER_OBSOLETE_THRESHOLD = 14400000L;
    /**
     * 10 hours; a stored location older than this is not used, and a new location is requested
     * instead.
     */
    public static final long LOCATION_STALE_THRESHOLD = 36000000L;

    /**
     * Error code carried in the WEATHER_ERROR local broadcast when a location wait or a failure
     * run passes the thresholds.
     */
    public static final int ERROR_WEATHER_STALE = 0x0003;
    public static final int ERROR_LOCATION_PERM = 0x0004;
    /**
     * Static so isRunning can be asked without an instance; true from the end of onCreate setup
     * until onDestroy.
     */
    private static boolean mRunning = false;
    static final int ONE_MINUTE_MS = 60*1000;
    /**
     * Compared against the distance between the last user location and the location of the last
     * weather fetch; 8046.72 m equals 5 miles.
     */
    static final float MIN_DISTANCE_THRESHOLD = 8046.72F; //5 miles

    //Static fields for keeping retry intervals
    /** retryIndex array is guaranteed to have more than 1 element. */
    static final int []RETRY_INTERVALS = {2, 2, 4, 4, 8, 8, 10, 12, 14, 15}; //In minutes
    /**
     * Shared by all locations and all instances: each failure advances it and any success resets
     * it to 0, so one location's success shortens the next delay for the others too.
     */
    static int retryIntervalIndex = 0;

    private Context mContext;
    private Handler mWeatherUpdateHandler;
    private BroadcastReceiver mReceiver;
    /**
     * Snapshot compared with the new configuration in onConfigurationChanged; copied so later
     * changes to the live object don't alter it.
     */
    private Configuration mOldConfig;
    /**
     * Set first in onDestroy so later callbacks stop posting messages to a handler whose looper is
     * quitting.
     */
    private boolean isDestroyed;
    /**
     * Kept only so onDestroy can quit the HandlerThread.
     */
    private Looper mLooper;
    //To avoid race conditions in which there can be more than one retry for a location
    private Set<String> locationsInRetryQueue;
    /**
     * The receiver and handler are built before registerTriggers and registerReceiver, so the
     * first alarm or broadcast already finds both in place.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("WeatherApp", "Creating weather service");
        // One weak reference is shared by receiver and handler; each checks get() for null before
        // calling back.
        final WeakReference<WeatherService> serviceWeakRef = new WeakReference<>(this);
        mContext = getApplicationContext();
        mOldConfig = new Configuration(getResources().getConfiguration());
        locationsInRetryQueue = new CopyOnWriteArraySet<>();
        mReceiver = new WeatherServiceReceiver(serviceWeakRef);
        // Messages on this thread are handled one at a time, so fetches and the handler's wait and
        // failure fields never run concurrently and network work stays off the main thread.
        HandlerThread thread = new HandlerThread("WeatherUpdateThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mLooper = thread.getLooper();
        mWeatherUpdateHandler = new WeatherUpdateHandler(mLooper, getApplicationContext(), serviceWeakRef);
        registerTriggers();
        registerReceiver();
        mRunning = true;
        WeatherDataManager.getInstance(this).registerReceiver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY restarts deliver a null intent, which must be tolerated here.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                Log.d("WeatherApp", "onStart command " + action);
                // A start request goes through the non-forced queue path, so it is skipped while a
                // retry for the current location is pending and answered from storage if data is
                // under 15 minutes old.
                if ("com.motorola.loop.dataProviders.weather.intent.action.START_WEATHER_SERVICE".equals(action)) {
                    //Trigger a weather update for the current location
                    queueLocationForUpdate("current_location");
                } else if ("com.motorola.loop.dataProviders.weather.intent.action.STOP_WEATHER_SERVICE".equals(action)) {
                    // Stopping leads to onDestroy, which cancels the alarm and quits the handler
                    // thread.
                    stopSelf();
                }
            }
        }
        return START_STICKY;
    }

    @Override
     public void onDestroy() {
        // Must come first, so posts racing with teardown are dropped by the isDestroyed checks.
        isDestroyed = true;
        cancelNotification(WEATHER_NOTIFICATION_ID);
        cancelNotification(LOCATION_NOTIFICATION_ID);
        unregisterTriggers();
        unregisterReceiver();
        // Pending and delayed updates and retries are dropped before quitSafely, which still lets
        // messages already due finish.
        mWeatherUpdateHandler.removeCallbacksAndMessages(null);
        mLooper.quitSafely();
         mRunning = false;
         WeatherDataManager.getInstance(this).unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The snapshot is replaced after diffing so the next change is compared against this
        // configuration, not the one from creation.
        int diffs = mOldConfig.diff(newConfig);
        mOldConfig = new Configuration(newConfig);
        if ((diffs & ActivityInfo.CONFIG_LOCALE) != 0) {
            Log.d("WeatherApp", "Updating weather forecast due to locale change.");
            // Sent as a normal broadcast, which the receiver handles like the hourly alarm; if
            // data is under 15 minutes old, it is only rebroadcast, not refetched.
            sendBroadcast(new Intent("com.motorola.loop.dataProviders.weather.intent.action.PERIODIC_UPDATE"));
        }
    }

    private void onLocationChanged(Location location) {
        cancelNotification(LOCATION_NOTIFICATION_ID);//Clear out prev loc error
        if (!isDestroyed) {
            // The Location itself is not passed on; the handler rereads stored locations from
            // Preferences.
            mWeatherUpdateHandler.sendEmptyMessage(WeatherUpdateHandler.MSG_LOCATION_CHANGED);
        }
    }

    /**
     * Called on the handler thread through sendUpdateStatus. Success clears the location's retry
     * entry, resets the shared backoff and broadcasts; failure schedules the next backoff retry.
     */
    private void onWeatherUpdate(String location, boolean success) {
        if (success) {
            cancelNotification(WEATHER_NOTIFICATION_ID);//Clear error state earlier
            if (locationsInRetryQueue.contains(location)) {
                locationsInRetryQueue.remove(location);
            }
            retryIntervalIndex = 0;//Reset retry time
            Log.d("WeatherApp", "Sending weather update broadcast");
            sendWeatherUpdateBroadcastForLocation(location);
        } else {
            postRetryAfterDelay(location, nextRetryInterval());
        }
    }

    /**
     * Example: last update 10 minutes ago gives 600000 < 900000, so true; 20 minutes ago gives
     * 1200000, so false. A timestamp in the future gives a negative difference and also returns
     * true.
     */
    public static final boolean wasUpdatedRecently(Context c, String locationKey) {
        long lastWeatherUpdateTimeStamp = Weather.getLastUpdateTimeStampForLocation(c, locationKey);
        if ((System.currentTimeMillis() - lastWeatherUpdateTimeStamp) < WEATHER_UPDATE_MIN_WAIT_INTERVAL) {
            return true;
        }
        return false;
    }

    /**
     * forceQueue is true because every location here is already in the retry set and the
     * non-forced path would skip it; iteration uses the set's snapshot, so removals from the
     * handler thread during the loop don't throw.
     */
    private void retryFailedUpdates(long delay) {
        for (String location : locationsInRetryQueue) {
            queueLocationForUpdate(location, true, delay);
        }
    }

    /** Queues a location for update if it wasn't queued already. Immediately
     *  sends a weather update broadcast if the location was updated within
     *  {@link #WEATHER_UPDATE_MIN_WAIT_INTERVAL ms}. */
    private void queueLocationForUpdate(String location) {
        queueLocationForUpdate(location, false);
    }
    /** Queues a location for update if it wasn't queued already. Immediately
     *  sends a weather update broadcast if the location was updated within
     *  {@link #WEATHER_UPDATE_MIN_WAIT_INTERVAL ms}. Forces the update if
     *  retry was queued for this location */
    private void queueLocationForUpdate(String location, boolean forceQueue) {
        queueLocationForUpdate(location, forceQueue, 0);//Queue and be executed immediately
    }

    /**
     * Negative delays are clamped to 0. Fresh data is answered with a broadcast and no message.
     * Otherwise a message is posted unless a retry is already pending, because that retry already
     * owns a message. Unlike postRetryAfterDelay, earlier messages are not removed here.
     */
    private void queueLocationForUpdate(String location, boolean forceQueue, long delay) {
        if (!isDestroyed) {
            long updateDelay = delay;
            if (updateDelay < 0) {
                updateDelay = 0;
            }
            if (wasUpdatedRecently(mContext, location)) {//send weather update broadcast immediately
                sendWeatherUpdateBroadcastForLocation(location);
            } else if(forceQueue || !locationsInRetryQueue.contains(location)) {
                Message msg = mWeatherUpdateHandler.obtainMessage(WeatherUpdateHandler.MSG_UPDATE_WEATHER, location);
                mWeatherUpdateHandler.sendMessageDelayed(msg, updateDelay);
            }
        }
    }

    /**
     * Ensures at most one scheduled retry per location: the location joins the retry set, any
     * earlier MSG_UPDATE_WEATHER for it is removed, and a new one is posted after the delay.
     */
    private void postRetryAfterDelay(String location, long delay) {
        if (!isDestroyed) {
            long updateDelay = delay;
            if (updateDelay < 0) {
                updateDelay = 0;
            }
            Log.d("WeatherApp", "Posting retry for location: " + location);
            if (!locationsInRetryQueue.contains(location)) {
                locationsInRetryQueue.add(location);
            }
            //Remove previous retry (if any) attempt
            mWeatherUpdateHandler.removeMessages(WeatherUpdateHandler.MSG_UPDATE_WEATHER, location);
            Message msg = mWeatherUpdateHandler.obtainMessage(WeatherUpdateHandler.MSG_UPDATE_WEATHER, location);
            mWeatherUpdateHandler.sendMessageDelayed(msg, updateDelay);
        }
    }

    /**
     * Converts minutes to ms and advances the index until the last slot. Successive failures wait
     * 2, 2, 4, 4, 8, 8, 10, 12, 14, 15, 15, … minutes; the first call returns 2 × 60000 = 120000.
     */
    private long nextRetryInterval() {
        long value = RETRY_INTERVALS[retryIntervalIndex]*ONE_MINUTE_MS;
        if (retryIntervalIndex < RETRY_INTERVALS.length-1) {
            retryIntervalIndex++;
        }
        return value;
    }

    /**
     * One receiver listens on two channels: the local manager for location changes and explicit
     * current-location requests, and the context for the alarm's PERIODIC_UPDATE (a PendingIntent
     * broadcast, not local) and the connection status.
     */
    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.loop.intent.action.LOCATION_CHANGED");
        filter.addAction("com.motorola.loop.dataProviders.weather.intent.action.UPDATE_CURRENT_LOCATION_CONDITIONS");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.motorola.loop.dataProviders.weather.intent.action.PERIODIC_UPDATE");
        localFilter.addAction("com.motorola.motoproxy.connection");
        mContext.registerReceiver(mReceiver, localFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        mContext.unregisterReceiver(mReceiver);
    }

    private void registerTriggers() {
        startWeatherUpdateAlarm();
    }

    private void unregisterTriggers() {
        stopWeatherUpdateAlarm();
    }

    /**
     * ELAPSED_REALTIME does not wake the device, so a due alarm waits until it is awake. The first
     * fire comes one hour after start, then roughly hourly, since the system may batch repeating
     * alarms.
     */
    private void startWeatherUpdateAlarm() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + PERIODIC_UPDATE_INTERVAL, PERIODIC_UPDATE_INTERVAL, genIntent("com.motorola.loop.dataProviders.weather.intent.action.PERIODIC_UPDATE"));
        Log.d("WeatherApp", "weather update alarm set for: " + PERIODIC_UPDATE_INTERVAL);
    }

    /**
     * Cancels because genIntent builds an equal PendingIntent (same action, request code 0).
     */
    private void stopWeatherUpdateAlarm() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(genIntent("com.motorola.loop.dataProviders.weather.intent.action.PERIODIC_UPDATE"));
        Log.d("WeatherApp", "stop weather update alarm");
    }

    /**
     * Request code 0 and no flags return the existing PendingIntent for an equal intent, which
     * lets start and stop refer to the same alarm.
     */
    private PendingIntent genIntent(String action) {
        Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(mContext, 0, intent, 0);
    }

    private void sendWeatherUpdateBroadcastForLocation(String location) {
        Log.d("WeatherApp", "Sending weather update broadcast for location :" + location);
        Intent intent = new Intent();
        intent.setAction("com.motorola.loop.dataProviders.weather.intent.action.WEATHER_UPDATE");
        // Only the location key is sent; receivers must read the weather data elsewhere.
        intent.putExtra("com.motorola.loop.dataProviders.weather.intent.extra.LOCATION_CODE", location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendNotification(int notifId) {
    }

    private void cancelNotification(int notifId) {
    }

    /**
     * Checks if this service is currently running.
     * @return true if running, false otherwise.
     */
    public static boolean isRunning() {
        return mRunning;
    }

    /** This handler does the weather updates. */
    private static class WeatherUpdateHandler extends Handler {
        static final int MSG_UPDATE_WEATHER = 0x0001;
        static final int MSG_LOCATION_CHANGED = 0x0002;
        /**
         * The handler is static, so the service reaches it only through this reference; it may be
         * cleared, making the forwarders below do nothing.
         */
        private WeakReference<WeatherService> serviceWeakRef;
        private Context mContext;
        /**
         * True once the current location was needed but missing or stale and a location request
         * was sent; the next MSG_LOCATION_CHANGED clears it and runs the update.
         */
        private boolean waitingForLocationUpdate;
        public WeatherUpdateHandler(Looper looper, Context c, WeakReference<WeatherService> service) {
            super(looper);
            mContext = c;
            serviceWeakRef = service;
            // One client serves all fetches, always on the handler thread.
            mClient = new AWClient();
        }
        private AWClient mClient;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOCATION_CHANGED:
                    // A location that arrives while waiting triggers the pending update at once;
                    // otherwise the update runs only if the user moved more than 5 miles from
                    // where weather was last fetched, e.g. 10000 > 8046.72 updates.
                    if (waitingForLocationUpdate) {
                        waitingForLocationUpdate = false;
                        waitingForLocationSinceTimeStamp = -1;
                        updateWeatherForLocation("current_location");
                    } else {
                        double[] currentUserLocation = Preferences.getLastLocation(mContext);
                        double[] currentWeatherLocation = Preferences.getLastWeatherUpdateLocation(mContext);
                        // If either stored position is missing, nothing happens.
                        if (currentUserLocation != null && currentWeatherLocation != null) {
                            float distance = LocationUtil.distanceBetween(currentUserLocation[0], currentUserLocation[1], currentWeatherLocation[0], currentWeatherLocation[1]);
                            if (distance > MIN_DISTANCE_THRESHOLD) {
                                Log.d("WeatherApp", "Distance threshold exceeded, requesting weather update for current location");
                                // Called directly rather than through queueLocationForUpdate, so
                                // the retry set is bypassed but the 15-minute skip still applies.
                                updateWeatherForLocation("current_location");
                            }
                        }
                    }
                    break;
                case MSG_UPDATE_WEATHER: {
                    // Guards against messages built without a location, which would otherwise fail
                    // in the cast.
                    if (msg.obj == null) {
                        Log.w("WeatherApp", "ERROR: Location not attached to message.");
                        break;
                    }
                    String location = (String) msg.obj;
                    updateWeatherForLocation(location);
                    break;
                }
            }
        }

        private void updateWeatherForLocation(String location) {
            updateWeatherForLocation(location, false);
        }

        /**
         * Only the "current_location" key is fetched; any other key leaves updateSuccess false.
         * Each waiting branch also reports failure, so a backoff retry keeps coming back here
         * until a location arrives. The skip branch reports nothing, so no broadcast and no retry
         * follow it.
         */
        private void updateWeatherForLocation(String location, boolean force) {
            Log.d("WeatherApp", "Trying to update weather for: " + location);
            boolean updateSuccess = false;
            if (force || !wasUpdatedRecently(mContext, location)) { //Skip the update if it was done recently
                if ("current_location".equals(location)) {
                    if (waitingForLocationUpdate) {
                        Log.d("WeatherApp", "Already waiting for location update.");
                        // Sends the stale error once per wait: after 30 minutes without a
                        // location, the timestamp is set to -1, which blocks repeats until a new
                        // wait begins.
                        if (waitingForLocationSinceTimeStamp != -1
                                && (System.currentTimeMillis() - waitingForLocationSinceTimeStamp) > INITIAL_WAIT_THRESHOLD) {
                            sendErrorIntent(ERROR_WEATHER_STALE);
                            waitingForLocationSinceTimeStamp = -1;
                        }
                    } else if (Preferences.getLastLocation(mContext) == null) {
                        Log.d("WeatherApp", "Location is not yet available, will wait for location update.");
                        waitingForLocationUpdate = true;
                        waitingForLocationSinceTimeStamp = System.currentTimeMillis();
                        //Send out a request for location update
                        requestCurrentLocation();
                    } else if ((System.currentTimeMillis() - Preferences.getLastLocationTimeStamp(mContext)) > LOCATION_STALE_THRESHOLD) {
                        Log.d("WeatherApp", "Location is stale, will wait for next location update.");
                        waitingForLocationUpdate = true;
                        waitingForLocationSinceTimeStamp = System.currentTimeMillis();
                        requestCurrentLocation();
                    } else {
                        updateSuccess = updateCurrentLocationWeatherInDB();
                        if (!updateSuccess) {
                            //We were supposed to update but we failed
                            if (firstWeatherFailureTimestamp == -1) {
                                //We didn't fail for this session yet. Good!
                                firstWeatherFailureTimestamp = System.currentTimeMillis();
                            } else if (!weatherFailureHandled){
                                //firstWeatherFailureTimestamp is set, check for stale weather condition
                                if ((System.currentTimeMillis() - firstWeatherFailureTimestamp) >
                                        INITIAL_WAIT_THRESHOLD) {
                                    //If it wasn't handled before, check for error state and notify
                                    long lastWeatherUpdateTimeStamp = Weather.getLastUpdateTimeStampForLocation(mContext, location);
                                    // Example: failures began at T and this one is at T + 31
                                    // minutes; last good data 3 hours old sends
                                    // ERROR_WEATHER_STALE, while data 5 hours old sets
                                    // weatherFailureHandled and stops further checks until a
                                    // success.
                                    long timeElapsedSinceLastUpdate = System.currentTimeMillis() - lastWeatherUpdateTimeStamp;
                                    if (timeElapsedSinceLastUpdate > WEATHER_OBSOLETE_THRESHOLD) {
                                        //We know we can't update and its too long since last update.
                                        weatherFailureHandled = true;
                                    } else if (timeElapsedSinceLastUpdate > WEATHER_STALE_THRESHOLD) {
                                        sendErrorIntent(ERROR_WEATHER_STALE);
                                    }
                                }
                            }
                        } else {
                            // A success ends the failure run, so the next failure starts a fresh
                            // 30-minute window.
                            firstWeatherFailureTimestamp = -1; //reset on success
                            weatherFailureHandled = false; //Reset handled state
                        }
                    }
                }
                Log.d("WeatherApp", "Update " + (updateSuccess ? "successful" : "failed"));
                sendUpdateStatus(updateSuccess, location);
            } else {
                Log.d("WeatherApp", "Recently updated weather for: " + location + ". Skipping !!");
            }
        }
        /**
         * -1 means no wait is running; compared against the current time to detect the 30-minute
         * wait.
         */
        private long waitingForLocationSinceTimeStamp = -1;
        /**
         * -1 means no failure since the last success; otherwise it holds when the current failure
         * run began.
         */
        private long firstWeatherFailureTimestamp = -1;
        private boolean weatherFailureHandled;

        /**
         * Returns true only if a valid model was fetched for the rounded coordinates and
         * Weather.updateCurrentWeatherConditions reports success; a missing location, a null or
         * invalid model, or a failed store all give false.
         */
        private boolean updateCurrentLocationWeatherInDB() {
            boolean weatherUpdated = false;
            double[] currentLocationLatLong = Preferences
                    .getLastLocation(mContext);
            if (currentLocationLatLong == null) {
                Log.d("WeatherApp", "Current location not available, can't update weather");
            } else {
                AWWeatherModel weather = mClient.getAwWeatherFromLocation(LocationUtil.latLongToString(LocationUtil.round(currentLocationLatLong)), "5day/");
                if (weather != null && weather.isValid()) {
                    weatherUpdated = Weather.updateCurrentWeatherConditions(mContext, weather, currentLocationLatLong);
                }
            }
            return weatherUpdated;
        }

        private void requestCurrentLocation() {
            // The wait is cleared only when the receiver's LOCATION_CHANGED path delivers
            // MSG_LOCATION_CHANGED.
            LocationProviderService.requestLocationUpdate(mContext);
        }

        private void sendNotification(int notifId) {
            WeatherService service = serviceWeakRef.get();
            if (service != null) {
                service.sendNotification(notifId);
            }
        }

        private void cancelNotification(int notifId) {
            WeatherService service = serviceWeakRef.get();
            if (service != null) {
                service.cancelNotification(notifId);
            }
        }

        /**
         * Forwards through the weak reference; the error is dropped if the service is gone.
         */
        private void sendErrorIntent(int code) {
            WeatherService service = serviceWeakRef.get();
            if (service != null) {
                service.sendErrorIntent(code);
            }
        }

        //Callback
        private void sendUpdateStatus(boolean success, String location) {
            // Runs on the handler thread, so onWeatherUpdate, its broadcast and its retry
            // scheduling run there too.
            WeatherService service = serviceWeakRef.get();
            if (service != null) {
                service.onWeatherUpdate(location, success);
            }
        }
    }

    private static class WeatherServiceReceiver extends BroadcastReceiver {
        private WeakReference<WeatherService> serviceWeakRef;

        public WeatherServiceReceiver(WeakReference<WeatherService> weakRef) {
            serviceWeakRef = weakRef;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // PERIODIC_UPDATE and UPDATE_CURRENT_LOCATION_CONDITIONS take the same non-forced
            // queue path for the current location.
            final String action = intent.getAction();
            if (action != null) {
                Log.d("WeatherApp", "Receiver: action: " + action);
                if ("com.motorola.loop.dataProviders.weather.intent.action.PERIODIC_UPDATE".equals(action)) {
                    updateCurrentLocationWeather();
                }  else if ("com.motorola.loop.dataProviders.weather.intent.action.UPDATE_CURRENT_LOCATION_CONDITIONS".equals(action)) {
                    updateCurrentLocationWeather();
                } else if ("com.motorola.loop.intent.action.LOCATION_CHANGED".equals(action)) {
                    Location newLocation = (Location) intent.getParcelableExtra("com.motorola.loop.intent.extra.LOCATION");
                    WeatherService service = serviceWeakRef.get();
                    // A location broadcast without the extra is ignored, so it neither clears a
                    // wait nor checks distance.
                    if (newLocation != null && service != null) {
                        service.onLocationChanged(newLocation);
                    }
                } else if ("com.motorola.motoproxy.connection".equals(action)
                        && intent.hasExtra("status_update")) {
                    // Only a reported connection (true) triggers retries; a disconnect or a
                    // missing extra does nothing.
                    boolean isConnected = intent.getBooleanExtra("status_update", false);
                    if (isConnected) {
                        WeatherService service = serviceWeakRef.get();
                        if (service != null) {
                            service.retryFailedUpdates(RETRY_DELAY_ON_CONNECT);
                        }
                    }
                }
            }
        }

        private void updateCurrentLocationWeather() {
            WeatherService service = serviceWeakRef.get();
            if (service != null) {
                service.queueLocationForUpdate("current_location");
            }
        }
    }

    public static final int ERROR_WEATHER_UNAVAILABLE = 1;
    public static final int ERROR_LOCATION_UNAVAILABLE = 2;
    /**
     * Sent locally, so only receivers registered with this app's LocalBroadcastManager see it;
     * called from the handler thread through its weak-reference forwarder.
     */
    public void sendErrorIntent(int code) {
        Intent intent = new Intent("com.motorola.loop.dataProviders.weather.intent.action.WEATHER_ERROR");
        intent.putExtra("com.motorola.loop.dataProviders.weather.intent.extra.ERROR_CODE", code);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}

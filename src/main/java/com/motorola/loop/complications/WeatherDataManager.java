/*
 * Fetches current weather for watch-face complications and asks the complication system to redraw
 * the affected complication ids. A fetch runs getWeatherData on a background HandlerThread. It
 * first tries stored conditions in the current language, then calls AWClient with the last saved
 * location. The result is posted back to the main handler, stored as the shared
 * mWeatherComplicationData, and used to refresh either the queued ids or every registered id. A
 * local broadcast receiver handles update and error actions from WeatherService, and a plain
 * counter of active complications decides when the location and weather services are started or
 * stopped.
 */
package com.motorola.loop.complications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.text.TextUtils;

import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.data.complications.WeatherComplicationData;
import com.motorola.loop.dataProviders.Preferences;
import com.motorola.loop.dataProviders.weather.AWClient;
import com.motorola.loop.dataProviders.weather.Weather;
import com.motorola.loop.dataProviders.weather.WeatherRequest;
import com.motorola.loop.dataProviders.weather.WeatherService;
import com.motorola.loop.dataProviders.weather.model.AWWeatherModel;
import com.motorola.loop.location.LocationProviderService;
import com.motorola.loop.location.LocationUtil;
import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WeatherDataManager {
    private static final String TAG = WeatherDataManager.class.getSimpleName();
    /**
     * Failure count at which queued ids are dropped even though the latest result still carries
     * status 3 or 2; see updatePendingComplication.
     */
    private static final int MAX_RETRY_REQUEST = 4;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static WeatherDataManager sInstance;
    /**
     * Result of the last completed fetch, or the object whose status the error broadcasts
     * overwrite in place; null until one of those happens.
     */
    WeatherComplicationData mWeatherComplicationData;
    /**
     * Ids waiting for a redraw after the next completed fetch; an id stays queued across fetches
     * until updatePendingComplication clears the list.
     */
    private List<Integer> mPendingUpdateList;
    /**
     * Every id registered through addComplicationUpdate; a forced fetch redraws all of these.
     */
    private List<Integer> mAllActiveComplicationList;
    /**
     * True from posting a fetch until its main-thread completion, so at most one
     * requestWeatherUpdate fetch is in flight.
     */
    private boolean mRunning = false;
    private boolean mForceAfterRun = false;
    private LocalBroadcastManager mBroadcastManager;
    private WeatherBroadcastReceiver mWeatherBroadcastReceiver;

    private Context mContext;
    private Handler mBackHandler;
    private Handler mMainHandler;
    /**
     * Failures are counted from the background thread and from the receiver, so it is changed only
     * through synchronized helpers or a block locked on this.
     */
    private int mNoOfRequestFailed = 0;
    /**
     * Completion time of the last fetch, used for the 60-second freshness check in
     * requestWeatherUpdate.
     */
    private long mLastReceivedTime;
    /**
     * Kept apart from mAllActiveComplicationList; only this counter gates the services, so callers
     * must pair increments and decrements themselves.
     */
    private int mTotActiveComplications;

    /**
     * Keeps the application context so the singleton does not hold an activity or service. new
     * Handler() binds to the looper of the calling thread, so the first getInstance call must come
     * from a thread that has a Looper, and all completions run there.
     */
    private WeatherDataManager(Context context) {
        mContext = context.getApplicationContext();

        HandlerThread updateThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        updateThread.start();
        mBackHandler = new Handler(updateThread.getLooper());

        mMainHandler = new Handler();

        mPendingUpdateList = new ArrayList<>();

        mAllActiveComplicationList = new ArrayList<>();

        mTotActiveComplications = 0;
    }

    /**
     * Called on the mMainHandler thread with the fetched data, which may hold an error status
     * instead of weather.
     */
    public interface WeatherUpdateListener {
        void onUpdate(WeatherComplicationData data);
    }

    /**
     * Each call creates a new receiver and overwrites the field, and unregisterReceiver removes
     * only the one stored last. This must run before unregisterReceiver, which relies on
     * mBroadcastManager being set here.
     */
    public void registerReceiver(){
        mWeatherBroadcastReceiver = new WeatherBroadcastReceiver();
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        IntentFilter broadcastFilter = new IntentFilter(
                "com.motorola.loop.dataProviders.weather.intent.action.WEATHER_UPDATE");
        broadcastFilter.addAction("com.motorola.loop.dataProviders.weather.intent.action.WEATHER_ERROR");
        mBroadcastManager.registerReceiver(mWeatherBroadcastReceiver, broadcastFilter);
    }

    public void unregisterReceiver(){
        mBroadcastManager.unregisterReceiver(mWeatherBroadcastReceiver);
    }


    public void incrementActiveComplicationsCount(){
        mTotActiveComplications++;
        Log.d(TAG, "incrementActiveComplicationsCount:" + mTotActiveComplications);
    }

    public void decrementActiveComplicationsCount(){
        mTotActiveComplications--;
        Log.d(TAG, "decrementActiveComplicationsCount:" + mTotActiveComplications);
    }

    public int getActiveWeatherComplications(){
        return mTotActiveComplications;
    }

    /**
     * Starts both services whenever the counter is nonzero, without checking whether they are
     * already running, unlike startWeatherService.
     */
    public void startLocationAndWeatherServices(){
        Log.d(TAG,"startLocationAndWeatherServices:" + mTotActiveComplications);

        if(mTotActiveComplications != 0){
            Log.d(TAG,"starting location service");
            LocationProviderService.sendActionStart(mContext);
            Log.d(TAG, "starting weather service");
            final Intent startIntent = new Intent(mContext, WeatherService.class);
            startIntent.setAction("com.motorola.loop.dataProviders.weather.intent.action.START_WEATHER_SERVICE");
            mContext.startService(startIntent);
        }
    }

    public void stopLocationAndWeatherServices(){
        Log.d(TAG,"stopLocationAndWeatherServices:" + mTotActiveComplications);

        //stop weather service and location service only when there is no active complication is running
        if(mTotActiveComplications <= 0) {
            if (WeatherService.isRunning()) {
                Log.d(TAG, "stoping weather service");
                final Intent startIntent = new Intent(mContext, WeatherService.class);
                startIntent.setAction("com.motorola.loop.dataProviders.weather.intent.action.STOP_WEATHER_SERVICE");
                mContext.startService(startIntent);
            }

            if (LocationProviderService.isRunning()) {
                Log.d(TAG, "stoping location service");
                LocationProviderService.sendActionStop(mContext);
            }
        }
    }

    /**
     * If the service is already running it is not restarted; it gets a local broadcast asking for
     * fresh current-location conditions. Its answer comes back as a WEATHER_UPDATE or
     * WEATHER_ERROR broadcast handled by WeatherBroadcastReceiver.
     */
    public void startWeatherService(){
        if(mTotActiveComplications != 0) {
            if (!WeatherService.isRunning()) {
                Log.d(TAG, "starting weather service");
                final Intent startIntent = new Intent(mContext, WeatherService.class);
                startIntent.setAction("com.motorola.loop.dataProviders.weather.intent.action.START_WEATHER_SERVICE");
                mContext.startService(startIntent);
            } else {
                Log.d(TAG, "weather service is already up, request weather update");
                final Intent updateConditionIntent = new Intent
                        ("com.motorola.loop.dataProviders.weather.intent.action.UPDATE_CURRENT_LOCATION_CONDITIONS");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(updateConditionIntent);
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls create one instance; later callers' contexts are
     * ignored.
     */
    public static synchronized WeatherDataManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WeatherDataManager(context);
        }
        return sInstance;
    }

    /**
     * Duplicates are ignored, so an id is redrawn once per completion however often it was queued.
     */
    public void addPendingComplicationUpdate(int complicationId) {
        if (!mPendingUpdateList.contains(complicationId)) {
            mPendingUpdateList.add(complicationId);
        }
    }

    public void addComplicationUpdate(int complicationId) {
        Log.d(TAG, complicationId + "addComplicationUpdate" + mAllActiveComplicationList);
        if (!mAllActiveComplicationList.contains(complicationId)) {
            mAllActiveComplicationList.add(complicationId);
        }
    }

    /**
     * The index is looked up first because remove(int) removes by position; passing the id
     * directly would remove the element at that index.
     */
    public void removeComplicationUpdate(int complicationId) {
        Log.d(TAG, complicationId + "removeComplicationUpdate" + mAllActiveComplicationList);
        int index = mAllActiveComplicationList.indexOf(complicationId);
        Log.d(TAG, complicationId + "index" + mAllActiveComplicationList);
        if (index >= 0) {
            mAllActiveComplicationList.remove(index);
        }
    }

    public WeatherComplicationData getWeatherComplicationData() {
        return mWeatherComplicationData;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * A non-forced call within 60 seconds of the last completion does nothing, not even queue its
     * id. For example, if the last fetch completed at t=0, a non-forced call at t=30 s is dropped,
     * and one at t=61 s proceeds. Ids of zero or below are never queued, which is why internal
     * refreshes pass 0 with force set.
     */
    public void requestWeatherUpdate(final int complicationId, final boolean force) {
        if (!force && (System.currentTimeMillis() - mLastReceivedTime < 60000)) {
            Log.d(TAG, "already have fresh data, stop weather request again");
        } else {
            if (complicationId > 0) {
                addPendingComplicationUpdate(complicationId);
            }
            Log.d(TAG, "requestWeatherUpdate: isRunning():" + isRunning());
            // Only one fetch is in flight at a time. A call made during a fetch still queues its
            // id, and that id is refreshed when the running fetch completes. A forced call made
            // during a fetch runs another forced fetch once the running one completes.
            if(!isRunning()) {
                mRunning = true;
                // The fetch blocks on network and storage, so it runs on the background looper.
                // Its result is posted back so that the flag, the stored data and the lists change
                // only on the main handler's thread.
                mBackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "requestWeatherUpdate: doInBackground:");
                        final WeatherComplicationData data = getWeatherData();

                        if (data != null) {
                            Log.d(TAG, "requestWeatherUpdate: data:" + data);
                            Log.d(TAG, data.getLocation() + "requestWeatherUpdate: status:"
                                    + data.getStatus());
                        }

                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is cleared before the follow-up check below so that the
                                // chained requestWeatherUpdate can start a new fetch instead of
                                // only setting mForceAfterRun again.
                                mRunning = false;
                                mWeatherComplicationData = data;
                                mLastReceivedTime = System.currentTimeMillis();
                                // A forced fetch redraws every registered id and leaves the queued
                                // list untouched; a non-forced fetch redraws and possibly clears
                                // the queued ids.
                                if (force) {
                                    //update all active complications
                                    updateAllComplications();
                                } else {
                                    updatePendingComplication();
                                }
                                // For example, if forced request A is running and forced request B
                                // arrives, B only sets this flag. When A completes and redraws, a
                                // new forced fetch starts here on B's behalf.
                                if (mForceAfterRun) {
                                    mForceAfterRun = false;
                                    requestWeatherUpdate(0, true);
                                }
                            }
                        });

                    }
                });
            } else if (force) {
                mForceAfterRun = true;
            }
        }
    }

    private synchronized void incrementRequestFailed() {
        mNoOfRequestFailed = mNoOfRequestFailed + 1;
    }

    private synchronized void resetRequestFailed() {
        mNoOfRequestFailed = 0;
    }

    /**
     * Unlike requestWeatherUpdate, this skips the freshness check and the mRunning guard, and each
     * call runs its own fetch. The result goes only to the listener and is not stored in
     * mWeatherComplicationData.
     */
    public void requestWeatherForeCast(WeatherUpdateListener listener) {
        mBackHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "requestWeatherForeCast: doInBackground:");
                final WeatherComplicationData data = getWeatherData();

                if (data != null) {
                    Log.d(TAG, "requestWeatherForeCast: data:" + data);
                    Log.d(TAG, data.getLocation() + "requestWeatherForeCast: status:"
                            + data.getStatus());
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdate(data);
                    }
                });
            }
        });
    }

    /**
     * Requires mWeatherComplicationData to be set. On success the model's icon id indexes
     * WEATHER_ICON_ARRAY. Statuses 3 and 2 share WEATHER_ERROR[1], status 4 uses WEATHER_ERROR[0],
     * and any other status returns 0.
     */
    public int getWeatherIconId() {
        int weatherIconId = 0;
        if (mWeatherComplicationData.getStatus() == ComplicationData.STATUS_SUCCESS) {
            weatherIconId = Resources.WEATHER_ICON_ARRAY[mWeatherComplicationData.getWeatherIconId()];
        } else if (mWeatherComplicationData.getStatus() == 1) {
            weatherIconId = Resources.WEATHER_ICON_ARRAY[0];
        } else if (mWeatherComplicationData.getStatus() == 4) {
            weatherIconId = Resources.WEATHER_ERROR[0];
        } else if (mWeatherComplicationData.getStatus() == 3) {
            weatherIconId = Resources.WEATHER_ERROR[1];
        } else if (mWeatherComplicationData.getStatus() == 2) {
            weatherIconId = Resources.WEATHER_ERROR[1];
        }
        return weatherIconId;
    }

    /**
     * The stored temperature is treated as Fahrenheit. It is converted only when the unit is
     * non-empty and not "Fahrenheit"; for example, 77 becomes (77 - 32) * 5 / 9 = 25, giving
     * "25°". A null, zero or negative temperature leaves "--". Status 1 also gives "--", and every
     * other non-success status gives an empty string.
     */
    public String getWeatherTemperature(String defaultTempUnit) {
        String weatherText = "--";
        Log.d(TAG, "mWeatherComplicationData.getStatus()" + mWeatherComplicationData.getStatus());
        if (mWeatherComplicationData.getStatus() == ComplicationData.STATUS_SUCCESS) {
            int temp = 0;
            if (getWeatherComplicationData().getCurrentTemperature() != null) {
                temp = getWeatherComplicationData().getCurrentTemperature();
            }

            if (temp > 0) {
                if (!TextUtils.isEmpty(defaultTempUnit) && !defaultTempUnit.equalsIgnoreCase(
                        "Fahrenheit")) {

                    weatherText = Integer.toString(Math.round((temp - 32) * 5.0f / 9.0f)) + "°";
                } else {
                    weatherText = Integer.toString(temp) + "°";
                }
            }


        } else if (mWeatherComplicationData.getStatus() == 1) {
            weatherText = "--";
        } else if (mWeatherComplicationData.getStatus() == 4) {
            weatherText = "";

        } else if (mWeatherComplicationData.getStatus() == 3) {
            weatherText = "";

        } else {
            weatherText = "";
        }
        return weatherText;
    }

    private WeatherComplicationData getWeatherData() {
        // Starts with default status; only the location and fetch failure paths below set an
        // explicit error status.
        WeatherComplicationData weatherFullData = new WeatherComplicationData();

        // Use the cached conditions if they were updated recently
        if (WeatherService.wasUpdatedRecently(mContext, "current_location")) {
            final Weather.ConditionsRow conditionsRow = Weather.getConditionsRowForLocation(
                    mContext, "current_location");

            // Cached data is only used when it is in the current language
            if (conditionsRow != null && conditionsRow.getLanguageCode() != null &&
                    conditionsRow.getLanguageCode().equals(Locale.getDefault().getLanguage())) {
                Log.d(TAG, "conditionsRow" + conditionsRow);
                if (conditionsRow != null && conditionsRow.getModel() != null &&
                        conditionsRow.getModel().isValid()) {
                    weatherFullData.setWeather(conditionsRow.getModel(),
                            conditionsRow.getTimeStamp());
                    return weatherFullData;
                }
            }
        }

        // No usable cache, so the code falls back to a direct request built from the location
        // saved in Preferences.
        double[] lastLocation = Preferences.getLastLocation(mContext);
        long lastLocationTime = Preferences.getLastLocationTimeStamp(mContext);
        Log.d(TAG, lastLocationTime + "locationTimeStamp" +
                (System.currentTimeMillis() - lastLocationTime));
        // The last location is used only if it is at most ten hours old
        if (lastLocation != null && System.currentTimeMillis() - lastLocationTime <=
                36000000L) {
            AWClient client = new AWClient();
            // The location is rounded before it is turned into the request string. The forecast
            // segment comes from a FIVE_DAYS request, which forecastDayStringFromRequest maps to
            // "5day/".
            final String awReqLocStr = (LocationUtil.latLongToString(LocationUtil.round(lastLocation)));

            final AWWeatherModel model = client.getAwWeatherFromLocation(awReqLocStr,
                    forecastDayStringFromRequest(new WeatherRequest(WeatherRequest
                            .ForecastPeriod.FIVE_DAYS)));

            boolean updateSuccessfull = false;
            if (model != null && model.isValid()) {
                Log.d(TAG, "weather.isValid , update");

                // Storing the model lets calls inside the cache window take the cached path above
                // instead of the network.
                updateSuccessfull = Weather.updateCurrentWeatherConditions(mContext,
                        model, lastLocation);
            }
            // On failure the status becomes 2 and the failure count grows. startWeatherService
            // then starts the service or asks it for an update, and its answer arrives later as a
            // broadcast.
            if (!updateSuccessfull) {
                incrementRequestFailed();
                Log.d(TAG, "ERROR_WEATHER_FAIL" + model);
                weatherFullData.setStatus(2);
                startWeatherService();
            }
            weatherFullData.setWeather(model, System.currentTimeMillis());
        } else {
            // Without a location at most ten hours old, status 3 is returned immediately. The
            // services are started and a location fix requested, and a later fetch picks up the
            // saved location.
            weatherFullData.setStatus(3);
            incrementRequestFailed();
            Log.d(TAG, "ERROR_LOCATION_FAIL");
            startLocationAndWeatherServices();
            LocationProviderService.requestLocationUpdate(mContext);
        }
        return weatherFullData;
    }

    /**
     * Returns the path segment for the period; a null request, a null period or any other period
     * gives null.
     */
    private String forecastDayStringFromRequest(WeatherRequest request) {
        String forecastDays = null;
        if (request != null) {
            WeatherRequest.ForecastPeriod period = request.getForecastPeriod();
            if (period != null) {
                switch (period) {
                    case ONE_DAY:
                        forecastDays = "1day/";
                        break;
                    case FIVE_DAYS:
                        forecastDays = "5day/";
                        break;
                    default:
                        break;
                }
            }
        }
        return forecastDays;
    }

    /**
     * Each queued id gets a ProviderUpdateRequester request, so the system asks
     * WeatherComplicationProvider for new data. For example, after failures the count goes to 3,
     * which is below 4, so the ids stay queued; the next failure makes it 4, and the list is
     * cleared and the count reset.
     */
    private void updatePendingComplication() {
        Log.d(TAG, "updatePendingComplication");
        ComponentName weatherComplication = new ComponentName(mContext, WeatherComplicationProvider.class);
        for (Integer id : mPendingUpdateList) {
            ProviderUpdateRequester requester = new ProviderUpdateRequester(mContext, weatherComplication);
            requester.requestUpdate(id);
            Log.d(TAG, "updatePendingComplication" + id);
        }
        // Locks on this like the synchronized counter helpers, so the check and reset cannot
        // interleave with an increment from the background thread.
        synchronized (this) {
            if (mWeatherComplicationData != null && (!(mWeatherComplicationData.getStatus()
                    == 3 || mWeatherComplicationData.getStatus()
                    == 2) || mNoOfRequestFailed >=
                    MAX_RETRY_REQUEST)) {

                mPendingUpdateList.clear();
                mNoOfRequestFailed = 0;
            }
        }
    }

    /**
     * Redraws every registered id without touching the queued list or the failure count.
     */
    public void updateAllComplications() {
        Log.d(TAG, "updateAllComplications");
        ComponentName weatherComplication = new ComponentName(mContext, WeatherComplicationProvider.class);
        for (Integer id : mAllActiveComplicationList) {
            ProviderUpdateRequester requester = new ProviderUpdateRequester(mContext, weatherComplication);
            requester.requestUpdate(id);
            Log.d(TAG, "updateAllComplications" + id);
        }
    }

    /**
     * Status 4 builds an intent with the location-permission action; every other status opens
     * WeatherForecastActivity. Using the complication id as the request code gives each
     * complication its own pending intent, and FLAG_UPDATE_CURRENT replaces the extras of a
     * matching existing one.
     */
    public PendingIntent getComplicationUpdatePendingIntent(int id, int status) {
        Intent intent;
        if (status == 4) {
            intent = new Intent("com.motorola.loop.watchface.ACTION_REQUEST_LOCATION_PERMISSION");
        } else {
            intent = new Intent(mContext, WeatherForecastActivity.class);
        }
        // For the forecast screen, a new action each time makes the intent differ from earlier
        // ones, so the update flag cannot reuse an older intent for this id. The complication id
        // is used as the request code.
        if (status != 4) {
            intent.setAction(String.valueOf(System.currentTimeMillis()));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("android.support.wearable.complications.EXTRA_COMPLICATION_ID", id);
        PendingIntent launchPendingIntent = PendingIntent.getActivity(
                mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return launchPendingIntent;
    }

    /**
     * An inner class so it can call the manager's request and update methods and reach its shared
     * fields directly.
     */
    public class WeatherBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "WeatherBroadcastReceiver:receiver:action: "+ action);
            if(action != null) {
                if (action.equals("com.motorola.loop.dataProviders.weather.intent.action.WEATHER_UPDATE")) {
                    intent.getStringExtra(
                            "com.motorola.loop.dataProviders.weather.intent.extra.LOCATION_CODE");
                    // An update broadcast means the service stored fresh conditions. A forced
                    // request then reads them through the cached path and redraws all ids, and the
                    // failure count is reset.
                    requestWeatherUpdate(0, true);
                    resetRequestFailed();
                } else if (action.equals("com.motorola.loop.dataProviders.weather.intent.action.WEATHER_ERROR")) {
                    int errorCode = intent.getIntExtra(
                            "com.motorola.loop.dataProviders.weather.intent.extra.ERROR_CODE", 0);

                    // Creates an empty data object so an error status can be recorded even before
                    // any fetch has completed. The status is written into the shared object, so
                    // getWeatherIconId and getWeatherTemperature see it at once.
                    if (mWeatherComplicationData == null) {
                        mWeatherComplicationData = new WeatherComplicationData();
                    }
                    // Error codes 1 and 2 become statuses 2 and 3 and count as failures. Codes 3
                    // and 4 become statuses 1 and 4 and reset the count. Any other code leaves the
                    // status as it was.
                    switch (errorCode) {
                        case 1:
                            mWeatherComplicationData.setStatus(2);
                            incrementRequestFailed();
                            break;
                        case 2:
                            mWeatherComplicationData.setStatus(3);
                            incrementRequestFailed();
                            Log.d(TAG, "WeatherBroadcastReceiver:mNoOfLocationRequestFailed: "+ mNoOfRequestFailed);
                            break;
                        case 3:
                            mWeatherComplicationData.setStatus(1);
                            resetRequestFailed();
                            break;
                        case 4:
                            mWeatherComplicationData.setStatus(4);
                            resetRequestFailed();
                            break;
                        default:
                            break;
                    }
                    // Queued ids are redrawn with the new status. Whether they stay queued follows
                    // the status and failure-count rule in updatePendingComplication.
                    updatePendingComplication();
                }
            }
        }
    }
}

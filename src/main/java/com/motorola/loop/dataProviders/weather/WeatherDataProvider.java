/*
 * Supplies weather complication data to one subscribed client. startDataProvider starts the
 * location service and WeatherService, registers a local broadcast receiver for update and error
 * actions, and broadcasts a request for current-location conditions. The receiver then reads the
 * stored conditions row, or maps an error code to a status, and pushes the result to the client.
 * requestSingleUpdate works apart from that flow: a background task returns recent stored
 * conditions or fetches new ones for the last saved location, and hands the result to a weakly
 * held client on the main thread. stopDataProvider undoes start and depends on the broadcast
 * manager that start sets.
 */
package com.motorola.loop.dataProviders.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.data.complications.WeatherComplicationData;
import com.motorola.loop.dataProviders.IDataProvider;
import com.motorola.loop.dataProviders.IDataProviderClient;
import com.motorola.loop.dataProviders.Preferences;
import com.motorola.loop.dataProviders.Request;
import com.motorola.loop.dataProviders.weather.model.AWWeatherModel;
import com.motorola.loop.location.LocationProviderService;
import com.motorola.loop.location.LocationUtil;
import com.motorola.loop.utils.Log;
import com.motorola.transport.SerialExecutor;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class WeatherDataProvider implements IDataProvider {
    private static final String TAG = "WeatherApp";

    /**
     * Shared by every provider instance; each requestSingleUpdate task is submitted here, wrapping
     * AsyncTask's thread pool.
     */
    private static final Executor SERIAL_EXECUTOR = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    /**
     * Only one client is held, so a later subscribeClient replaces the earlier one;
     * stopDataProvider does not clear it.
     */
    private IDataProviderClient mClient = null;

    private Context mContext;
    /**
     * PENDING until started, RUNNING after startDataProvider, STOPPED after stopDataProvider;
     * subscribeClient accepts clients only while RUNNING.
     */
    private IDataProvider.Status mStatus = Status.PENDING;
    /**
     * Created once and reused across restarts, so the instance unregistered in stopDataProvider is
     * the one that was registered.
     */
    private WeatherBroadcastReceiver mWeatherBroadcastReceiver = null;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Last data sent to the client; the error path sets its status, keeping the weather it already
     * holds.
     */
    private WeatherComplicationData mWeatherData;

    public WeatherDataProvider(Context context) {
        mContext = context;
    }

    /**
     * Builds data from the stored conditions row for the given location code; if the row or its
     * model is missing, nothing is sent and mWeatherData keeps its old value.
     */
    private void updateClientsWithWeatherUpdate(String locationCode) {
        Weather.ConditionsRow cr = Weather.getConditionsRowForLocation(mContext, locationCode);
        if (cr != null && cr.model != null) {
            // A new object is built on each update instead of reusing one whose status an earlier
            // error may have changed.
            mWeatherData = new WeatherComplicationData();
            mWeatherData.setWeather(cr.model, cr.timeStamp);

            if (mClient != null) {
                mClient.onUpdate(mWeatherData);
            }
        }
    }

    /**
     * Steps run in order: start location updates, start WeatherService, register the receiver,
     * tell the client, then ask for conditions, so the reply to that request finds the receiver
     * already registered. Always returns 0.
     */
    @Override
    public int startDataProvider(Context context) {
        Log.d(TAG, "DataProvider: start");

        if (mWeatherBroadcastReceiver == null) {
            mWeatherBroadcastReceiver = new WeatherBroadcastReceiver();
        }

        // stopDataProvider uses this field, so start must run before stop.
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        LocationProviderService.sendActionStart(mContext);

        Intent i = new Intent(mContext, WeatherService.class);
            i.setAction("com.motorola.loop.dataProviders.weather.intent.action.START_WEATHER_SERVICE");
            mContext.startService(i);


        // Register broadcast receiver to be notified of new weather updates.
        IntentFilter intentFilter = new IntentFilter("com.motorola.loop.dataProviders.weather.intent.action.WEATHER_UPDATE");
        intentFilter.addAction("com.motorola.loop.dataProviders.weather.intent.action.WEATHER_ERROR");
        mBroadcastManager.registerReceiver(mWeatherBroadcastReceiver, intentFilter);

        // mClient is set only by subscribeClient, which needs RUNNING, so on a first start this is
        // skipped; after a stop and restart a client that was kept is told.
        if (mClient != null) {
            mClient.onStart(0, ComplicationData.Type.WEATHER);
        }

        // Requests fresh current-location conditions; the answer comes back as a WEATHER_UPDATE or
        // WEATHER_ERROR broadcast to the receiver.
        Intent i2 = new Intent("com.motorola.loop.dataProviders.weather.intent.action.UPDATE_CURRENT_LOCATION_CONDITIONS");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i2);

        // Set last, so subscribeClient calls before this point are refused.
        mStatus = Status.RUNNING;
        return 0;
    }

    /**
     * Reverses startDataProvider: unregisters the receiver, stops location updates and
     * WeatherService, then tells the client. Always returns 0.
     */
    @Override
    public int stopDataProvider() {
        Log.d(TAG, "DataProvider: stop");

        mStatus = Status.STOPPED;

        // Stop receiving weather update from the WeatherProvider
        mBroadcastManager.unregisterReceiver(mWeatherBroadcastReceiver);

        // Stop receiving location update from the LocationProvider
        LocationProviderService.sendActionStop(mContext);

        // Stop the Weather service
        Intent i = new Intent(mContext, WeatherService.class);
        mContext.stopService(i);

        if (mClient != null) {
            mClient.onStop(0, ComplicationData.Type.WEATHER);
        }

        return 0;
    }

    /**
     * A null request is accepted; any other type that is not a WeatherRequest throws. Returns 3
     * when the provider is not RUNNING and 0 otherwise, and then broadcasts an update request so
     * the new client soon gets data through the receiver.
     */
    @Override
    public <T extends Request> int subscribeClient(T request, IDataProviderClient client) {
        if (request != null && !(request instanceof WeatherRequest)) {
            throw new IllegalArgumentException(
                    "request should be an instance of WeatherRequest");
        }

        if (Status.RUNNING != mStatus) {
            Log.e(TAG, "ERROR: " + WeatherDataProvider.class.getSimpleName()
                    + " not running, can't subscribe client. Start provider first.");

            return 3;
        }

        mClient = client;

        // Request for an update.
        Intent i = new Intent("com.motorola.loop.dataProviders.weather.intent.action.UPDATE_CURRENT_LOCATION_CONDITIONS");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);

        return 0;
    }

    /**
     * Only the current client can unsubscribe; null or any other client is ignored.
     */
    @Override
    public void unsubscribeClient(IDataProviderClient client) {
        if (client == null || client != mClient) {
            // No need to do anything here
            return;
        }

        mClient = null;
    }

    /**
     * Does not depend on start or subscription state. Returns 0 at once and delivers the result
     * later through the task's onPostExecute; a null request means no forecast period is sent with
     * the fetch.
     */
    @Override
    public <T extends Request> int requestSingleUpdate(
            T request, IDataProviderClient client) {

        Log.d(TAG, "DataProvider: requestUpdate");

        if (client == null) {
            throw new NullPointerException("Client can't be null");
        }

        if (request != null && !(request instanceof WeatherRequest)) {
            throw new IllegalArgumentException(
                    "request should be an instance of WeatherRequest");
        }

        // The type check above guarantees this cast succeeds; a null request is passed through as
        // null.
        WeatherRequestTask task = new WeatherRequestTask(mContext,
                (WeatherRequest) request,
                client);
        task.executeOnExecutor(SERIAL_EXECUTOR);

        return 0;
    }

    /**
     * Static so it holds no reference to the provider; the client is held weakly, so if it is
     * collected before the task ends the result is dropped.
     */
    private static class WeatherRequestTask extends AsyncTask<Void, Void, WeatherComplicationData> {
        private Context mContext;
        private WeatherRequest mRequest;
        private WeakReference<IDataProviderClient> mClientWeakRef;

        public WeatherRequestTask(Context context, WeatherRequest request,
                                    IDataProviderClient client) {
            mContext = context;
            mRequest = request;
            if (client != null) {
                mClientWeakRef = new WeakReference<>(client);
            }
        }

        /**
         * Three outcomes: valid recent stored conditions; status 3 when there is no saved location
         * or it is older than 10 hours; status 2 when the fetch fails or the model cannot be
         * stored. Otherwise the fresh model is returned with the current time.
         */
        @Override
        protected WeatherComplicationData doInBackground(Void... params) {
            IDataProviderClient client = getClient();
            if (client == null) {
                // Nothing we can do...
                return null;
            }

            WeatherComplicationData weatherData = new WeatherComplicationData();

            // Check if we have a recently updated weather condition which is valid and return.
            if (WeatherService.wasUpdatedRecently(mContext,
                    "current_location")) {
                Weather.ConditionsRow cr = Weather.getConditionsRowForLocation(
                        mContext, "current_location");

                // A stored row is used only if its model passes isValid; otherwise the code goes
                // on to fetch from the network.
                if (cr != null && cr.model != null && cr.model.isValid()) {
                    // Return.
                    weatherData.setWeather(cr.model, cr.timeStamp);
                    return weatherData;
                }

                // If we're here, either the weather data isn't there or is not valid.
                // We'll try and make a call next.
            }

            long locationTimestamp;
            double[] location = Preferences.getLastLocation(mContext);
            locationTimestamp = Preferences.getLastLocationTimeStamp(mContext);
            // 10 hours is 36,000,000 ms; for example, a location saved 11 hours ago gives
            // 39,600,000 > 36,000,000 and yields status 3 without a fetch.
            if (location == null || (System.currentTimeMillis() - locationTimestamp > DateUtils.HOUR_IN_MILLIS*10)) {
                // Invalid or old location timestamp;
                weatherData.setStatus(3);
                return weatherData;
            }

            // The location is rounded before it is formatted for the query string.
            String locStr = LocationUtil.latLongToString(LocationUtil.round(location));

            AWClient awClient = new AWClient();
            // The forecast segment is null when the request has no period.
            AWWeatherModel awModel = awClient.getAwWeatherFromLocation(locStr,
                    forecastDayStringFromRequest(mRequest));

            // Handle the case where we're not able to get back a valid reply.
            if (awModel == null || !awModel.isValid() ||
                    !Weather.updateCurrentWeatherConditions(mContext, awModel, location)) {
                weatherData.setStatus(2);
                return weatherData;
            }

            // Return
            weatherData.setWeather(awModel, System.currentTimeMillis());
            return weatherData;
        }

        /**
         * Runs on the main thread. The weak reference is read again because the client may have
         * been collected while the background work ran; data is null only when the client was
         * already gone at the start.
         */
        @Override
        protected void onPostExecute(WeatherComplicationData data) {
            super.onPostExecute(data);
            Log.d(TAG, "DataProvider: requestTask: data status: " +
                    (data != null ? data.getStatus() : "null"));

            IDataProviderClient client = getClient();
            if (client != null) {
                client.onUpdate(data);
            }
        }

        private IDataProviderClient getClient() {
            return mClientWeakRef == null ? null : mClientWeakRef.get();
        }

        /**
         * Maps ONE_DAY to "1day/" and FIVE_DAYS to "5day/"; a null request or period gives null.
         */
        private String forecastDayStringFromRequest(WeatherRequest request) {
            String period = null;
            if (request != null) {
                WeatherRequest.ForecastPeriod forecastPeriod = request.getForecastPeriod();
                if (forecastPeriod != null) {
                    switch (forecastPeriod) {
                        case ONE_DAY:
                            period = "1day/";
                            break;
                        case FIVE_DAYS:
                            period = "5day/";
                            break;
                    }
                }
            }

            return period;
        }
    }

    /**
     * Receiver to receive notification from Weather provider about any updates in the weather.
     */
    public class WeatherBroadcastReceiver extends BroadcastReceiver {
        /**
         * Inner class, so it calls the provider's update method and shares its mClient and
         * mWeatherData. Other actions are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "DataProvider:receiver:action: " + action);

            if (action != null) {
                if (action.equals("com.motorola.loop.dataProviders.weather.intent.action.WEATHER_UPDATE")) {
                    // Received a new weather update. Notify client about the update.
                    String locationCode
                            = intent.getStringExtra("com.motorola.loop.dataProviders.weather.intent.extra.LOCATION_CODE");
                    // If the extra is missing, a null location code is passed on.
                    updateClientsWithWeatherUpdate(locationCode);

                } else if (action.equals("com.motorola.loop.dataProviders.weather.intent.action.WEATHER_ERROR")) {
                    // Received an error from WeatherProvider update. Notify client about
                    // the error.
                    int errCode = intent.getIntExtra("com.motorola.loop.dataProviders.weather.intent.extra.ERROR_CODE",
                            0);

                    // Created here when an error arrives before any successful update.
                    if (mWeatherData == null) {
                        mWeatherData = new WeatherComplicationData();
                    }

                    // Map the service error code to a complication status.
                    switch (errCode) {
                        // Error 1 maps to status 2, 2 to 3, 3 to 1 and 4 to 4; any other code,
                        // including the default 0, leaves the status unchanged.
                        case 1:
                            mWeatherData.setStatus(2);
                            break;
                        case 2:
                            mWeatherData.setStatus(
                                    3);
                            break;
                        case 3:
                            mWeatherData.setStatus(
                                    1);
                            break;
                        case 4:
                            mWeatherData.setStatus(
                                    4);
                            break;
                    }

                    // The client is notified even when the error code left the status unchanged.
                    if (mClient != null) {
                        mClient.onUpdate(mWeatherData);
                    }
                }
            }
        }
    }
}

/*
 * Supplies one client with calendar events for the next 24 hours. startDataProvider registers
 * CalendarBroadcastReceiver for changes to the wearable calendar provider and for the
 * REFRESH_CALENDER action. Each of those broadcasts, plus every start and every successful
 * subscribe, asks LoadCalendarIntentService to run a query. The service returns its result through
 * CalendarUpdateReceiver on the main looper, which passes it to onResult and then to the client.
 * Both receivers reach the provider only through one shared WeakReference.
 */
package com.motorola.loop.dataProviders.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.wearable.provider.WearableCalendarContract;

import com.motorola.loop.data.complications.CalendarComplicationData;
import com.motorola.loop.data.complications.ComplicationData;
import com.motorola.loop.dataProviders.IDataProvider;
import com.motorola.loop.dataProviders.IDataProviderClient;
import com.motorola.loop.dataProviders.Request;
import com.motorola.loop.utils.Log;

import java.lang.ref.WeakReference;

public class CalendarDataProvider implements IDataProvider {
    static final String TAG = CalendarDataProvider.class.getSimpleName();

    public static final String REFRESH_CALENDER = "com.motorola.loop.REFRESH_CALENDAR_PROVIDER";

    private final ResultReceiver mCalendarUpdateResultReceiver;
    private final CalendarBroadcastReceiver mCalendarBroadcastReceiver;
    private IDataProviderClient mClient;
    private Status mStatus = Status.PENDING;
    private final Context mContext;

    /**
     * This receiver travels to LoadCalendarIntentService in an intent extra, and the service
     * reports its results back through it.
     */
    final ResultReceiver getResultReceiver(){
        return mCalendarUpdateResultReceiver;
    }

    /**
     * Results are dropped before start, after stopDataProvider, or while no client is subscribed.
     */
    final void onResult(CalendarComplicationData compData) {
        if (Status.RUNNING == mStatus) {
            if (mClient != null) {
                mClient.onUpdate(compData);
            }
        }
    }

    /**
     * Its two constants form the contract with LoadCalendarIntentService, which puts the data
     * under KEY_CALENDAR_DATA and sends RESULT_UPDATE_SUCCESS.
     */
    static class CalendarUpdateReceiver extends ResultReceiver {
        static final int RESULT_UPDATE_SUCCESS = 1;
        static final String KEY_CALENDAR_DATA = "calendar_data";

        /**
         * The reference is weak, so a pending result does not keep a discarded provider alive. If
         * the provider has been collected, the result is ignored.
         */
        private WeakReference<CalendarDataProvider> mProviderWeakRef;

        public CalendarUpdateReceiver(Handler handler, WeakReference<CalendarDataProvider> providerWeakRef) {
            super(handler);
            mProviderWeakRef = providerWeakRef;
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Any result code other than RESULT_UPDATE_SUCCESS is ignored.
            switch (resultCode) {
                case RESULT_UPDATE_SUCCESS:
                    final CalendarDataProvider provider = mProviderWeakRef.get();
                    if (provider != null) {
                        CalendarComplicationData data =
                                (CalendarComplicationData) resultData.get(KEY_CALENDAR_DATA);
                        provider.onResult(data);
                    }
                    break;
            }
        }
    }

    /**
     * startDataProvider registers this receiver twice with two filters, so the single
     * unregisterReceiver call in stopDataProvider removes both registrations.
     */
    static class CalendarBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<CalendarDataProvider> mProviderWeakRef;

        public CalendarBroadcastReceiver(WeakReference<CalendarDataProvider> providerWeakRef) {
            mProviderWeakRef = providerWeakRef;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                final String action = intent.getAction();
                // The filter already restricts the scheme and authority; this check accepts only
                // an intent whose data equals WearableCalendarContract.CONTENT_URI exactly.
                if (action.equals(Intent.ACTION_PROVIDER_CHANGED)
                        && WearableCalendarContract.CONTENT_URI.equals(intent.getData())) {
                    Log.d(TAG, "Calendar content provider  changed");
                    final CalendarDataProvider provider = mProviderWeakRef.get();
                    if (provider != null) {
                        LoadCalendarIntentService.sendActionUpdate(context, provider.getResultReceiver());
                    }

                } else if (action.equals(REFRESH_CALENDER)) {
                    final CalendarDataProvider provider = mProviderWeakRef.get();
                    if (provider != null) {
                        LoadCalendarIntentService.sendActionUpdate(context, provider.getResultReceiver());
                    }
                }
            }
        }
    }

    /**
     * Because the ResultReceiver is built with a Handler on the main looper, onReceiveResult,
     * onResult and the client's onUpdate all run on the main thread.
     */
    public CalendarDataProvider(Context context) {
        mContext = context;
        final WeakReference<CalendarDataProvider> providerWeakRef = new WeakReference<CalendarDataProvider>(this);
        mCalendarUpdateResultReceiver = new CalendarUpdateReceiver(new
                Handler(Looper.getMainLooper()), providerWeakRef);
        mCalendarBroadcastReceiver = new CalendarBroadcastReceiver(providerWeakRef);
    }

    @Override
    public int startDataProvider(Context context) {
        Log.i(TAG, "startDataProvider Calendar");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
        filter.addDataScheme("content");
        // A filter without a data scheme and authority would not match these intents, because they
        // carry a content URI.
        filter.addDataAuthority("com.google.android.wearable.provider.calendar", null);
        // Registers on the mContext given to the constructor, not on the context argument passed
        // to this method.
        mContext.registerReceiver(mCalendarBroadcastReceiver, filter);
        final IntentFilter alarmFilter = new IntentFilter(REFRESH_CALENDER);
        mContext.registerReceiver(mCalendarBroadcastReceiver, alarmFilter);
        // force update
        LoadCalendarIntentService.sendActionUpdate(mContext, getResultReceiver());
        // The reload requested just above is asynchronous. onResult drops its result unless the
        // status is RUNNING and a client is set when the result arrives.
        mStatus = Status.RUNNING;
        if (mClient != null) {
            mClient.onStart(ERROR_NONE, ComplicationData.Type.CALENDAR);
        }


        return 0;
    }

    @Override
    public int stopDataProvider() {
        Log.i(TAG, "stopDataProvider Calendar");
        // Status changes before unregistering, so any result still in flight is dropped by
        // onResult. This method must follow startDataProvider, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        mStatus = Status.STOPPED;
        mContext.unregisterReceiver(mCalendarBroadcastReceiver);
        if (mClient != null) {
            mClient.onStop(ERROR_NONE, ComplicationData.Type.CALENDAR);
        }
        return 0;
    }

    @Override
    public <T extends Request> int subscribeClient(T request, IDataProviderClient client) {
        if (Status.RUNNING != mStatus) {
            Log.e(TAG,"ERROR: " + CalendarDataProvider.class.getSimpleName()
                    + " not running, can't subscribe client. Start provider first.");
            return ERROR_PROVIDER_NOT_STARTED;

        }
        // Replaces any previous client and requests a fresh load, so the new client gets data
        // without waiting for a calendar change.
        mClient = client;
        // autoUpdate when client subscribes
        LoadCalendarIntentService.sendActionUpdate(mContext, getResultReceiver());
        return ERROR_NONE;
    }

    @Override
    public void unsubscribeClient(IDataProviderClient client) {
        if (client == null) {
            return;
        }
        // A client that is not the current one is ignored, so a replaced subscriber cannot
        // unsubscribe its successor.
        if (client == mClient) {
            mClient = null;
        }
    }

    @Override
    public <T extends Request> int requestSingleUpdate(T request, IDataProviderClient client) {
        // Single updates are not supported, so callers have to subscribe instead.
        throw new UnsupportedOperationException();
    }
}

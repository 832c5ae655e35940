/*
 * The constructor binds the service and queues a retry one minute later. onServiceConnected stores
 * the binder interface, starts loadCursor and registers a receiver for the enabled-status
 * broadcast. loadCursor runs an AsyncTask that fetches the daily values and goals over the binder
 * and queries the provider for the newest steps row. onPostExecute keeps that cursor, attaches a
 * throttled Observer whose changes trigger a reload, and sends the values to the listener.
 * mHandler drives the retry and polling messages, and removeUtil tears all of this down.
 */
package com.motorola.loop.body;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.loop.data.complications.BodyComplicationData;
import com.motorola.omni.api.IOmniDataService;

import java.lang.ref.WeakReference;

/**
 * Binds to this program's wellness data service (OmniDataService), reads today's totals and
 * goals, and pushes them to a single listener. It also watches the wellness steps provider
 * (OmniDataProvider) and reloads when it changes.
 */
public final class BodyDataUtil {

    private static final String TAG = "BodyDataService";

    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_STEPS = "steps";
    private static final String COL_DISTANCE = "distance";
    private static final String READ_PERMISSION = "com.motorola.omni.permission.READ_OMNI_DATA";
    private static final String ACTION_UPDATE_ENABLED_STATUS = "com.motorola.omni.ENABLED_STATUS";
    private static final String EXTRA_ENABLED_STATE = "enabled";

    /**
     * Filling all eight values with -1 tells the listener that data is disabled or unavailable.
     */
    private static final int DISABLE=-1;

    //We only need to read the latest record of data
    private static final Uri OMNI_CONTENT_URI = Uri.parse("content://com.motorola.omni.watchface/steps");

    private static final int MSG_RETRY = 1;
    private static final int MSG_LOADCURSOR = 2;
    private static final int ONE_MIN_CONSTANT=1000*60;

    private BodyDataUpdateListener mListener;
    private Context mContext;
    /**
     * Both flags are static, so every instance shares them. mRequireReconnection stays true until
     * the first connection, and while it is true MSG_RETRY binds again.
     */
    private static boolean mRequireReconnection = true;
    /**
     * Makes sure a failed load schedules only one reconnect retry until onServiceConnected sets
     * the flag again.
     */
    private static boolean mRetryConnection = true;

    private Observer mCursorObserver = null;
    private AsyncTask mCursorLoader = null;
    private Cursor mCursor = null;
    private BroadcastReceiver mReceiver;

    /**
     * Holds the interface proxy: null before connection and after a disconnect, which loadCursor
     * meets as a NullPointerException.
     */
    private IOmniDataService mBodyDataServiceWeakRef;


    private ServiceConnection mBodyDataServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            IOmniDataService bodyDataService = IOmniDataService.Stub
                    .asInterface(iBinder);
            mBodyDataServiceWeakRef = bodyDataService;
            mRequireReconnection = false;
            // Allows the next load failure to schedule a reconnect again.
            mRetryConnection=true;
            Log.d(TAG, "onServiceConnected");

            if(bodyDataService != null) {
                loadCursor(false);
            } else {
                sendUpdate(DISABLE,DISABLE,DISABLE,DISABLE,DISABLE,DISABLE,DISABLE,DISABLE);
            }
            IntentFilter intentFilter = new IntentFilter(ACTION_UPDATE_ENABLED_STATUS);
            // On a reconnection the previous receiver is removed first, so only one stays
            // registered. A RuntimeException from unregistering is logged, not passed on.
            if(mReceiver != null) {
                try {
                    mContext.unregisterReceiver(mReceiver);
                }catch (RuntimeException e)
                {
                    Log.e(TAG,"unregisterReceiver failed");
                }
            }
            mReceiver= new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if(action != null && action.equals(ACTION_UPDATE_ENABLED_STATUS)){
                        // A broadcast without the extra counts as enabled and causes a reload.
                        Boolean isEnabled = intent.getBooleanExtra(EXTRA_ENABLED_STATE, true);
                        if(!isEnabled) {
                            sendUpdate(DISABLE,DISABLE,DISABLE,DISABLE,DISABLE,DISABLE,DISABLE,DISABLE);
                        } else {
                            loadCursor(false);
                        }
                    }
                }
            };
            // Only senders holding READ_PERMISSION can reach this receiver.
            mContext.registerReceiver(mReceiver,
                    intentFilter,READ_PERMISSION, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected");
            mBodyDataServiceWeakRef = null;
        }

    };

    /**
     * Uses the looper of the thread that builds this object, so the constructor must run on a
     * thread that has a Looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RETRY:
                    // Still not connected, so the same connection object is bound again.
                    if (mRequireReconnection) {
                        Intent intent = new Intent();
                        intent.setAction("com.motorola.omni.api.IOmniDataService");
                        intent.setPackage(mContext.getPackageName());
                        mContext.bindService(intent, mBodyDataServiceConnection,Context.BIND_AUTO_CREATE);

                    } else {
                        // Connected but no cursor yet: load now and drop any queued MSG_LOADCURSOR
                        // so the two paths do not start a second load.
                        if(mCursor == null) {
                            loadCursor(false);
                            mHandler.removeMessages(MSG_LOADCURSOR);
                        }
                    }
                    break;
                case MSG_LOADCURSOR:
                    loadCursor(false);
                    break;
            }
        }
    };


    //Constructor
    public BodyDataUtil(Context context) {
        Log.d(TAG, "Creating BodyDataUtil");
        mContext = context;
        Intent intent = new Intent();
        intent.setAction("com.motorola.omni.api.IOmniDataService");
        intent.setPackage(mContext.getPackageName());
        mContext.bindService(intent, mBodyDataServiceConnection, Context.BIND_AUTO_CREATE);
        // The retry is queued even if the bind succeeds; when connected, MSG_RETRY loads only if
        // no cursor is held.
        mHandler.sendEmptyMessageDelayed(MSG_RETRY, ONE_MIN_CONSTANT);
    }

    public void registerListener(BodyDataUpdateListener listener) {
        // Only one listener is kept, so a new call replaces the previous one.
        mListener = listener;
    }

    public void unregisterListener(BodyDataUpdateListener listener){
        // Clears whichever listener is set, without comparing it to the argument.
        mListener = null;
    }

    private void sendUpdate(int steps, int distance,int calories, int healthyminutes, int stepsGoal, int distanceGoal, int caloriesGoal, int healthyminutesGoal) {
        // With no listener set, the update is dropped.
        if(mListener!= null){
            BodyComplicationData bodyData = new BodyComplicationData(steps, distance, calories,  healthyminutes,  stepsGoal,  distanceGoal,  caloriesGoal,  healthyminutesGoal);
            mListener.updateBodyData(bodyData);
        }
    }

    public void removeUtil()
    {
        // Pending messages are removed first so a queued retry cannot bind again after the unbind.
        mHandler.removeMessages(MSG_RETRY);
        mHandler.removeMessages(MSG_LOADCURSOR);
        if(mBodyDataServiceConnection != null) {
            mContext.unbindService(mBodyDataServiceConnection);
        }
        if(mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            }catch (RuntimeException e)
            {
                Log.e(TAG,"unregisterReceiver failed");
            }
        }
        if (mCursorLoader != null) {
            // cancel(false) lets a running doInBackground finish; its cursor then goes to
            // onCancelled, which closes it, instead of to onPostExecute.
            mCursorLoader.cancel(false);
            mCursorLoader = null;
        }

        releaseCursor();

        mListener = null;
    }

    private void releaseCursor() {
        if(mCursor != null) {
            // The observer is detached and its lock-expiry message removed before the cursor is
            // closed.
            if(mCursorObserver != null) {
                mCursor.unregisterContentObserver(mCursorObserver);
                mCursorObserver.stop();
                mCursorObserver = null;
            }
            mCursor.close();
            mCursor = null;
        }
    }

    private void loadCursor(boolean notifyChange) {

        Log.d(TAG, "loadCursor");
        // Cancels the previous load so only the newest task delivers results; the cancelled task's
        // cursor is closed in onCancelled.
        if (mCursorLoader != null) mCursorLoader.cancel(false);
        mCursorLoader = new AsyncTask<Context, Object, Cursor>() {
            // These fields are written in doInBackground and read in onPostExecute on the main
            // thread; AsyncTask makes the writes visible there.
            int[] steps;
            int[] calories;
            int[] healthyMinutes;
            int[] distance;
            int stepsGoal;
            int caloriesGoal;
            int distanceGoal;
            int healthyMinutesGoal;

            @Override
            protected Cursor doInBackground(Context... params) {
                final long current_time = System.currentTimeMillis();
                try{
                    // Each history call asks for one entry ending now, and onPostExecute reads
                    // only element 0. Goals are read in between.
                    steps = mBodyDataServiceWeakRef.getDailyStepsHistory(System.currentTimeMillis(),1);
                    calories=mBodyDataServiceWeakRef.getDailyCaloriesHistory(System.currentTimeMillis(), 1);
                    healthyMinutes=mBodyDataServiceWeakRef.getDailyHealthyMinutesHistory(System.currentTimeMillis(), 1);
                    stepsGoal = mBodyDataServiceWeakRef.getStepsGoal();
                    caloriesGoal =  mBodyDataServiceWeakRef.getCaloriesGoal();
                    distanceGoal =  mBodyDataServiceWeakRef.getDistanceGoal();
                    healthyMinutesGoal = mBodyDataServiceWeakRef.getHeartActivityGoal();
                    distance = mBodyDataServiceWeakRef.getDailyDistanceHistory(System.currentTimeMillis(),1);
                }catch(RemoteException e){
                    Log.e(TAG,"Failed to get data from body service");
                } catch(NullPointerException e){
                    if(mRetryConnection) {
                        mRetryConnection=false;
                        mRequireReconnection = true;
                        mHandler.sendEmptyMessageDelayed(MSG_RETRY, ONE_MIN_CONSTANT);
                    }
                }
                // The selection text appends the ordering and limit to the time bound, asking for
                // the newest row at or before current_time. Example: with rows at now minus 5
                // minutes and now minus 1 hour, the 5-minute row is returned.
                return mContext.getContentResolver().query(OMNI_CONTENT_URI, new String[]{COL_STEPS},
                        "timestamp <= "+Long.toString(current_time)+" ORDER BY timestamp DESC LIMIT 1",
                        null, null);
            }

            @Override
            protected void onCancelled (Cursor cursor){
                if(cursor != null) cursor.close();
            }

            @Override
            protected void onPostExecute(Cursor cursor){
                // Releases the old cursor and its observer before taking the new one.
                releaseCursor();
                mCursor = cursor;
                Log.v(TAG, "received data from Service, sending to BodyDataProvider");
                // A null or empty result is closed and replaced by a poll one minute later; any
                // pending retry is dropped because the poll takes its place.
                if (mCursor == null || ! mCursor.moveToFirst()) {
                    if(mCursor != null) mCursor.close();
                    mHandler.removeMessages(MSG_RETRY);
                    mHandler.sendEmptyMessageDelayed(MSG_LOADCURSOR,ONE_MIN_CONSTANT);
                    return;
                }
                mCursorObserver = new Observer();
                mCursor.registerContentObserver(mCursorObserver);
                // The update is sent only when all four arrays were fetched. The observer is
                // attached either way, so a provider change still causes another load.
                if(steps != null && distance != null && calories != null && healthyMinutes != null) {
                    sendUpdate(steps[0], distance[0], calories[0], healthyMinutes[0], stepsGoal,distanceGoal,
                            caloriesGoal,  healthyMinutesGoal);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
    }

    private class Observer extends ContentObserver {
        /**
         * Length in milliseconds of the window during which further changes are merged into one
         * reload.
         */
        private static final long REFRESH_LOCK_PERIOD = 500;
        private static final int MSG_REFRESH_LOCK_EXPIRED = 201;

        private boolean mRefreshLocked = false;
        private boolean mRefreshNeeded = false;

        private final RefreshHandler mRefreshHandler = new RefreshHandler(this);

        public Observer() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (mRefreshHandler == null) return;
            // The first change reloads at once and locks for 500 ms; later changes in that window
            // only set mRefreshNeeded. Example: changes at 0, 100 and 300 ms give one reload at 0
            // and one more when the lock expires at 500 ms.
            if (! mRefreshLocked) {
                mRefreshLocked = true;
                mRefreshHandler.sendEmptyMessageDelayed(MSG_REFRESH_LOCK_EXPIRED, REFRESH_LOCK_PERIOD);
                Log.d(TAG, "onChange");
                // releaseCursor detaches this observer and removes its pending expiry message.
                // onPostExecute then attaches a fresh Observer to the new cursor.
                releaseCursor();
                loadCursor(true);
            } else {
                mRefreshNeeded = true;
            }
        }

        public void stop() {
            mRefreshHandler.removeMessages(MSG_REFRESH_LOCK_EXPIRED);
        }

        private class RefreshHandler extends Handler {

            /**
             * A weak reference, so a delayed expiry message does not keep a discarded observer
             * alive.
             */
            private WeakReference<Observer> mObserverRef = null;

            private RefreshHandler(Observer observer) {
                mObserverRef = new WeakReference<>(observer);
            }

            @Override
            public void handleMessage(Message msg) {
                Observer observer = mObserverRef.get();
                if (observer != null) {
                    observer.mRefreshLocked = false;
                    if (observer.mRefreshNeeded) {
                        observer.mRefreshNeeded = false;
                        // Calls onChange again now that the lock is open, which causes one merged
                        // reload and starts a new lock window.
                        observer.dispatchChange(true, null);
                    }
                }
            }
        };
    };


}

/*
 * Collects Omni usage counters in private shared preferences and, once per daily call, publishes
 * them as check-in events on a background HandlerThread. Other code bumps counters through the
 * static helpers, updatePrefCount and setPrefValue. dailyCheckin starts the worker thread and
 * posts one job. That job sends launch-type counts, sends the pre-launch notification counts once
 * after the app has been launched, then shuts the thread down. It also drops the singleton and
 * zeroes the launch counters.
 */
package com.motorola.omni.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.motorola.checkin.api.CheckinEventWrapper;

/**
 * This class performs all analytics tracking for Omni.
 */
public class OmniCheckinManager {
    /**
     * Holds the application context, so the long-lived singleton does not keep the caller's
     * activity alive.
     */
    private Context mContext = null;
    public static final String EVENT_OMNI_LAUNCH_TYPE = "LAUNCH_TYPE";
    public static final String EVENT_MOT_OMNI_NOTIFS_BEFORE_LAUNCH = "BEFORE_LAUNCH";

    public static final String LAUNCH_TYPE_NOTIFICATION = "lnch_notif_cnt";
    public static final String LAUNCH_TYPE_CARDS = "lnch_cards_cnt";
    public static final String LAUNCH_TYPE_VOICE = "lnch_voice_cnt";

    public static final String HH_NOTIFICATIONS_BEFORE_LAUNCH = "hh_notif_cnt";
    public static final String HR_NOTIFICATIONS_BEFORE_LAUNCH = "hr_notif_cnt";
    public static final String INTRO_NOTIFICATIONS_BEFORE_LAUNCH = "intro_notif_cnt";

    public static final String OMNI_APP_LAUNCHED = "omni_app_launched";
    public static final String NOTIFS_BEFORE_LAUNCH_LOGGED = "notif_before_launch_logged";


    public static final String MOT_OMNI_GROUP = "MOT_OMNI";
    private static final String TAG = "OmniCheckinManager";
    public static final String OMNI_CHECKIN_VERSION = "1.0";
    private static final String OMNI_ANALYTICS_SHARED_PREFS_NAME = "omni_analytics";

    private Handler mAnalyticsHandler;

    private HandlerThread mAnalyticsWorkerThread = null;

    /**
     * Created lazily by getInstance and cleared by cleanUp, so the next call after a daily
     * check-in builds a fresh manager with a new, unstarted thread.
     */
    private static OmniCheckinManager sInstance = null;

    private OmniCheckinManager(Context context) {
        mContext = context.getApplicationContext();
        mAnalyticsWorkerThread =
                new HandlerThread("OmniCheckin",
                        Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * The null check is not synchronized, so this relies on callers using a single thread.
     */
    public static OmniCheckinManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OmniCheckinManager(context);
        }
        return sInstance;
    }

    /**
     * Any checkin data that needs to be logged daily
     * should be done here for Omni and submitted to checkin service.
     * Handler thread is used to post a runnable which handles these data
     * collection and logging.
     */
    public void dailyCheckin() {
        // getLooper() blocks until the started thread has prepared its looper, so the handler is
        // bound to the worker thread.
        if (!mAnalyticsWorkerThread.isAlive()) {
            mAnalyticsWorkerThread.start();
        }
        mAnalyticsHandler = new Handler(mAnalyticsWorkerThread.getLooper());
        mAnalyticsHandler.post(new Runnable() {
            @Override
            public void run() {
                logOmniLaunchTypeStats();

                // Both flags default to false when they have never been stored.
                boolean logged = getCheckInBoolPrefValue(mContext,
                        OmniCheckinManager.NOTIFS_BEFORE_LAUNCH_LOGGED, false);
                boolean launched = getCheckInBoolPrefValue(mContext,
                        OmniCheckinManager.OMNI_APP_LAUNCHED, false);

            	/* Log this data only once to get info on user
                   behaviour before launching omni */
                if ((launched) && (!logged)) {
                    logOmniNotificationBeforeLaunch();
                    setPrefValue(mContext, OmniCheckinManager.NOTIFS_BEFORE_LAUNCH_LOGGED,
                            true);
                }

                // quitSafely lets this running message finish, so the counter reset below still
                // executes on the worker thread.
                cleanUp();
                resetLoggedValues(mContext);
            }
        });
    }

    /**
     * Only the three launch-type counters are zeroed, after they have been sent; the pre-launch
     * notification counts are kept.
     */
    private void resetLoggedValues(Context context) {
        // Mode 0 is MODE_PRIVATE; every method here opens the same "omni_analytics" file.
        final SharedPreferences checkinStorage = context.getSharedPreferences(
                OMNI_ANALYTICS_SHARED_PREFS_NAME, 0);
        SharedPreferences.Editor checkinStorageEditor = checkinStorage.edit();
        checkinStorageEditor.putInt(LAUNCH_TYPE_NOTIFICATION, 0);
        checkinStorageEditor.putInt(LAUNCH_TYPE_CARDS, 0);
        checkinStorageEditor.putInt(LAUNCH_TYPE_VOICE, 0);
        checkinStorageEditor.apply();
    }

    private void cleanUp() {
        // Removing callbacks and nulling the singleton means no further work is queued on this
        // instance after the daily job.
        mAnalyticsWorkerThread.quitSafely();
        mAnalyticsHandler.removeCallbacksAndMessages(null);
        mAnalyticsHandler = null;
        sInstance = null;
    }

    /**
     * Each counter is sent as a string and read with a default of 0, so a missing key is reported
     * as "0".
     */
    public synchronized void logOmniLaunchTypeStats() {
        long currTick = System.currentTimeMillis();
        final CheckinEventWrapper logEvent;
        logEvent = new CheckinEventWrapper(MOT_OMNI_GROUP, EVENT_OMNI_LAUNCH_TYPE,
                OMNI_CHECKIN_VERSION, currTick);

        SharedPreferences checkinStorage = mContext.getSharedPreferences(
                OMNI_ANALYTICS_SHARED_PREFS_NAME, 0);

        logEvent.setValue(LAUNCH_TYPE_NOTIFICATION,
                String.valueOf(checkinStorage.getInt(LAUNCH_TYPE_NOTIFICATION, 0)));

        logEvent.setValue(LAUNCH_TYPE_CARDS,
                String.valueOf(checkinStorage.getInt(LAUNCH_TYPE_CARDS, 0)));

        logEvent.setValue(LAUNCH_TYPE_VOICE,
                String.valueOf(checkinStorage.getInt(LAUNCH_TYPE_VOICE, 0)));

        logEvent(logEvent);
    }

    /**
     * Serializes the event for a debug log, then publishes it through the content resolver; any
     * exception is logged and swallowed, so a failed publish does not stop the rest of the daily
     * job.
     */
    private void logEvent(CheckinEventWrapper logEvent) {
        if (logEvent != null) {
            try {
                Log.d(TAG, "Omnicheckin data: " + logEvent.serializeEvent().toString());
                logEvent.publish(mContext.getContentResolver());
            } catch(Exception e) {
                Log.e(TAG, "Omnicheckin error" + e);
            }

        }

    }

    /**
     * Sent at most once, because dailyCheckin sets NOTIFS_BEFORE_LAUNCH_LOGGED right after calling
     * this.
     */
    public synchronized void logOmniNotificationBeforeLaunch() {
        long currTick = System.currentTimeMillis();
        final CheckinEventWrapper logEvent;
        logEvent = new CheckinEventWrapper(MOT_OMNI_GROUP, EVENT_MOT_OMNI_NOTIFS_BEFORE_LAUNCH,
                OMNI_CHECKIN_VERSION, currTick);

        SharedPreferences checkinStorage = mContext.getSharedPreferences(
                OMNI_ANALYTICS_SHARED_PREFS_NAME, 0);

        logEvent.setValue(HH_NOTIFICATIONS_BEFORE_LAUNCH,
                String.valueOf(checkinStorage.getInt(HH_NOTIFICATIONS_BEFORE_LAUNCH, 0)));

        logEvent.setValue(HR_NOTIFICATIONS_BEFORE_LAUNCH,
                String.valueOf(checkinStorage.getInt(HR_NOTIFICATIONS_BEFORE_LAUNCH, 0)));

        logEvent.setValue(INTRO_NOTIFICATIONS_BEFORE_LAUNCH,
                String.valueOf(checkinStorage.getInt(INTRO_NOTIFICATIONS_BEFORE_LAUNCH, 0)));

        logEvent(logEvent);
    }

    /**
     * Read-modify-write on an int key: a missing key starts at 0, so a first call with bump 1
     * stores 1, and a stored 3 with bump 2 becomes 5.
     */
    public static void updatePrefCount(Context context, String groupName, int bump) {
        // Fetch required shared pref value.
        final SharedPreferences checkinStorage = context.getSharedPreferences(
                OMNI_ANALYTICS_SHARED_PREFS_NAME, 0);
        int current_value = checkinStorage.getInt(groupName, 0);
        current_value += bump;
        // Update the shared pref.
        SharedPreferences.Editor checkinStorage_editor = checkinStorage.edit();
        checkinStorage_editor.putInt(groupName, current_value);
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously.
        checkinStorage_editor.apply();
    }

    public static void setPrefValue (Context context,
                                     String groupName,
                                     boolean value) {
        final SharedPreferences checkinStorage = context.getSharedPreferences(
                OMNI_ANALYTICS_SHARED_PREFS_NAME, 0);
        SharedPreferences.Editor checkinStorage_editor = checkinStorage.edit();
        checkinStorage_editor.putBoolean(groupName, value);
        checkinStorage_editor.apply();
    }

    /**
     * Reads from the same analytics preference file that setPrefValue writes, returning defValue
     * when the key is absent.
     */
    public static boolean getCheckInBoolPrefValue(Context context,
                                                  String groupName, boolean defValue) {
        final SharedPreferences checkinStorage = context.getSharedPreferences(
                OMNI_ANALYTICS_SHARED_PREFS_NAME, 0);
        return checkinStorage.getBoolean(groupName, defValue);
    }

}

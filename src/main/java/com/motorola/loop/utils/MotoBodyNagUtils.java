/*
 * Reminds the user with a notification to install the app whose package is MOTOBODY_PACKAGENAME,
 * waiting longer between reminders each time. A single lazily created instance loads state from
 * default shared preferences, and turns reminders off permanently once that package is installed.
 * A checkNagStatus call that passes the enabled, Play Store and no-SideWear checks posts the
 * notification, derives the next delay from the decay table, persists the count and delay, and
 * schedules a wakeup alarm to MotoBodyNagAlarmReceiver. The state fields are static, so every
 * holder of the instance sees the same values.
 */
package com.motorola.loop.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.motorola.loop.MotoBodyNagAlarmReceiver;
import com.motorola.loop.PlayStoreAvailabilityManager;
import com.motorola.targetnotif.R;
import com.motorola.transport.TransportHandler;

public class MotoBodyNagUtils {

    /**
     * Nag Alarm related variables.
     */
    public final static boolean DEFAULT_MB_NAG_ALARM_IS_SET = false;
    public static final boolean DEFAULT_MB_NAG_ENABLE = true;
    public static final int DEFAULT_COMPLETED_NAGS = 0;
    /**
     * 120000 ms is two minutes. This delay applies until checkNagStatus stores a computed one.
     */
    public static final long DEFAULT_NEXT_MB_NAG_CHECK_INTERVAL = 120000;
    public static final String KEY_MB_NAG_ENABLE = "mb_nag_enable";
    public static final String KEY_NEXT_MB_NAG_CHECK = "mb_nag_next_check";
    public static final String KEY_MB_NAG_COUNT = "mb_nag_count";
    public static final String KEY_MB_NAG_ALARM_IS_SET = "mb_nag_alaram_is_set";
    public static final String KEY_MB_NAG_OPEN_ON_PHONE = "mb_nag_open_on_phone";
    private static final String TAG = MotoBodyNagUtils.class.getSimpleName();
    /**
     * A fixed id lets each new reminder replace the previous one instead of stacking.
     */
    public static final int MB_NAG_NOTIFICATION_ID = 1001;
    public static final String DEBUG_TAG = "MotoBodyDebug";
    /**
     * These units are in milliseconds and are used by DecayFunc to turn table entries into delays.
     */
    public final static long SECOND = 1000;
    public final static long MINUTE = 60 * SECOND;
    public final static long HOUR = 60 * MINUTE;
    public final static long DAY = 24 * HOUR;

    /**
     * Nag Notification dismiss actions.
     */
    public static final String MB_NAG_NOTI_DONT_SHOW_AGAIN = "com.motorola.loop.MBNagNotiDontShowAgain";

    // Package name of the MotoBody App
    private static final String MOTOBODY_PACKAGENAME = "com.motorola.omni";


    public static final String MOTO_BODY_ALARM = "com.motorola.loop.MBNagAlarm";
    /**
     * The context and state are static, and the private constructor overwrites the context on each
     * construction.
     */
    private static Context mContext = null;
    private static boolean mbNagAlarmSet = DEFAULT_MB_NAG_ALARM_IS_SET;
    private static boolean mbNagEnable = DEFAULT_MB_NAG_ENABLE;
    private static long nextMBNagCheck = DEFAULT_NEXT_MB_NAG_CHECK_INTERVAL;
    private static int mbNagCount = DEFAULT_COMPLETED_NAGS;

    /**
     * The table is indexed by the number of reminders already shown. Each entry counts days, or
     * minutes when DEBUG_TAG is loggable, before the next reminder.
     */
    private static int[] decay = new int[] { 1, 1, 1, 1, 2, 2, 2, 3, 3, 4, 5, 6, 7, 8, 9 };
    private static MotoBodyNagUtils sInstance = null;

    /**
     * The first call creates the instance with the application context and loads preferences.
     * Later calls ignore the context argument for construction.
     */
    public static MotoBodyNagUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MotoBodyNagUtils(context.getApplicationContext());
            sInstance.readMBNagPrefs();
        }
        Log.d(TAG, "getInstance : isMBNABEnabled =" + sInstance.getMBNagEnable());
        return sInstance;
    }

    private MotoBodyNagUtils(Context context) {
        mContext = context;
    }

    /**
     * Getters/Setters for Moto Body Nag related variables.
     */
    public boolean getMBNagAlarmSet() {
        return mbNagAlarmSet;
    }

    /**
     * This changes only the in-memory flag; the preference value is not written here.
     */
    public void setMBNagAlarmSet(boolean alarmValue) {
        mbNagAlarmSet = alarmValue;
    }
    public boolean getMBNagEnable() {
        return mbNagEnable;
    }

    public long getNextMBNagCheck() {
        return nextMBNagCheck;
    }

    public int getMBNagCount() {
        return mbNagCount;
    }

    /**
     * This defaults to false when the key has never been written.
     */
    public boolean getNagOpenPhoneSelected(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(MotoBodyNagUtils.KEY_MB_NAG_OPEN_ON_PHONE, false);
    }
    /**
     * This only ever stores true; nothing in this class clears the choice.
     */
    public void updateNagOpenPhoneSelected(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_MB_NAG_OPEN_ON_PHONE, true);
        editor.apply();
    }

    public static boolean isMotoBodyAppAvailable(Context context) {
        boolean isMotoBodyAppAvailable = false;
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // leaves the result false.
            pm.getPackageInfo(MOTOBODY_PACKAGENAME, 0);
            isMotoBodyAppAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isMotoBodyAppAvailable;
    }

    private void readMBNagPrefs() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mbNagEnable = pref.getBoolean(KEY_MB_NAG_ENABLE, DEFAULT_MB_NAG_ENABLE);

        // Stored delay, count and alarm flag are loaded only when reminders are enabled and the
        // package is absent. Otherwise the fields keep their defaults.
        if (mbNagEnable) {
            boolean isMotoBodyAvailable = isMotoBodyAppAvailable(mContext);
            Log.d(TAG, "isMotoBodyAvailable =" + isMotoBodyAvailable);
            if(!isMotoBodyAvailable) {
                nextMBNagCheck = pref.getLong(KEY_NEXT_MB_NAG_CHECK, DEFAULT_NEXT_MB_NAG_CHECK_INTERVAL);
                mbNagCount = pref.getInt(KEY_MB_NAG_COUNT, DEFAULT_COMPLETED_NAGS);
                mbNagAlarmSet = pref.getBoolean(KEY_MB_NAG_ALARM_IS_SET, DEFAULT_MB_NAG_ALARM_IS_SET);
            } else {
                mbNagEnable = false;
                // Disabling is persisted, so later runs read false and skip the package check.
                updateNagEnable(false, mContext); // MotoBody app is installed, stop nagging
            }
        }
    }

    public void checkNagStatus(Context context) {
        boolean isPlaystoreAvailable = PlayStoreAvailabilityManager.isPlayStoreAvailable();
        boolean isSideWearAvailable = TransportHandler.getInstance(context).isSideWearAvailable(context);
        // A reminder requires all three conditions: enabled, Play Store available and SideWear
        // absent. Otherwise nothing is posted or scheduled.
        if (getMBNagEnable() && isPlaystoreAvailable && !isSideWearAvailable) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            postNagNotification(context);
            // The delay uses the count from before the increment. Count 0 gives decay[0] = 1, one
            // day; count 4 gives two days.
            nextMBNagCheck = DecayFunc(mbNagCount);
            mbNagCount++;
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(KEY_NEXT_MB_NAG_CHECK, nextMBNagCheck);
            editor.putInt(KEY_MB_NAG_COUNT, mbNagCount);
            editor.apply();
            // Scheduling must follow the update above, because scheduleNagAlarm reads
            // nextMBNagCheck through getNextMBNagCheck.
            scheduleNagAlarm(context);
        }
    }

    private long DecayFunc(int nagCount) {
        long conversion_factor;
        if (android.util.Log.isLoggable(DEBUG_TAG, android.util.Log.DEBUG)) {
            conversion_factor = MINUTE;
        } else {
            conversion_factor = DAY;
        }
        // Past the table's 15 entries the delay stays at 10 units. For example, count 15 gives ten
        // days.
        if (nagCount < decay.length) {
            return decay[nagCount] * conversion_factor;
        } else {
            return 10 * conversion_factor;
        }
    }

    public void scheduleNagAlarm(Context context) {

        try {
            Intent intent = new Intent(context, MotoBodyNagAlarmReceiver.class).setAction(
                    MotoBodyNagUtils.MOTO_BODY_ALARM);
            // The same intent, request code and flags match any earlier PendingIntent.
            // AlarmManager.set then replaces the earlier alarm, so at most one is pending.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Elapsed realtime counts time spent asleep, and the WAKEUP type wakes the device when
            // the alarm fires.
            long triggerTime = SystemClock.elapsedRealtime() + getNextMBNagCheck();
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
            setMBNagAlarmSet(true);
            if (Log.LOGGABLE) {
                Log.d(TAG, "Alarm is scheduled for " + triggerTime + " milli seconds");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start alarm ");
            // If anything above throws, the flag goes back to false so it does not claim a pending
            // alarm.
            setMBNagAlarmSet(false);//if alarm is not set we should change it
        }
    }

    private void postNagNotification(Context context) {

        // The dismiss action goes to the same receiver as the alarm and is told apart by its
        // action string.
        Intent nagUpdateIntent = new Intent(context, MotoBodyNagAlarmReceiver.class).setAction(
                MotoBodyNagUtils.MB_NAG_NOTI_DONT_SHOW_AGAIN);
        Bitmap bgIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_texture_connect);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.omni_ic_notification)
                .setLargeIcon(bgIcon)
                .setContentText(context.getString(R.string.mb_nag_description))
                .addAction(
                        android.support.wearable.R.drawable.ic_full_cancel,
                        context.getString(R.string.dont_show_notif),
                        PendingIntent.getBroadcast(context, 0, nagUpdateIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .build();
         NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         // Cancelling first and then notifying under one id keeps at most one reminder visible.
         nm.cancel(MotoBodyNagUtils.MB_NAG_NOTIFICATION_ID);
         nm.notify(MotoBodyNagUtils.MB_NAG_NOTIFICATION_ID, notification);

     }

    /**
     * This updates both the stored preference and the in-memory flag, so getMBNagEnable reflects
     * the change at once and after restart.
     */
    public void updateNagEnable(boolean isNagEnable, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_MB_NAG_ENABLE, isNagEnable);
        editor.apply();
        mbNagEnable = isNagEnable;
    }
}

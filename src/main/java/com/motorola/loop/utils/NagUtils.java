/*
 * Drives a recurring reminder notification and the alarm that brings it back. Nag state lives in
 * static fields mirrored in default SharedPreferences: readNagPrefs loads them, so it should run
 * before checkNagStatus or the counter and interval fall back to their defaults. When
 * checkNagStatus passes its gate, it posts the notification, derives the next interval from the
 * nag count through DecayFunc and saves both values. scheduleNagAlarm then arms an alarm for that
 * interval that fires back into NagAlarmReceiver. The notification's two buttons also broadcast to
 * NagAlarmReceiver, told apart by their action strings.
 */
package com.motorola.loop.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.motorola.loop.NagAlarmReceiver;
import com.motorola.loop.PlayStoreAvailabilityManager;
import com.motorola.targetnotif.R;
import com.motorola.transport.TransportHandler;

public class NagUtils {
    /**
     * In-memory copies of the persisted nag state; they start at the defaults and are overwritten
     * by readNagPrefs.
     */
    private static boolean nagAlarmSet = NagUtils.DEFAULT_NAG_ALARM_IS_SET;
    private static boolean nagEnable = NagUtils.DEFAULT_NAG_ENABLE;
    private static long nextNagCheck = NagUtils.DEFAULT_NEXT_NAG_CHECK_INTERVAL;
    private static int nagCount = NagUtils.DEFAULT_COMPLETED_NAGS;

    private static final String TAG = NagUtils.class.getSimpleName();
    public static final String KEY_NAG_ALARM_IS_SET = "nag_alaram_is_set";
    public static final boolean DEFAULT_NAG_ALARM_IS_SET = false;
    public static final String KEY_NAG_OPEN_ON_PHONE = "nag_open_on_phone";
    public static final String KEY_NEXT_NAG_CHECK = "nag_next_check";
    public static final long DEFAULT_NEXT_NAG_CHECK_INTERVAL = 2*NagUtils.DAY;
    public static final String KEY_NAG_COUNT = "nag_count";
    public static final int DEFAULT_COMPLETED_NAGS = 0;
    public static final String KEY_NAG_ENABLE = "nag_enable";
    public static final boolean DEFAULT_NAG_ENABLE = true;

    /**
     * A fixed id, so each new nag replaces the previous one instead of stacking.
     */
    public static final int NAG_NOTIFICATION_ID = 1;
    /**
     * Action strings that let NagAlarmReceiver tell the alarm broadcast apart from the two
     * notification buttons.
     */
    static public final String NAG_ALARM = "com.motorola.loop.NagAlarm";
    static public final String NAG_NOTI_OPEN_ON_PHONE = "com.motorola.loop.NagOpenOnPhone";
    static public final String NAG_NOTI_DONT_SHOW_AGAIN = "com.motorola.loop.NagNotiDontShowAgain";

    public static final String DEBUG_TAG = "NagDebug";

    /**
     * Millisecond units: DAY = 24*60*60*1000 = 86,400,000, the base used for alarm delays.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60*SECOND;
    public static final long HOUR = 60*MINUTE;
    public static final long DAY = 24*HOUR;

    static public final String SOURCE_PLAY = "psu";
    static public final String SOURCE_FACTORY = "factory";

    public static boolean getNagAlarmSet() {
        return nagAlarmSet;
    }

    public static void setNagAlarmSet(boolean alarmValue){
        nagAlarmSet = alarmValue;
    }

    public static boolean getNagEnable() {
        // Nagging is always disabled.
        return false;
    }

    public static long getNextNagCheck() {
        return nextNagCheck;
    }

    public static int getNagCount() {
        return nagCount;
    }

    /**
     * Reports whether the open-on-phone button was ever chosen; this is false until
     * updateNagOpenPhoneSelected stores true, and nothing here resets it.
     */
    public static boolean getNagOpenPhoneSelected(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean(KEY_NAG_OPEN_ON_PHONE, false);
    }

    public static void updateNagOpenPhoneSelected(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(KEY_NAG_OPEN_ON_PHONE, true);
        editor.apply();
    }

    /**
     * Refreshes all four static fields from preferences, using the DEFAULT_ constants for any key
     * not yet written.
     */
    public static void  readNagPrefs(Context mContext)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        nextNagCheck = sharedPrefs.getLong(KEY_NEXT_NAG_CHECK, DEFAULT_NEXT_NAG_CHECK_INTERVAL);
        nagCount = sharedPrefs.getInt(KEY_NAG_COUNT, DEFAULT_COMPLETED_NAGS);
        nagEnable = sharedPrefs.getBoolean(KEY_NAG_ENABLE,DEFAULT_NAG_ENABLE);
        nagAlarmSet = sharedPrefs.getBoolean(KEY_NAG_ALARM_IS_SET, DEFAULT_NAG_ALARM_IS_SET);
    }

    /**
     * Runs a nag cycle only when getNagEnable is true, PlayStoreAvailabilityManager reports
     * availability and the transport reports no side wear connection; otherwise nothing is posted,
     * saved or rescheduled.
     */
    public static void checkNagStatus(Context mContext) {

        boolean playStoreAvailable = PlayStoreAvailabilityManager.isPlayStoreAvailable();
        if (getNagEnable() && playStoreAvailable &&
                !TransportHandler.getInstance(mContext).isSideWearAvailable(mContext)) {
            final SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(mContext);

            // Post first, then advance. The interval is computed from the count before it is
            // incremented, so the first nag (count 0) waits decay[0] = 1 day and the fifth (count
            // 4) waits 2 days.
            postNagNotification(mContext);

            nextNagCheck = DecayFunc(nagCount);
            nagCount++;

            // Persist both values so a later readNagPrefs resumes the decay where it stopped.
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong(KEY_NEXT_NAG_CHECK, nextNagCheck);
            editor.putInt(KEY_NAG_COUNT, nagCount);
            editor.apply();

            // Uses the nextNagCheck just assigned, so this call must follow the update above.
            scheduleNagAlarm(mContext);
        }
    }


    /**
     * Maps a nag count to a delay: interval * decay[count] while count is below decay.length (15),
     * and interval * 10 after that. For example, count 9 gives 4 days and count 20 gives 10 days.
     * When the NagDebug tag is loggable at DEBUG, the unit drops from a day to a minute.
     */
    private static long DecayFunc(int nagCount) {
        long interval = android.util.Log.isLoggable(DEBUG_TAG, android.util.Log.DEBUG)?MINUTE:DAY;
        return nagCount < decay.length ?              // NAG COUNT decay time
                interval * decay[nagCount] :  // interval x decay[nagCount]
                interval * 10;
    }

    /**
     * Multipliers indexed by nag count; the values never decrease, so the gap between nags only
     * grows.
     */
    private static int decay[] = {
            1,1,1,1,2,2,2,3,3,4,5,6,7,8,9
    };

    /**
     * Arms a one-shot wakeup alarm nextNagCheck ms after the elapsed-realtime clock, which counts
     * from boot and ignores wall-clock changes. The same intent and request code 0 yield the same
     * PendingIntent, and AlarmManager cancels an alarm already set for it, so repeated calls
     * replace the alarm rather than add another.
     */
    public static void scheduleNagAlarm(Context context) {
        try {
            Intent intent = new Intent(context, NagAlarmReceiver.class)
                    .setAction(NagUtils.NAG_ALARM);
            PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            long time =SystemClock.elapsedRealtime() + getNextNagCheck();
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    time, pIntent);
            // The flag records only that scheduling succeeded; any exception clears it below.
            NagUtils.setNagAlarmSet(true);

            if (Log.LOGGABLE) {
                Log.d(TAG, "Alarm is scheduled for " + time + " milli seconds");
            }
        } catch (Exception e){
            Log.e(TAG, "Failed to start alarm "  );
            NagUtils.setNagAlarmSet(false);
        }
    }

    /**
     * Builds the reminder with two buttons whose broadcasts share request code 0 but differ in
     * action, so their PendingIntents stay distinct. FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent built from the same intent.
     */
    private static void postNagNotification(Context mContext){

        Intent nagUpdateIntent = new Intent(mContext, NagAlarmReceiver.class).setAction(NAG_NOTI_DONT_SHOW_AGAIN);
        Intent nagOpenPhoneIntent = new Intent(mContext, NagAlarmReceiver.class).setAction(NAG_NOTI_OPEN_ON_PHONE);
        Bitmap mWallpaperBitmap =
                BitmapFactory.decodeResource(
                        mContext.getResources(), R.drawable.bg_texture_connect);

        Notification notification =
                new Notification.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_launcher_connect)
                        .setLargeIcon(mWallpaperBitmap)
                        .setContentTitle(mContext.getString(R.string.nag_title))
                        .setContentText(mContext.getString(R.string.nag_description))
                        .addAction(R.drawable.ic_full_openonphone, mContext.getString(R.string.customize_open_on_phone),
                                PendingIntent.getBroadcast(
                                mContext, 0, nagOpenPhoneIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .addAction(android.support.wearable.R.drawable.ic_full_cancel,
                                    mContext.getString(R.string.dont_show_notif),
                                PendingIntent.getBroadcast(
                                        mContext, 0, nagUpdateIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                        .build();
        NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancelling before notify makes the reminder alert again as a fresh notification under
        // the same id.
        notificationManager.cancel(NAG_NOTIFICATION_ID);
        notificationManager.notify(NAG_NOTIFICATION_ID, notification);
    }

    /**
     * Stores the choice in preferences and in the static field together so the two stay in step.
     */
    public static void updateNagEnable(boolean isNagEnable, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(KEY_NAG_ENABLE, isNagEnable);
        editor.apply();
        nagEnable = isNagEnable;
    }

}

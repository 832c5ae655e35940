/*
 * Central helpers for the app's notifications: they schedule the weekly health alarms and the
 * first-day-end heart alarm, post notifications through one builder path, and store per-key shown
 * flags in a private preferences file. Callers pass a specific notification id, and
 * postNotification folds most of those into a few shared category ids, so a newer notification of
 * a kind replaces the older one. The same category id is what clearNotification cancels. Alarms
 * are exact wall-clock broadcasts carrying NotificationAlarmService action strings.
 */
package com.motorola.omni;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.motorola.omni.analytics.OmniCheckinManager;
import com.motorola.targetnotif.R;

import java.util.Calendar;

public class NotificationUtils {
    /**
     * Keys in the omni_notifications preferences file, read and written through
     * get/setHeartNotificationsStatus; both default to false.
     */
    public static final String  HEART_FIRST_NOTIF_SHOWN = "heart_first_notif_shown";
    public static final String  HEART_FIRST_DAY_END_NOTIF_SHOWN = "heart_first_day_end_notif_shown";

    /**
     * Shared notification ids that postNotification substitutes for the specific ids below; they
     * do not overlap the 10 to 20 range those use.
     */
    public static final int CATEGORY_HEART_HEALTH = 100;
    public static final int CATEGORY_HEART_RATE = 101;
    public static final int CATEGORY_STEPS = 102;

    /**
     * Per-kind ids that callers pass in; only HEART_RATE_INTRO, HEALTH_INTRO and unmatched ids are
     * posted under their own value.
     */
    public static final int HEALTHY_DAY_ACHIEVED = 16;
    public static final int HEALTHY_WEEK_ACHIEVED = 17;
    public static final int HEALTH_MIDWEEK_ID = 10;
    public static final int HEALTH_LATEWEEK_ID = 11;
    public static final int TODAY_SUMMARY_ID = 12;
    public static final int WEEKLY_SUMMARY_ID = 13;
    public static final int MONTHLY_SUMMARY_ID = 14;
    public static final int STEP_THRESHOLD_ID = 15;
    public static final int HEART_RATE_INTRO = 18;
    public static final int HEALTH_INTRO = 19;
    public static final int HEART_RATE = 20;
    public static final int HOURS_IN_WEEK = 168;

    private static final String SHARED_PREFS_NAME = "omni_notifications";

    public static void startNotificationAlarms(Context context) {
        // Schedule the health and heart notification alarms off the main thread
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                Context context = (Context) params[0];
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                HealthNotificationsDelegate.postMidWeekAlarm(context, mgr);
                HealthNotificationsDelegate.postLateWeekAlarm(context, mgr);

                // The first-day-end alarm is scheduled only while its shown flag is false; the two
                // weekly health alarms are scheduled on every call.
                if (!getHeartNotificationsStatus(context, HEART_FIRST_DAY_END_NOTIF_SHOWN)) {
                    postHeartFirstDayEndStatusAlarm(context, null);
                }
                return null;
            }
        }.executeOnExecutor(Utils.SERIAL_EXECUTOR, context);
    }

    public static void postScreenOnNotificationsIfRequired(Context context) {
        HealthNotificationsDelegate.checkCurrentHealthAndNotify(context);
        HeartNotificationsDelegate.checkFirstTimeHeartNotificationRequired(context);
    }

    /**
     * The overloads fill in defaults in turn: no action intent, then PRIORITY_DEFAULT, then the
     * omni_notification_bg wearable background.
     */
    public static void postNotification(Context context, int id, String title, String content,
                                        int icon) {
        postNotification(context, id, title, content, icon, null);
    }

    public static void postNotification(Context context, int id, String title, String content, int icon,
                                        PendingIntent intent) {
        postNotification(context, id, title, content, icon, intent, Notification.PRIORITY_DEFAULT);
    }

    public static void postNotification(Context context, int id, String title, String content, int icon,
                                        PendingIntent intent, int priority) {
        postNotification(context, id, title, content, icon, R.drawable.omni_notification_bg, intent, priority);
    }

    public static void postNotification(Context context, int id, String title, String content, int icon,
                                        int background, PendingIntent intent, int priority) {
        String categoryActionTitle = null;
        int categoryActionIcon = 0;
        // Starts as the caller's id and is remapped below. For example, HEALTH_LATEWEEK_ID (11) is
        // posted as CATEGORY_HEART_HEALTH (100), so it replaces a midweek notification still on
        // screen.
        int newNotificationId = id;
        switch (id) {
            case HEALTH_MIDWEEK_ID:
            case HEALTH_LATEWEEK_ID:
            case HEALTHY_DAY_ACHIEVED:
            case HEALTHY_WEEK_ACHIEVED:
                categoryActionIcon = R.drawable.omni_ic_goto;
                categoryActionTitle = context.getString(R.string.launcher_health_lowercase);
                newNotificationId = CATEGORY_HEART_HEALTH;
                break;
            case WEEKLY_SUMMARY_ID:
            case TODAY_SUMMARY_ID:
            case STEP_THRESHOLD_ID:
            case MONTHLY_SUMMARY_ID:
                newNotificationId = CATEGORY_STEPS;
                break;
            case HEART_RATE:
                categoryActionIcon = R.drawable.omni_ic_goto;
                categoryActionTitle = context.getString(R.string.launcher_hr_lowercase);
                newNotificationId = CATEGORY_HEART_RATE;
                break;
            // Intro notifications get the go-to action but keep their own id, so they do not
            // replace category notifications.
            case HEART_RATE_INTRO:
                categoryActionIcon = R.drawable.omni_ic_goto;
                categoryActionTitle = context.getString(R.string.launcher_hr_lowercase);
                break;
            case HEALTH_INTRO:
                categoryActionIcon = R.drawable.omni_ic_goto;
                categoryActionTitle = context.getString(R.string.launcher_health_lowercase);
                break;
            default:
                break;
        }
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The background bitmap is decoded from its resource on every call and is set only on the
        // wearable extender.
        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(icon)
                .extend(new NotificationCompat.WearableExtender()
                        .setBackground(BitmapFactory.decodeResource(context.getResources(), background)))
                .setPriority(priority);
        // The action uses the icon and title chosen above; for step-summary ids and unmatched ids
        // those stay 0 and null.
        if (intent != null) {
            builder.addAction(categoryActionIcon, categoryActionTitle, intent);
        }
        Notification notification = builder.build();
        // Posting under an id that is already shown replaces that notification rather than adding
        // a second one.
        mgr.notify(newNotificationId, notification);
        //increment notifcations shown count for omni intro and omni categories only
        // if the user has not yet opened the omni app
        if (!OmniCheckinManager.getCheckInBoolPrefValue(context,
                "omni_app_launched", false)) {
            // Switches on the remapped id, so step-summary notifications (102) and unmatched ids
            // are never counted, while intros still match because their id is not remapped.
            // Counting stops once the omni_app_launched check-in flag is true.
            switch (newNotificationId) {
                // omni intro notification
                case HEART_RATE_INTRO:
                case HEALTH_INTRO:
                    OmniCheckinManager.updatePrefCount(context, "intro_notif_cnt", 1);
                    break;
                case CATEGORY_HEART_HEALTH:
                    OmniCheckinManager.updatePrefCount(context, "hh_notif_cnt", 1);
                    break;
                case CATEGORY_HEART_RATE:
                    OmniCheckinManager.updatePrefCount(context, "hr_notif_cnt", 1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates a broadcast PendingIntent for the given action, then sets an exact alarm for it.
     *
     * If the time passed is now or in the past, the delayIfPast... parameters are used to extend
     * the trigger time, e.g. MINUTE and 5 would move the trigger 5 minutes into the future.
     */
    public static void postAlarm(Context context, AlarmManager mgr, Calendar cal,
                                    int delayIfPastAlarmUnit, int delayIfPastAlarmAmount, String intentAction) {
        long time = cal.getTimeInMillis();

        // Don't start anything in the past!
        if ((time - System.currentTimeMillis()) <= 0) {
            // Only one delay is added, and it changes the caller's Calendar. For example, a 17:00
            // target checked at 18:30 with HOUR and 24 becomes 17:00 tomorrow.
            cal.add(delayIfPastAlarmUnit, delayIfPastAlarmAmount);
            time = cal.getTimeInMillis();
        }

        // A null manager is allowed; the system AlarmManager is looked up instead.
        AlarmManager am = (mgr == null) ? (AlarmManager) context.getSystemService(Context.ALARM_SERVICE) : mgr;

        Intent intent = new Intent(intentAction);
        // Request code 0 and no flags, so a PendingIntent for the same action matches an existing
        // one, and setExact replaces that action's earlier alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

        // RTC uses wall-clock time and does not wake a sleeping device; the alarm is delivered
        // when the device next wakes.
        am.setExact(AlarmManager.RTC, time, pi);
    }

    public static void postHeartFirstDayEndStatusAlarm(Context context, AlarmManager mgr) {
        // Targets 17:00:00.000 today; if that time has passed, postAlarm moves it 24 hours ahead.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 17); // 5pm
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        postAlarm(context, mgr, cal, Calendar.HOUR, 24, NotificationAlarmService.ACTION_HEART_FIRST_DAY_END);
    }

    public static void setHeartNotificationsStatus(Context context, String key, boolean status) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, status);
        // apply() writes to disk asynchronously, but getHeartNotificationsStatus sees the new
        // value at once.
        editor.apply();
    }

    public static boolean getHeartNotificationsStatus(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Keys that were never set read as false.
        return pref.getBoolean(key, false);
    }

    public static void clearNotification(Context context, int category) {
        // category is a notification id such as CATEGORY_STEPS; cancel removes the one
        // notification posted under it, which covers every specific id mapped to that category.
        Utils.LogD("Clearing all notifications of category " + category, null);
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(category);
    }
}

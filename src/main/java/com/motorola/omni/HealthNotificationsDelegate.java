/*
 * Schedules weekly mid-week and late-week alarms and turns weekly health statistics into
 * notifications. getHealthWeekDataAndNotify counts the days with at least 30 active minutes on a
 * serial background executor, then routes that count by notification id through
 * postHealthStatusNotification on the main thread. checkCurrentHealthAndNotify does the same for
 * the day and week status checks. Every notification path first lets checkForIntroAndPost post a
 * one-time intro in its place. Static flags shared by the day and week checks stop a milestone
 * from being posted again until its reset condition is met.
 */
package com.motorola.omni;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.motorola.targetnotif.R;

import java.util.Calendar;
import java.util.Map;

public class HealthNotificationsDelegate {

    /**
     * These ids are passed to NotificationUtils.postNotification and are also the values
     * postHealthStatusNotification switches on to choose which message to build.
     */
    private static final int NOTIFICATION_HEALTH_MIDWEEK = 10;
    private static final int NOTIFICATION_HEALTH_LATEWEEK = 11;
    private static final int NOTIFICATION_HEALTH_DAY_STATUS = 16;
    private static final int NOTIFICATION_HEALTH_WEEK_STATUS = 17;
    private static final int HEALTH_INTRO_NOTIFICATION_ID = 19;

    /**
     * Action strings handed to NotificationUtils.postAlarm together with an id, one for each
     * weekly alarm.
     */
    private static final String ALARM_HEALTH_MIDWEEK = "com.motorola.omni.health_notification_midweek";
    private static final String ALARM_HEALTH_LATEWEEK = "com.motorola.omni.health_notification_lateweek";

    /**
     * Target number of successful days in a week, 7 - 2 = 5; remaining-day counts are this value
     * minus the days already completed.
     */
    private static final int NUM_DAYS = 7 - 2;

    /**
     * Actions of the screens opened when a notification is tapped; each status notification has
     * its own action, and the intro uses the base one.
     */
    private static final String INTENT_HEALTH_MIDWEEK_ACTIVITY = "com.motorola.omni.HealthActivityMidWeek";
    private static final String INTENT_HEALTH_LATEWEEK_ACTIVITY = "com.motorola.omni.HealthActivityLateWeek";
    private static final String INTENT_HEALTH_DAY_ACTIVITY = "com.motorola.omni.HealthActivityDay";
    private static final String INTENT_HEALTH_WEEK_ACTIVITY = "com.motorola.omni.HealthActivityWeek";
    private static final String INTENT_HEALTH_ACTIVITY_INTRO = "com.motorola.omni.HealthActivity";

    /**
     * Sets the calendar to Wednesday 13:00:00.000 of the current week and passes it to
     * NotificationUtils.postAlarm with the mid-week id, 168 and the mid-week action; because
     * DAY_OF_WEEK is set within the current week, the resulting time can be earlier than now.
     */
    public static void postMidWeekAlarm(Context context, AlarmManager alarmManager) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        c.set(Calendar.HOUR_OF_DAY, 13);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        NotificationUtils.postAlarm(context, alarmManager, c, NOTIFICATION_HEALTH_MIDWEEK,
                168, ALARM_HEALTH_MIDWEEK);
    }

    /**
     * Same steps as the mid-week alarm but for Friday 16:00 with the late-week action; both
     * reminder methods call it after posting and pass a null AlarmManager.
     */
    public static void postLateWeekAlarm(Context context, AlarmManager alarmManager) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        c.set(Calendar.HOUR_OF_DAY, 16);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        NotificationUtils.postAlarm(context, alarmManager, c, NOTIFICATION_HEALTH_MIDWEEK,
                168, ALARM_HEALTH_LATEWEEK);
    }

    /**
     * Counts this week's successful days in the background, then posts whichever notification
     * notificationID selects through postHealthStatusNotification.
     */
    public static void getHealthWeekDataAndNotify(Context context, int notificationID) {

        new AsyncTask() {
            // Filled from params on the background thread and read later in onPostExecute, which
            // AsyncTask runs on the main thread after doInBackground returns.
            int mNotificationID;
            Context mContext;

            @Override
            protected Integer doInBackground(Object... params) {
                // returns number of days considered successful
                mContext = (Context)params[0];
                mNotificationID = (Integer)params[1];
                int completionCountDays = 0;
                Map<Integer, Integer> tempValue;
                long time = System.currentTimeMillis();
                // Values are compared as minutes against the 30-minute threshold; an empty map
                // gives a count of 0.
                tempValue = Utils.getWeeklyHealthStats(mContext, time);
                for (Map.Entry<Integer, Integer> entry: tempValue.entrySet()) {
                    // A day counts as successful at 30 or more: values 45, 12 and 30 give 2.
                    if (entry.getValue() >= 30) {
                        completionCountDays += 1;
                    }
                }
                return completionCountDays;
            }

            @Override
            protected void onPostExecute(Object numDays) {
                // numDays is the Integer returned by doInBackground, passed through the raw
                // AsyncTask type.
                postHealthStatusNotification(mContext, (Integer) numDays, mNotificationID);
            }

        }.executeOnExecutor(Utils.SERIAL_EXECUTOR, context, notificationID);
    }

    /**
     * Fetches this week's stats in the background, then on the main thread derives today's minutes
     * and the successful-day count and runs the day status check followed by the week status
     * check.
     */
    public static void checkCurrentHealthAndNotify(Context context) {
        new AsyncTask() {

            Context mContext;

            @Override
            protected Map<Integer, Integer> doInBackground(Object... params) {
                mContext = (Context) params[0];
                long time = System.currentTimeMillis();
                return Utils.getWeeklyHealthStats(mContext, time);
            }

            @Override
            protected void onPostExecute(Object healthStats) {
                Map<Integer, Integer> data = (Map<Integer, Integer>) healthStats;
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis());
                // DAY_OF_WEEK returns a Calendar constant (SUNDAY = 1 to SATURDAY = 7), which is
                // used directly as the key into the stats map.
                int currentDay = c.get(Calendar.DAY_OF_WEEK);
                int todaysMinutes = 0;
                // With no entry for today the value stays 0, so the day check can only clear its
                // flags.
                if (data.containsKey(currentDay)) {
                    todaysMinutes = data.get(currentDay);
                }

                int completionCountDays = 0;
                for (Map.Entry<Integer, Integer> entry : data.entrySet()) {
                    if (entry.getValue() >= 30) {
                        completionCountDays += 1;
                    }
                }

                // shouldShowDaySuccess returns true for every input, so the day check runs on each
                // call and its own thresholds and flags decide whether anything is shown.
                if (shouldShowDaySuccess(completionCountDays, currentDay,
                        todaysMinutes >= 30)) {
                    postHealthStatusNotification(mContext, todaysMinutes,
                            HealthNotificationsDelegate.NOTIFICATION_HEALTH_DAY_STATUS);
                }
                // The week check runs after the day check, so when a completed week sets the day
                // flags it cannot suppress a day notification already posted in this same call.
                postHealthStatusNotification(mContext, completionCountDays,
                        HealthNotificationsDelegate.NOTIFICATION_HEALTH_WEEK_STATUS);
            }
        }.executeOnExecutor(Utils.SERIAL_EXECUTOR, context);
    }

    private static boolean shouldShowDaySuccess(int completionCountDays, int currentDay, boolean
            isTodaySuccess) {
        return true;
    }

    /**
     * The int is minutes for the day-status id but a count of successful days for the week,
     * mid-week and late-week ids; any other id matches no case and nothing is posted.
     */
    private static void postHealthStatusNotification(Context context, int numMinutes, int
            notificationId) {
        switch (notificationId) {
            case NOTIFICATION_HEALTH_DAY_STATUS:
                checkAndPostHealthyDayAchievedNotification(context, numMinutes);
                break;
            case NOTIFICATION_HEALTH_WEEK_STATUS:
                checkAndPostHealthyWeekAchievedNotification(context, numMinutes);
                break;
            case NOTIFICATION_HEALTH_MIDWEEK:
                postMidWeekNotification(context, numMinutes);
                break;
            case NOTIFICATION_HEALTH_LATEWEEK:
                postLateWeekNotification(context, numMinutes);
                break;
        }

    }

    /**
     * Posts the mid-week reminder with the number of successful days still needed, then schedules
     * the late-week alarm.
     */
    private static void postMidWeekNotification(Context context, int numDaysComplete) {

            if (checkForIntroAndPost(context)) {
                return;
            }

            Resources resources = context.getResources();
            int smallIcon = R.drawable.omni_ic_launcher_health;
            // 2 days done gives 5 - 2 = 3 left and the formatted plural string, and 4 done gives 1
            // and the singular string; any other count, including 0 or less, takes the formatted
            // branch.
            int numDaysLeft = (NUM_DAYS) - numDaysComplete;

                Intent intentWeekStats = new Intent(INTENT_HEALTH_MIDWEEK_ACTIVITY);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, 0, intentWeekStats, 0);
                String title = resources.getString(R.string.notification_health_title);
                String content;
                if (numDaysLeft == 1) {
                    content = resources.getString(R.string
                            .notification_health_midweek_content_singular);
                } else {
                    content = resources.getString(R.string.notification_health_midweek_content,
                            numDaysLeft);
                }
                NotificationUtils.postNotification(context,
                        NOTIFICATION_HEALTH_MIDWEEK, title, content, smallIcon, pendingIntent,
                        Notification.PRIORITY_HIGH);

                // The Friday alarm is set only after a mid-week reminder is posted; when the intro
                // is posted instead, the method returns earlier and skips this.
                postLateWeekAlarm(context, null);
    }

    /**
     * Nothing is shown with fewer than 2 successful days or once all 5 are done.
     */
    private static void postLateWeekNotification(Context context, int numDaysComplete) {
        if (numDaysComplete < 2) {
            return;
        }

        if (checkForIntroAndPost(context)) {
            return;
        }

        // 3 done leaves 2 and the plural string, 4 leaves 1 and the singular string, and 5 or more
        // leaves 0 or less, so nothing is posted.
        int daysRemaining = NUM_DAYS - numDaysComplete;
        Resources resources = context.getResources();
        int smallIcon = R.drawable.omni_ic_launcher_health;

        Intent intentWeekStats = new Intent(INTENT_HEALTH_LATEWEEK_ACTIVITY);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intentWeekStats, 0);
        String title = resources.getString(R.string.notification_health_title);
        String content;

        if (daysRemaining > 0) {
            if (daysRemaining == 1) {
                content = resources.getString(R.string
                        .notification_health_lateweek_content_singular);
            } else {
                content = resources.getString(R.string.notification_health_lateweek_content,
                        daysRemaining);
            }
            NotificationUtils.postNotification(context,
                    NOTIFICATION_HEALTH_LATEWEEK, title, content, smallIcon, pendingIntent,
                    Notification.PRIORITY_HIGH);

            // The late-week alarm is set again only when a reminder was posted.
            postLateWeekAlarm(context, null);
        }

    }

    /**
     * Process-wide flags shared by the day and week checks; they stop the same milestone from
     * being posted twice and are cleared only by the reset branches below.
     */
    private static boolean sHasShownDayComplete = false;
    private static boolean sHasShownDayPartial = false;
    private static boolean sHasShownWeekComplete = false;

    /**
     * At 30 minutes or more it posts the success message and at 15 to 29 the partial one, each
     * only once; below 10 both flags clear so the next day can notify again, and 10 to 14 changes
     * nothing. Readings of 16, then 32, then 5 minutes post the partial message, then the success
     * message, then reset.
     */
    private static void checkAndPostHealthyDayAchievedNotification(Context context, int numMins) {
        if (numMins >= 30 && !sHasShownDayComplete) {

            // When the intro is posted instead, the flags stay unset, so the milestone is offered
            // again on the next call.
            if (checkForIntroAndPost(context)) {
                return;
            }

            Resources res = context.getResources();
            int smallIcon = R.drawable.omni_ic_launcher_health;

            Intent intentWeekStats = new Intent(INTENT_HEALTH_DAY_ACTIVITY);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, intentWeekStats, 0);
            String title = res.getString(R.string.notification_health_title);
            String content = res.getString(R.string.notification_health_successful_day_content);

            NotificationUtils.postNotification(context, NOTIFICATION_HEALTH_DAY_STATUS,
                    title, content, smallIcon, pendingIntent, Notification.PRIORITY_HIGH);

            // Also setting the partial flag keeps a later reading of 15 to 29 minutes from posting
            // the lesser message after success.
            sHasShownDayComplete = true;
            sHasShownDayPartial = true;

        } else if (numMins >= 15 && !sHasShownDayPartial) {

            if (checkForIntroAndPost(context)) {
                return;
            }

            Resources res = context.getResources();
            int smallIcon = R.drawable.omni_ic_launcher_health;

            Intent intentWeekStats = new Intent(INTENT_HEALTH_DAY_ACTIVITY);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, intentWeekStats, 0);
            String title = res.getString(R.string.notification_health_title);
            String content = res.getString(R.string
                    .notification_health_20mins_reached_content);

            NotificationUtils.postNotification(context, NOTIFICATION_HEALTH_DAY_STATUS,
                    title, content, smallIcon, pendingIntent, Notification.PRIORITY_HIGH);

            sHasShownDayPartial = true;
        } else if (numMins < 10) {
            sHasShownDayPartial = false;
            sHasShownDayComplete = false;
        }
    }

    /**
     * Posts the week success once when at least 5 days succeeded; a count of exactly 0 clears the
     * week flag for a new week, and counts from 1 to 4 change nothing.
     */
    private static void checkAndPostHealthyWeekAchievedNotification(Context context, int numDays) {
        if ((numDays >= NUM_DAYS) && !sHasShownWeekComplete) {

            if (checkForIntroAndPost(context)) {
                return;
            }

            Resources res = context.getResources();
            int smallIcon = R.drawable.omni_ic_launcher_health;

            Intent intentWeekStats = new Intent(INTENT_HEALTH_WEEK_ACTIVITY);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, intentWeekStats, 0);
            String title = res.getString(R.string.notification_health_title);
            String content = res.getString(R.string
                    .notification_health_successful_week_content);

            NotificationUtils.postNotification(context, NOTIFICATION_HEALTH_WEEK_STATUS,
                    title, content, smallIcon, pendingIntent, Notification.PRIORITY_HIGH);

            // A completed week also marks both day milestones as shown, so no day notification
            // follows until a reading below 10 minutes clears the day flags.
            sHasShownWeekComplete = true;
            sHasShownDayComplete = true;
            sHasShownDayPartial = true;
        } else if (numDays == 0) {
            sHasShownWeekComplete = false;
        }
    }

    /**
     * Returns true when the intro was still unseen and has just been posted in place of the
     * caller's notification; callers then return without posting their own.
     */
    private static boolean checkForIntroAndPost(Context context) {
        if (!TutorialUtils.hasScreenBeenSeen(context, "health_intro_seen")) {
            postHealthIntroNotification(context);
            return true;
        }
        return false;
    }

    private static void postHealthIntroNotification(Context context) {
        Intent intent = new Intent(INTENT_HEALTH_ACTIVITY_INTRO);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, 0);
        Resources res = context.getResources();
        String title = res.getString(R.string.launcher_health);
        String content = res.getString(R.string.health_intro_notification);
        int smallIcon = R.drawable.omni_ic_launcher_health;
        NotificationUtils.postNotification(context, HEALTH_INTRO_NOTIFICATION_ID,
                title, content, smallIcon, pendingIntent,
                Notification.PRIORITY_HIGH);

        // Marking the intro as seen makes later calls to checkForIntroAndPost return false, which
        // lets the status notifications through.
        TutorialUtils.setScreenSeenStatus(context, "health_intro_seen", true);
    }
}

package com.motorola.omni;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;

import com.motorola.targetnotif.R;

import java.util.Calendar;

/**
 * Posts one-time heart notifications once enough heart rate readings are stored. Each is recorded
 * by a status flag only after it has been posted, so callers can repeat a check until the
 * threshold is met.
 */
public class HeartNotificationsDelegate {

    /**
     * These two counts also serve as keys. checkHeartDataAndNotifyIfNecessary and
     * getNumberOfHeartRateReadings compare against them exactly, so any other count posts nothing
     * and counts zero readings.
     */
    private static final int HEART_FIRST_NOTIF_COUNT = 20;
    private static final int HEART_FIRST_DAY_END_NOTIF_COUNT = 60;

    /**
     * Checks if a first time notification is needed
     *
     * @param context
     */
    public static void checkFirstTimeHeartNotificationRequired(final Context context) {
        boolean firstNotificationShown =
            NotificationUtils.getHeartNotificationsStatus(context, "heart_first_notif_shown");

        if (!firstNotificationShown) {
            HeartNotificationsDelegate.checkHeartDataAndNotifyIfNecessary(context,
                HEART_FIRST_NOTIF_COUNT);
        }
    }

    /**
     * Checks if a first day end notification is needed
     *
     * @param context
     */
    public static void checkFirstDayEndHeartNotificationRequired(final Context context) {
        boolean firstDayEndNotificationShown =
            NotificationUtils.getHeartNotificationsStatus(context, "heart_first_day_end_notif_shown");

        if (!firstDayEndNotificationShown) {
            HeartNotificationsDelegate.checkHeartDataAndNotifyIfNecessary(context,
                HEART_FIRST_DAY_END_NOTIF_COUNT);
        }
    }

    /**
     * Checks the number of heart rate readings in DB based on request and posts a notification
     * if enough readings are available. For first time instance this method would be called with
     * numberOfReadingsRequired as #HEART_FIRST_NOTIF_COUNT and
     * #HEART_FIRST_DAY_END_NOTIF_COUNT for the first day end.
     *
     * @param context
     * @param numberOfReadingsRequired
     */
    public static void checkHeartDataAndNotifyIfNecessary(final Context context,
        final int numberOfReadingsRequired) {
        // The database count runs in doInBackground, off the calling thread.
        new AsyncTask<Context, Object, Integer>() {
            private Context mContext;

            @Override
            protected Integer doInBackground(Context... params) {
                mContext = params[0];

                int noOfReadingsAvailable = HeartNotificationsDelegate
                    .getNumberOfHeartRateReadings(context, numberOfReadingsRequired, System.currentTimeMillis());

                // Only the two known counts are handled; any other value just returns 0.
                if (numberOfReadingsRequired == HEART_FIRST_NOTIF_COUNT) {
                    if (noOfReadingsAvailable >= numberOfReadingsRequired) {

                        // The intro notification comes first. It returns without setting
                        // heart_first_notif_shown, and the intro is now marked seen, so the next
                        // check posts the regular notification.
                        if (!TutorialUtils.hasScreenBeenSeen(context, "hr_intro_seen")) {
                            postHeartIntroNotification(context);
                            return Integer.valueOf(0);
                        }

                        NotificationUtils.postNotification(context,
                            20,
                            mContext.getString(R.string.heart_notif_title),
                            mContext.getString(R.string.heart_one_time_notif_text),
                            R.drawable.omni_ic_launcher_heart,
                            R.drawable.omni_notification_bg,
                            PendingIntent.getActivity(context, 4,
                                new Intent("com.motorola.omni.HeartRateActivity"), 0),
                            1);

                        // Record that the first notification has been shown
                        NotificationUtils.setHeartNotificationsStatus(context,
                            "heart_first_notif_shown",
                            true);
                        Utils.LogD("first 20 readings notification shown", null);

                    }
                } else if (numberOfReadingsRequired == HEART_FIRST_DAY_END_NOTIF_COUNT) {
                    // On the first-day-end path, too few readings schedule an alarm to check
                    // again. The first-time path has no such retry and relies on its callers.
                    if (noOfReadingsAvailable >= numberOfReadingsRequired) {
                        if (!TutorialUtils.hasScreenBeenSeen(context, "hr_intro_seen")) {
                            postHeartIntroNotification(context);
                            return Integer.valueOf(0);
                        }

                        // Shown first day end notification
                        NotificationUtils.postNotification(context,
                            20,
                            mContext.getString(R.string.heart_notif_title),
                            mContext.getString(R.string.heart_first_day_end_notif_text),
                            R.drawable.omni_ic_launcher_heart,
                            R.drawable.omni_notification_bg,
                            PendingIntent.getActivity(context, 4,
                                new Intent("com.motorola.omni.HeartRateActivity"), 0),
                            1);

                        // Record that the first day end notification has been shown
                        NotificationUtils.setHeartNotificationsStatus(context,
                            "heart_first_day_end_notif_shown",
                            true);
                        Utils.LogD("first day end with 60 readings notification shown", null);

                    } else {
                        // Not enough readings yet, schedule an alarm to check again
                        NotificationUtils.postHeartFirstDayEndStatusAlarm(mContext,null);
                    }
                }

                return Integer.valueOf(0);
            }
        }.executeOnExecutor(Utils.SERIAL_EXECUTOR, context);
    }

    /**
     * Get the number of readings collected in DB based on start and end time limits and desired
     * readings limit
     *
     * @param context
     * @param readingLimit readings count limit
     * @param endTime      end time limit
     * @return no of readings available from DB
     */
    public static int getNumberOfHeartRateReadings(final Context context,
        final int readingLimit, long endTime) {
        Database db = Database.getInstance(context);
        Cursor c = null;

        // The query's LIMIT equals the threshold, so the count never exceeds readingLimit. The
        // callers' >= check therefore succeeds only when the count reaches it exactly.
        if (readingLimit == HEART_FIRST_NOTIF_COUNT) {
            // Limit query to readings before the given end time
            c = db.query(
                "passive_data",
                new String[] {
                    "heart_rate"
                },
                "timestamp < " + Long.toString(endTime)
                    + " AND heart_rate >= 40 AND heart_rate <= 220 "
                    + " ORDER BY timestamp ASC"
                    + " LIMIT " + readingLimit
                );
        } else if (readingLimit == HEART_FIRST_DAY_END_NOTIF_COUNT) {
            // To get first day readings from 5am of the end time's day up to the end time
            Calendar cal = Calendar.getInstance();
            // The window starts at 05:00 local time on endTime's day. Example: endTime 14:30 gives
            // 05:00–14:30. An endTime before 05:00 puts the start after the end, so the count is
            // 0.
            cal.setTimeInMillis(endTime);
            cal.set(Calendar.HOUR_OF_DAY,5);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MILLISECOND,0);

            long startTime = cal.getTimeInMillis();

            // Format: SELECT heart_rate from passive_data WHERE timestamp >= startTime
            // AND timestamp <= endTime AND heart_rate >= 40 AND heart_rate <= 220
            // ORDER BY  timestamp ASC LIMIT 60;
            c = db.query(
                "passive_data",
                new String[] {
                    "heart_rate"
                },
                "timestamp >= " + Long.toString(startTime)
                    + " AND timestamp <= " + Long.toString(endTime)
                    + " AND heart_rate >= 40 AND heart_rate <= 220 "
                    + " ORDER BY timestamp ASC"
                    + " LIMIT " + readingLimit
                );
        }

        // Stays 0 when no query was made because readingLimit matched neither count.
        int noOfHRReadings = 0;

        if (c != null) {
            noOfHRReadings = c.getCount();
            // The cursor is closed here; only its row count is used.
            c.close();
            c = null;
        }

        return noOfHRReadings;
    }

    /**
     * Posts a notification that opens the heart rate screen and marks the intro as seen
     *
     * @param context
     */
    private static void postHeartIntroNotification(final Context context) {
        Intent heartIntent = new Intent("com.motorola.omni.HeartRateActivity");
        // Request code 0 differs from the 4 used by the other heart notifications, so the platform
        // keeps this as a separate PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, heartIntent, 0);
        Resources res = context.getResources();
        String title = res.getString(R.string.launcher_hr);
        String content = res.getString(R.string.heart_intro_notification);
        int icon = R.drawable.omni_ic_launcher_heart;
        NotificationUtils.postNotification(context, 18, title, content, icon, pIntent, 1);
        // The intro is marked seen as soon as it is posted, so both notification paths post it at
        // most once.
        TutorialUtils.setScreenSeenStatus(context,
            "hr_intro_seen",
            true);
    }
}

/*
 * Runs the handler that matches an alarm action. The two weekly health actions ask the health
 * delegate to check the week's data and notify under the midweek or late-week id. The
 * first-day-end action asks the heart delegate whether its notification is needed. As an
 * IntentService, it handles intents one at a time on a worker thread.
 */
package com.motorola.omni;

import android.app.IntentService;
import android.content.Intent;

public class NotificationAlarmService extends IntentService {

    public static final String ACTION_HEALTH_MIDWEEK = "com.motorola.omni.health_notification_midweek";
    public static final String ACTION_HEALTH_LATEWEEK = "com.motorola.omni.health_notification_lateweek";
    public static final String ACTION_HEART_FIRST_DAY_END = "com.motorola.omni.heart_first_day_end_notification";

    public NotificationAlarmService() {
        // The class's simple name becomes the worker thread's name.
        super(NotificationAlarmService.class.getSimpleName());
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String intentAction = intent.getAction();
        // Any other action is ignored.
        if (ACTION_HEALTH_MIDWEEK.equals(intentAction)) {
            HealthNotificationsDelegate.getHealthWeekDataAndNotify(this,
                                NotificationUtils.HEALTH_MIDWEEK_ID);
        } else if (ACTION_HEALTH_LATEWEEK.equals(intentAction)) {
            HealthNotificationsDelegate.getHealthWeekDataAndNotify(this,
                                NotificationUtils.HEALTH_LATEWEEK_ID);
        } else if (ACTION_HEART_FIRST_DAY_END.equals(intentAction)) {
            HeartNotificationsDelegate.checkFirstDayEndHeartNotificationRequired(this);
        }
    }
}

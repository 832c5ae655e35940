/*
 * Tests the weekly notification path from alarm to posted notification. setUp stores a row for
 * today with 30 healthy minutes; the test arms the alarms, then fires the mid-week alarm twice
 * through fire(), which sends that alarm's PendingIntent and runs the service it starts. The first
 * firing is expected to post the intro and the second the nudge, with its action and one analytics
 * count.
 */
package com.motorola.omni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job 4: the weekly nudge alarms reach the notification service, which posts the health intro
 * first and the mid-week nudge after it.
 */
@RunWith(RobolectricTestRunner.class)
public class WellnessNotificationsTest {
    private Application mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // One row for today: 5000 steps and 30 healthy minutes, which makes today a healthy day
        // for the nudge.
        OmniTestSupport.stepsRow(OmniTestSupport.watch(mContext), System.currentTimeMillis(), 5000, 30, 1);
    }

    private void fire(String action) throws Exception {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = null;
        // If several alarms carry the action, the last one in the list is used.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                operation = alarm.operation;
            }
        }
        assertNotNull(action + " is armed", operation);
        // Sending the PendingIntent queues a service start; idling the main looper lets it happen
        // before the next started service is read.
        operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(mContext).getNextStartedService();
        assertEquals(NotificationAlarmService.class.getName(), start.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread.
        Robolectric.buildIntentService(NotificationAlarmService.class, start).create().handleIntent();
    }

    @Test
    public void midWeekAlarmPostsTheIntroThenTheDaysToGo() throws Exception {
        NotificationUtils.startNotificationAlarms(mContext);
        // Lets the work started while arming the alarms finish before any alarm is looked up.
        assertTrue(OmniTestSupport.settle(() -> true));
        final ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));

        fire(NotificationAlarmService.ACTION_HEALTH_MIDWEEK);
        // The intro is looked up by notification id 19, the nudge below by id 100.
        assertTrue(OmniTestSupport.settle(() -> notifications.getNotification(19) != null));
        assertEquals("Aim for 30 healthy minutes a day, 5 days a week.",
                notifications.getNotification(19).extras.getString(Notification.EXTRA_TEXT));

        fire(NotificationAlarmService.ACTION_HEALTH_MIDWEEK);
        assertTrue(OmniTestSupport.settle(() -> notifications.getNotification(100) != null));
        // Today has 30 healthy minutes: 4 of the 5 days to go.
        Notification nudge = notifications.getNotification(100);
        assertEquals("4 more healthy days reach this week's goal.",
                nudge.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.motorola.omni.HealthActivityMidWeek",
                shadowOf(nudge.actions[0].actionIntent).getSavedIntent().getAction());
        // After both firings the test expects the analytics count at 1.
        assertEquals(1, mContext.getSharedPreferences("omni_analytics", 0).getInt("hh_notif_cnt", 0));
    }
}

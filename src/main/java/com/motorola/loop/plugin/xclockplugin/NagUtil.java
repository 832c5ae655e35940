/*
 * Shows a one-time notification that opens the app's launcher component, and records when it was
 * shown in the default shared preferences. The public entry checks both the plugin's first-launch
 * time and the stored notification time, so the notification appears only if neither has been
 * recorded. Saving the time right after showing it makes later calls do nothing.
 */
package com.motorola.loop.plugin.xclockplugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.motorola.loop.AppConstants;
import com.motorola.loop.XClockPluginConstants;

public class NagUtil {

    public static void showLaunchMotoConnectNagNotification(Context context) {
        // The application context is used for the preference reads, the PendingIntent and the
        // notification.
        Context c = context.getApplicationContext();
        // check if this is the first time connected
        if (XClockPluginConstants.getFirstMotoConnectLaunchTime(c) == 0L &&
                getLastNotificationTime(c) == 0L) {
            showLaunchMotoConnectNagNotificationPrivate(c);
            saveLastNotificationTime(c);
        }
    }

    private static void showLaunchMotoConnectNagNotificationPrivate(Context c) {
        // make the PendingIntent first
        Intent intent = new Intent();
        intent.setComponent(AppConstants.LAUNCHER_COMPONENT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent slot each time and
        // replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // create the notification and show it
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);

        Resources res = c.getResources();
        Notification n = new NotificationCompat.Builder(c)
                .setContentTitle(res.getString(R.string.launch_motoconnect_notification_title))
                .setContentText(res.getString(R.string.launch_motoconnect_notification_text))
                .setSmallIcon(R.drawable.ic_notification_connect)
                .setContentIntent(pendingIntent)
                .setColor(res.getColor(R.color.primary_color))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        res.getString(R.string.launch_motoconnect_notification_text_long)))
                .build();
        // The fixed id 100, cancelled first, means only one of these notifications is posted at a
        // time; a new one replaces the old rather than stacking.
        nm.cancel(100);
        nm.notify(100, n);
    }

    private static long getLastNotificationTime(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getLong("TIME_LAST_NOTIFICATION", 0L);
    }

    private static void saveLastNotificationTime(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = prefs.edit();
        // Only whether this value is nonzero is read back; apply writes asynchronously.
        edit.putLong("TIME_LAST_NOTIFICATION", System.currentTimeMillis());
        edit.apply();
    }

}

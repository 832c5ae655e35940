/*
 * Shows a one-time notification asking the user to open a launcher activity in another package
 * once the watch connects. Each connected status broadcast records the first connection time. The
 * notification is then posted only if default shared preferences hold neither a first-launch time
 * nor a notification time. saveFirstMotoConnectLaunchTime dismisses the notification and records
 * the launch, and saveLastNotificationTime records that the notification was shown; each blocks
 * later notifications.
 */
package com.motorola.loop.plugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.motorola.loop.plugin.xclockplugin.R;

public class NagReceiver extends BroadcastReceiver {

    private static final String TAG = NagReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Context c = context.getApplicationContext();

        String intentAction = intent.getAction();
        // Only connection broadcasts matter; a missing status_update extra counts as disconnected.
        if (intentAction.equals("com.motorola.motoproxy.connection")) {
            boolean isConnected = intent.getBooleanExtra("status_update", false);

            if (isConnected) {

                // Caches the first time watch connected to MotoConnect
                saveFirstConnectedTime(c);

                // Nag only if the plugin was never launched and no nag was shown yet
                long now = System.currentTimeMillis();
                long firstLaunchTime = getFirstMotoConnectLaunchTime(c);
                long lastNotificationTime = getLastNotificationTime(c);
                // Both stored times default to 0, and once either is written as a current
                // timestamp this check fails on every later connection, so the notification
                // appears only once per stored preferences.
                if (firstLaunchTime == 0 && lastNotificationTime == 0) {
                    showLaunchMotoConnectNagNotification(c);
                    saveLastNotificationTime(c);
                }
            }
        }
    }
    private static void dismissLaunchMotoConnectNagNotification (Context c) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        // Uses the same id 100 as the posted notification, so it removes the notification if it is
        // still showing.
        nm.cancel(100);
    }

    private static void showLaunchMotoConnectNagNotification (Context c) {
        String MOTO_CONNECT_PACKAGE = "com.motorola.targetnotif";
        String MOTO_CONNECT_INTENT = "com.motorola.loop.ui.signin.LauncherActivity";
        // The target is named by package and class, so the intent is explicit and goes only to
        // that component.
        ComponentName cn = new ComponentName(MOTO_CONNECT_PACKAGE, MOTO_CONNECT_INTENT);
        Intent intent = new Intent();
        intent.setComponent(cn);
        int req_code = 0;
        // CANCEL_CURRENT drops any earlier PendingIntent with the same request code and intent
        // before creating a new one.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(c, req_code, intent, flags);
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        Resources res = c.getResources();


        Bitmap background = BitmapFactory.decodeResource(res, R.drawable.bg_texture_connect);

        // On a wearable the notification shows the decoded background and the content icon, with
        // the app icon hidden.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setBackground(background)
                .setHintHideIcon(true)
                .setContentIcon(R.drawable.ic_launcher_connect);

        Notification n = new NotificationCompat.Builder(c)
                .setContentTitle(res.getString(R.string.launch_motoconnect_notification_title))
                .setContentText(res.getString(R.string.launch_motoconnect_notification_text))
                .setSmallIcon(R.drawable.ic_notification_connect)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(res.getString(R.string.launch_motoconnect_notification_text_long)))
                .extend(wearableExtender)
                .build();

        // Only allow 1 launch notification at a time
        nm.cancel(100);
        nm.notify(100, n);
    }

    /**
     * Writes the current time only when no first-connection time is stored, so the first value is
     * kept through later connections.
     */
    public static void saveFirstConnectedTime (Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();

        long now = System.currentTimeMillis();
        long oldTime = preferences.getLong("TIME_FIRST_CONNECTED_TO_WATCH", 0);

        if (oldTime == 0) {
            editor.putLong("TIME_FIRST_CONNECTED_TO_WATCH", now);
            // commit writes synchronously, so the value is stored before onReceive returns.
            editor.commit();
         }
    }

    /**
     * Returns 0 until saveFirstMotoConnectLaunchTime has stored a time.
     */
    public static long getFirstMotoConnectLaunchTime(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        long firstMotoConnectLaunchTime = preferences.getLong("TIME_FIRST_LAUNCH_XCLOCKPLUGIN", 0);
        return firstMotoConnectLaunchTime;
    }

    /**
     * Dismisses any showing notification first, then records the launch time only if none is
     * stored, so later launches keep the first value.
     */
    public static void saveFirstMotoConnectLaunchTime (Context c) {
        dismissLaunchMotoConnectNagNotification(c);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();

        long now = System.currentTimeMillis();
        long oldTime = preferences.getLong("TIME_FIRST_LAUNCH_XCLOCKPLUGIN", 0);

        if (oldTime == 0) {
            editor.putLong("TIME_FIRST_LAUNCH_XCLOCKPLUGIN", now);
            editor.commit();
        }
    }

    /**
     * Returns 0 if no notification time has been recorded.
     */
    public static long getLastNotificationTime(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        long lastNotificationTime = preferences.getLong("TIME_LAST_NOTIFICATION", 0);
        return lastNotificationTime;
    }

    /**
     * Unlike the other savers, this overwrites the stored time on every call.
     */
    public static void saveLastNotificationTime(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();

        long now = System.currentTimeMillis();
        editor.putLong("TIME_LAST_NOTIFICATION", now);
        editor.commit();
    }


}

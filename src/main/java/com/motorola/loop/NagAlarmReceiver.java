/*
 * Handles nag broadcasts with static NagUtils calls. The nag alarm triggers a status check. A
 * power disconnect schedules the alarm only when none is set and nagging is enabled.
 * Don't-show-again disables nagging. Open-on-phone records that choice and asks the wearable app
 * to open a Play Store listing on the phone. Both of the last two remove notification 1;
 * open-on-phone does so only when the launch succeeds.
 */
package com.motorola.loop;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.NagUtils;

public class NagAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = NagAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.motorola.loop.NagAlarm".equals(action)) {
            NagUtils.checkNagStatus(context);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            if (!NagUtils.getNagAlarmSet() && NagUtils.getNagEnable()) {
                NagUtils.scheduleNagAlarm(context);
            }
        } else if ("com.motorola.loop.NagNotiDontShowAgain".equals(action)) {
            // disable nagging and dismiss the notification
            NagUtils.updateNagEnable(false,context);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
        } else if ("com.motorola.loop.NagOpenOnPhone".equals(action)) {
            NagUtils.updateNagOpenPhoneSelected(context);
            // The launch action is aimed at the wearable app package, and package_name names the
            // listing to open.
            Intent intentGooglePlayStore = new Intent("com.google.android.clockwork.home.LAUNCH_PLAY_STORE_ACTION");
            intentGooglePlayStore.setPackage("com.google.android.wearable.app");
            intentGooglePlayStore.putExtra("package_name", "com.motorola.targetnotif");
            intentGooglePlayStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent, so the one sent
            // carries these extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentGooglePlayStore, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                // The notification is cancelled only if send succeeds; a CanceledException leaves
                // it showing and just logs.
                pendingIntent.send();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1);
            } catch (PendingIntent.CanceledException e) {
                Log.i(TAG, "Failed to open MotoConnect on phone");
            }
        }
    }
}

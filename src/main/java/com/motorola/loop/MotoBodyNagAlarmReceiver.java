/*
 * Handles three broadcasts through the MotoBodyNagUtils singleton. The nag alarm action checks the
 * nag status. A power disconnect may reschedule the alarm. The don't-show-again action turns
 * nagging off and removes its notification. Any other action is only logged.
 */
package com.motorola.loop;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.loop.utils.Log;
import com.motorola.loop.utils.MotoBodyNagUtils;

public class MotoBodyNagAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = MotoBodyNagAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "Inside MotoBodyNagAlarmReceiver =" + action);
        MotoBodyNagUtils mbNagUtils = MotoBodyNagUtils.getInstance(context);
        if ("com.motorola.loop.MBNagAlarm".equals(action)) {
            mbNagUtils.checkNagStatus(context);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            // Schedules only when no alarm is marked as set and nagging is still enabled.
            if (!mbNagUtils.getMBNagAlarmSet() && mbNagUtils.getMBNagEnable()) {
                mbNagUtils.scheduleNagAlarm(context);
            }
        } else if ("com.motorola.loop.MBNagNotiDontShowAgain".equals(action)) {
            // disable nagging and dismiss the notification
            mbNagUtils.updateNagEnable(false,context);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1001 is the notification removed here; NagAlarmReceiver cancels id 1 instead.
            notificationManager.cancel(1001);
        }
    }
}

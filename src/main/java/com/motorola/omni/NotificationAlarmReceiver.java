/*
 * Broadcast receiver that starts NotificationAlarmService with the action of each alarm intent it
 * receives.
 */
package com.motorola.omni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //Forward the alarm action to the notification service
        Intent notificationAlarmService = new Intent(context, NotificationAlarmService.class);
        // Only the action is copied; the service chooses its handler from it.
        notificationAlarmService.setAction(intent.getAction());
        context.startService(notificationAlarmService);
    }
}

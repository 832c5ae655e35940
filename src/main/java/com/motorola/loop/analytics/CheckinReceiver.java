package com.motorola.loop.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * CheckinReceiver is a generic receiver which starts the device check-in
 * service on boot complete and when a check-in start is requested.
 */
public class CheckinReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Both the explicit start request and boot become the one action CheckinService uses to
        // start stats collection; CheckinService itself does nothing for BOOT_COMPLETED.
        if (action.equals("com.motorola.loop.analytics.ACTION_START_CHECKIN_SERVICE") ||
                action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent i = new Intent(context, CheckinService.class);
            i.setAction("com.motorola.loop.intent.action.START_DEVICE_CHECKIN_SERVICE");
            context.startService(i);
        }
    }
}

/*
 * Starts the checkin uploader service in this app's own package for two broadcasts: a checkin
 * launch action, or a services-started action on a device that CCEUtils reports as old. Any other
 * action is only logged.
 */
package com.motorola.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.ccc.cce.CCEUtils;

public class StartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("CWCheckin", "Checkin StartupReceiver: " + intent.getAction() + " received.");

        if ("com.motorola.cce.Actions.CCE_LAUNCH_CW_CHECKIN".equals(intent.getAction()) ||
            ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(intent.getAction())
                    && CCEUtils.isOldMotoDevice(context))) {
            Intent checkinServiceIntent = new Intent();

            // The intent names the package and the class, so it targets that one service
            // component.
            String checkinServicePackage = context.getPackageName();
            String serviceClassName = "com.motorola.checkin.uploader.CheckinService";
            checkinServiceIntent.setClassName(checkinServicePackage, serviceClassName);
            context.startService(checkinServiceIntent);

        }
    }
}

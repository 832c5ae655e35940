/*
 * Static helpers that keep a first-launch timestamp in the default shared preferences and cancel a
 * notification.
 */
package com.motorola.loop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;

public class XClockPluginConstants {

    private static Boolean sIsExperimental = null;

    /**
     * Returns 0 when no time was ever saved.
     */
    public static long getFirstMotoConnectLaunchTime(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getLong("TIME_FIRST_LAUNCH_XCLOCKPLUGIN", 0);
    }

    /**
     * Writes the current epoch milliseconds only while the stored value is still 0, so the first
     * call wins and later calls change nothing.
     */
    public static void saveFirstMotoConnectLaunchTime(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        long xClockPluginFirstLaunchTime = sharedPref.getLong("TIME_FIRST_LAUNCH_XCLOCKPLUGIN", 0);
        if(xClockPluginFirstLaunchTime == 0) {
            editor.putLong("TIME_FIRST_LAUNCH_XCLOCKPLUGIN",System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * Cancels this app's notification posted under id 100.
     */
    public static void dismissLaunchMotoConnectNagNotification(Context mContext){
        //fire off dismissal
        NotificationManagerCompat.from(mContext).cancel(100);
    }
}

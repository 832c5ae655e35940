/*
 * Launches activities and reads device state flags. All three launch helpers add
 * FLAG_ACTIVITY_NEW_TASK so that a non-activity context can start them. The state checks read a
 * component's enabled setting, a default shared preference and TransportHandler.
 */
package com.motorola.loop.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.motorola.transport.TransportHandler;

import java.util.Locale;

public class AppUtil {
    private static final String TAG = AppUtil.class.getSimpleName();

    /**
     * Utility to launch an Activity
     *
     * @param packageName The name of the package under which the target activity resides
     * @param activityName The name of the target activity
     * @return true if the starting was successful, false otherwise
     */
    public static boolean launchActivity(Context context, String packageName, String activityName) {
        // Only ActivityNotFoundException is turned into false; any other exception from
        // startActivity reaches the caller.
        boolean launched = true;
        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, activityName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, String.format(Locale.US, "Activity: %s not found in package: %s",
                    activityName, packageName));
            launched = false;
        }
        return launched;
    }

    public static void launchBody(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            // The implicit action is limited to one fixed package, and a missing handler is only
            // logged, so callers cannot tell whether it opened.
            intent.setPackage("com.motorola.omni");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, String.format(Locale.US, "Body Activity: %s not found.", action));
        }
    }

    public static void launchComplicationActivity(Context context, String faceId, int dialLocation) {
        Intent intent = new Intent();
        // The class is resolved inside this context's own package; there is no catch, so a missing
        // activity throws to the caller.
        intent.setClassName(context, "com.motorola.loop.customize.CustomizeComplicationActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("watchface", faceId);
        intent.putExtra("dial_location", dialLocation);
        context.startActivity(intent);
    }

    public static boolean isRetailModeEnabled(Context context) {
        ComponentName cn = new ComponentName("com.google.android.apps.wearable.settings",
                "com.google.android.clockwork.settings.RetailStatusService");
        int state = context.getPackageManager().getComponentEnabledSetting(cn);
        // Only the explicit enabled state counts: the default state, which defers to the manifest,
        // returns false.
        if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED == state) {
            return true;
        }
        return false;
    }

    public static boolean isLocationProviderDisabled(Context context) {
        // True only when the stored connected flag is set and TransportHandler reports side wear
        // available; if either is false, the result is false.
        return isWatchConnectedToIOS(context) &&
                TransportHandler.getInstance(context).isSideWearAvailable(context);
    }

    public static boolean isWatchConnectedToIOS(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to false until something stores it in the default preferences.
        return sharedPref.getBoolean("connected_to_iOS", false);
    }
}

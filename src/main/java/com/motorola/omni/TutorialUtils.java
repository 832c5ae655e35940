/*
 * Records which tutorial and intro screens have been shown, as boolean flags in a private
 * shared-preferences file named "tutorial". The public constants are the flag keys. A key that was
 * never written reads as false, so a screen counts as unseen until setScreenSeenStatus stores
 * true.
 */
package com.motorola.omni;

import android.content.Context;
import android.content.SharedPreferences;

public class TutorialUtils {

    private static final String TUTORIAL_PREFS = "tutorial";
    public static final String HEALTH_TUTORIAL_SEEN = "health_tutorial_seen";
    public static final String HEALTH_INTRO_SEEN = "health_intro_seen";
    public static final String HEART_TUTORIAL_SEEN = "heart_tutorial_seen";
    public static final String HEART_INTRO_SEEN = "hr_intro_seen";

    public static boolean hasScreenBeenSeen(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(TUTORIAL_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    public static void setScreenSeenStatus(Context context, String key, boolean hasBeenSeen) {
        SharedPreferences prefs = context.getSharedPreferences(TUTORIAL_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, hasBeenSeen);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following hasScreenBeenSeen already sees the new value.
        edit.apply();
    }
}

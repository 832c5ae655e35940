package com.motorola.checkin.collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Check-in collector settings, kept in the shared preferences "checkin_settings".
 */
public final class CheckinSettings {

    /** Debug output of the check-in collector, on when the CWCheckin log tag is at DEBUG. */
    public static final boolean DEBUG_ENABLED = Log.isLoggable("CWCheckin", Log.DEBUG);

    private static CheckinSettings sInstance;

    private final SharedPreferences mPrefs;

    private CheckinSettings(Context context) {
        mPrefs = context.getSharedPreferences("checkin_settings", Context.MODE_PRIVATE);
    }

    public static synchronized CheckinSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CheckinSettings(context.getApplicationContext());
        }
        return sInstance;
    }

    /** The stored value, or null. */
    public String getString(String key) {
        return mPrefs.getString(key, null);
    }
}

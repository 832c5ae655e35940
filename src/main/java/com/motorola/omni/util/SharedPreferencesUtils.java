/*
 * Static helpers that return the app's default SharedPreferences and write one boolean, int or
 * string under a given key.
 */
package com.motorola.omni.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The wellness profile lives in the default preferences; each value is written at once.
 */
public class SharedPreferencesUtils {

    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void commitValue(SharedPreferences pref, String key, boolean value) {
        // commit writes the change to storage synchronously on the calling thread and returns
        // whether it succeeded. That result is not passed on, here or in the two overloads below.
        pref.edit().putBoolean(key, value).commit();
    }

    public static void commitValue(SharedPreferences pref, String key, int value) {
        pref.edit().putInt(key, value).commit();
    }

    public static void commitValue(SharedPreferences pref, String key, String value) {
        pref.edit().putString(key, value).commit();
    }
}

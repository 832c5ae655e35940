package com.motorola.loop.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The phone's dock-mode settings for the watch, in the default preferences: the ring colour
 * itself (not an index) under "dock_ring_color", which the dock screen listens to, and whether
 * the dock screen shows the weather. The watch role keeps its ring colour index under
 * "dock_mode_ring_color" (DockModeUtils), apart from this.
 */
public class DockUtils {
    public static final String PREF_RING_COLOR = "dock_ring_color";
    private static final String PREF_WEATHER = "dock_mode_weather";

    /** The first ring colour until one is chosen. */
    public static int getColorPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_RING_COLOR, DockModeUtils.ringColors[0]);
    }

    public static void setColorPreference(Context context, int color) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_RING_COLOR, color).apply();
    }

    /** Off until turned on. */
    public static boolean getWeatherPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_WEATHER, false);
    }

    public static void setWeatherPreference(boolean enabled, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_WEATHER, enabled).apply();
    }
}

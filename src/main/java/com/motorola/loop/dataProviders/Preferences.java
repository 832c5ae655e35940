package com.motorola.loop.dataProviders;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.loop.location.LocationUtil;

/**
 * Utility API for working with {@link android.content.SharedPreferences}.
 */
public final class Preferences {

    // Private constructor to prevent object construction.
    private Preferences(){}

    /**
     * Key for publicly working with certain preferences.
     */
    public static final String KEY_LAST_LOCATION = "last_location";
    public static final String KEY_LAST_LOCATION_TIMESTAMP = "last_location_timestamp";
    public static final String KEY_LAST_WEATHER_UPDATE_LOCATION = "last_weather_update_location";

    /**
     * volatile so a cached instance written by one thread is seen by others. The cache is built
     * from the application context, so it never holds an Activity.
     */
    private static volatile SharedPreferences sPref;

    /**
     * Gets the application-specific shared preferences from the given context.
     *
     * @param ctx the current context.
     * @return the {@link SharedPreferences} instance for this application.
     */
    public static SharedPreferences getAppSharedPreferences(Context ctx) {

        if(sPref == null) {
            // Only the first call's context is used. Later calls return the cached instance
            // whatever ctx they pass.
            Context appContext =  ctx.getApplicationContext();
            sPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        }

        return sPref;
    }


    /**
     * Set the latest lat/lng coordinates for where the user currently is.
     * <p>
     * If the coordinates can't be converted to a string, nothing is set and the old values remain.
     *
     * @param ctx the current context.
     * @param latitude the latest latitude coordinate for the user's location.
     * @param longitude the latest longitude coordinate for the user's location.
     */
    public static void setLastLocation(Context ctx, double latitude, double longitude) {
        SharedPreferences.Editor editor = getAppSharedPreferences(ctx).edit();
        String sLatLong = LocationUtil.latLongToString(new double[] {latitude, longitude});
        // If conversion fails, both keys are left as they were, so the timestamp never describes
        // coordinates it didn't store.
        if (sLatLong != null) {
            editor.putString(KEY_LAST_LOCATION, sLatLong);
            // Written only together with the coordinates, so it records when they were stored, not
            // when they were measured.
            editor.putLong(KEY_LAST_LOCATION_TIMESTAMP, System.currentTimeMillis());
        }
        // apply() commits in the background and returns immediately. Readers in this process see
        // the new values at once.
        editor.apply();
    }

    /**
     * Returns the last known latitude and longitude fix of the user's current location.
     * <p>
     * If none is set, null is returned.
     *
     * @param ctx the current context.
     *
     * @return a {@code double[]} array containing the last known latitude and longitude
     * of the user's current location. If nothing is stored, null is returned.
     *
     * @see Preferences#getLastLocationTimeStamp(android.content.Context)
     */
    public static double[] getLastLocation(Context ctx) {
        String sLatLong = getAppSharedPreferences(ctx).getString(
                KEY_LAST_LOCATION, null);
        // When the key is absent, null is what gets passed to latLongFromString.
        return LocationUtil.latLongFromString(sLatLong);
    }

    /**
     * Returns the timestamp for the last known time of the user's location.
     * <p>
     * This value only accurately represents the last time the user's location was set. It
     * should not be used for determining how recent any stored coordinates are relative
     * to the current time.
     *
     * @param ctx the current context.
     *
     * @return a {@code long} containing the time that the user's last location was stored,
     * or {@code 0} if the key is not present in the preferences.
     */
    public static long getLastLocationTimeStamp(Context ctx) {
        return getAppSharedPreferences(ctx).getLong(KEY_LAST_LOCATION_TIMESTAMP, 0);
    }

    /**
     * Removes the last known location coordinates from storage.
     *
     * @param ctx the current context.
     */
    public static void removeLastLocation(Context ctx) {
        SharedPreferences.Editor editor = getAppSharedPreferences(ctx).edit();
        // Both keys are removed in one edit so a timestamp is never left without its coordinates.
        editor.remove(KEY_LAST_LOCATION);
        editor.remove(KEY_LAST_LOCATION_TIMESTAMP);
        editor.apply();
    }

    /**
     * Set the lat/lng coordinates of the user's location at the last weather update.
     * <p>
     * If the coordinates can't be converted to a string, nothing is set and the old values remain.
     *
     * @param ctx the current context.
     * @param latitude the latest latitude coordinate for the user's location.
     * @param longitude the latest longitude coordinate for the user's location.
     */
    public static void setLastWeatherUpdateLocation(Context ctx, double latitude, double longitude) {
        SharedPreferences.Editor editor = getAppSharedPreferences(ctx).edit();
        String sLatLong = LocationUtil.latLongToString(new double[] {latitude, longitude});
        if (sLatLong != null) {
            // No timestamp is kept for the weather location.
            editor.putString(KEY_LAST_WEATHER_UPDATE_LOCATION, sLatLong);
        }
        editor.apply();
    }

    /**
     * Returns the last known latitude and longitude when weather update occurred.
     * <p>
     * If none is set, null is returned.
     *
     * @param ctx the current context.
     *
     * @return a {@code double[]} array containing the last known latitude and longitude
     * of the user's current location. If nothing is stored, null is returned.
     *
     */
    public static double[] getLastWeatherUpdateLocation(Context ctx) {
        String sLatLong = getAppSharedPreferences(ctx).getString(
                KEY_LAST_WEATHER_UPDATE_LOCATION, null);
        return LocationUtil.latLongFromString(sLatLong);
    }
}

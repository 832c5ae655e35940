/*
 * Helpers shared by the weather complication provider and its config screen. They ask the system
 * to refresh one complication of WeatherComplicationProvider. They also read and write the
 * temperature unit of each complication in the private "weather" preferences file, keyed by
 * PREF_WEATHER_UNIT plus the complication id.
 */
package com.motorola.loop.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.text.TextUtils;

import com.motorola.loop.utils.Log;

import java.util.Locale;

public class ComplicationUtils {

    private static final String TAG = ComplicationUtils.class.getSimpleName();
    public static final String ACTION_CONFIG_WEATHER = "com.motorola.loop.providerconfig.CONFIG_WEATHER";
    public static final String EXTRA_COMPLICATION_ID = "complicationId";
    public static final String PREF_WEATHER = "weather";
    /**
     * Prefix only; the complication id is appended, so the unit for id 7 is stored under
     * weather_unit_7.
     */
    public static final String PREF_WEATHER_UNIT = "weather_unit_";
    public static final int REQ_UPDATE_WEATHER = 300;
    public static final long WEATHER_REFRESH_INTERVAL = 60 * 1000;

    /**
     * Reads the id from EXTRA_COMPLICATION_ID with a default of 0, and treats 0 as no id, so no
     * update is requested.
     */
    public static void updateComplication(Context context, Intent intent) {
        int id= intent.getIntExtra(EXTRA_COMPLICATION_ID, 0);
        Log.d(TAG,"updateComplication:" + id);
        if (id != 0) {
            ComponentName thisWidget = new ComponentName(context, WeatherComplicationProvider.class);
            ProviderUpdateRequester providerUpdateRequester =
                    new ProviderUpdateRequester(context, thisWidget);
            providerUpdateRequester.requestUpdate(id);
        }
    }

    /**
     * Unlike the Intent overload, this requests the update for any id, including 0.
     */
    public static void updateComplication(Context context, int id) {
        ComponentName thisWidget = new ComponentName(context, WeatherComplicationProvider.class);
        ProviderUpdateRequester providerUpdateRequester =
                new ProviderUpdateRequester(context, thisWidget);
        providerUpdateRequester.requestUpdate(id);
    }

    /**
     * Returns the stored unit. When the stored value is missing or empty, it falls back on the
     * default locale: exactly Locale.US gives Fahrenheit, and any other locale, en_GB included,
     * gives Celsius. The fallback is not written back to the preferences.
     */
    public static String getWeatherUnit(Context context, int id) {
        SharedPreferences sp = context.getSharedPreferences(PREF_WEATHER, Context.MODE_PRIVATE);
        String unit = sp.getString(PREF_WEATHER_UNIT + id, "");
        if (TextUtils.isEmpty(unit)) {
            if (Locale.getDefault().equals(Locale.US)) {
                unit = "Fahrenheit";
            } else {
                unit = "Celsius";
            }
        }
        return unit;
    }

    public static void updateWeatherUnit(Context context, int id, String unit) {
        SharedPreferences sp = context.getSharedPreferences(PREF_WEATHER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PREF_WEATHER_UNIT + id, unit);
        // commit writes synchronously before returning, unlike apply.
        editor.commit();
    }
}

/*
 * Supplies temperature complications backed by WeatherDataManager. Activation registers the
 * complication id, raises an active count and starts location and weather services; deactivation
 * removes the id, lowers the count and stops the services. On each update, if fine-location
 * permission is missing, it publishes an error icon with empty text, and tapping it opens a
 * permission request. Otherwise it asks the manager for fresh weather and publishes either
 * TYPE_NO_DATA or the temperature in the complication's stored unit, plus a condition icon. Data
 * is pushed only when a builder was produced.
 */
package com.motorola.loop.complications;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationText;

import com.motorola.loop.utils.Log;
import com.motorola.targetnotif.R;

/**
 * A complication provider which shows the current weather temperature and icon.
 */
public class WeatherComplicationProvider extends ComplicationProviderService {

    private static final String TAG = "WeatherCompPro";
    @Override
    public void onComplicationActivated(int complicationId, int dataType,
                                        ComplicationManager  complicationManager) {
        super.onComplicationActivated(complicationId, dataType, complicationManager);
        Log.d(TAG, "onComplicationActivated ");
        // The id is registered before the count is raised and the services are started.
        WeatherDataManager.getInstance(getApplicationContext()).addComplicationUpdate(complicationId);
        //tracking watchface number
        WeatherDataManager.getInstance(getApplicationContext()).incrementActiveComplicationsCount();
        //kick off location and weather services
        WeatherDataManager.getInstance(getApplicationContext()).startLocationAndWeatherServices();
    }

    @Override
    public void onComplicationDeactivated(int complicationId) {
        Log.d(TAG, "onComplicationDeactivated ");
        super.onComplicationDeactivated(complicationId);

        // Mirrors activation in the same order: the id is removed, then the count is lowered, then
        // the services are stopped.
        WeatherDataManager.getInstance(getApplicationContext()).removeComplicationUpdate(complicationId);
        WeatherDataManager.getInstance(getApplicationContext()).decrementActiveComplicationsCount();
        WeatherDataManager.getInstance(getApplicationContext()).stopLocationAndWeatherServices();
    }

    /**
     * Icon.createWithResource exists from API 23, hence the M annotations.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onComplicationUpdate(int complicationId, int dataType, ComplicationManager
            complicationManager) {
        Log.d(TAG, "onComplicationUpdate" + complicationId + "dataType:" + dataType);
        //package up the data
        ComplicationData.Builder complicationDataBuilder = null;

        // Without ACCESS_FINE_LOCATION the manager is never asked for weather; an error icon with
        // empty text is built instead.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            // build data for error state
            complicationDataBuilder = new ComplicationData.Builder(dataType)
                    .setIcon(Icon.createWithResource(
                            getApplicationContext(), R.drawable.ic_weather_error));
            // The text is set to match the requested type; any type other than long text gets
            // short text.
            if (dataType == ComplicationData.TYPE_LONG_TEXT) {
                complicationDataBuilder.setLongText(ComplicationText.plainText(""));
            } else {
                complicationDataBuilder.setShortText(ComplicationText.plainText(""));
            }
            Intent intent = new Intent("com.motorola.loop.watchface.ACTION_REQUEST_LOCATION_PERMISSION");
            // setFlags replaces every flag already on the intent with FLAG_ACTIVITY_CLEAR_TASK
            // alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The complication id is carried as an extra on the permission intent.
            intent.putExtra("android.support.wearable.complications.EXTRA_COMPLICATION_ID", complicationId);
            // complicationId is used as the request code, so each complication gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
            PendingIntent updatePending = PendingIntent.getActivity(
                    getApplicationContext(), complicationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            complicationDataBuilder.setTapAction(updatePending);

        } else {
            WeatherDataManager weatherDataManager = WeatherDataManager.getInstance(getApplicationContext());
            // With no cached weather yet, an update is requested and TYPE_NO_DATA is published for
            // now.
            if (weatherDataManager.getWeatherComplicationData() == null) {
                Log.d(TAG, "First time, no data, requestWellnessUpdate");
                weatherDataManager.requestWeatherUpdate(complicationId, false);
                complicationDataBuilder = new ComplicationData.Builder(ComplicationData.TYPE_NO_DATA);

            } else {
                // A refresh is requested even when data exists, and the cached data is checked
                // again before it is used.
                weatherDataManager.requestWeatherUpdate(complicationId, false);

                if (weatherDataManager.getWeatherComplicationData() != null) {
                    // Weather data needed for complication is ready, production of complication data possible
                    PendingIntent updatePendingIntent = weatherDataManager.getComplicationUpdatePendingIntent(
                            complicationId, weatherDataManager.getWeatherComplicationData().getStatus());
                    // The unit is stored per complication; when none is stored, ComplicationUtils
                    // falls back on the locale default.
                    String unit = ComplicationUtils.getWeatherUnit(getApplicationContext(), complicationId);
                    Log.d(TAG, complicationId + "unit" + unit);
                    // Only short and long text get a builder in this switch.
                    switch (dataType) {
                        case ComplicationData.TYPE_SHORT_TEXT:
                            complicationDataBuilder = new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                                    .setShortText(ComplicationText.plainText(
                                            weatherDataManager.getWeatherTemperature(unit)))
                                    .setTapAction(updatePendingIntent);
                            break;
                        case ComplicationData.TYPE_LONG_TEXT:
                            complicationDataBuilder = new ComplicationData.Builder(ComplicationData.TYPE_LONG_TEXT)
                                    .setLongText(ComplicationText.plainText(
                                            weatherDataManager.getWeatherTemperature(unit)))
                                    .setTapAction(updatePendingIntent);
                            break;
                        default:
                            break;
                    }
                    // An icon id of 0 or less counts as no icon, and the text is published without
                    // one.
                    if (weatherDataManager.getWeatherIconId() > 0) {
                        complicationDataBuilder.setIcon(Icon.createWithResource(
                                getApplicationContext(), weatherDataManager.getWeatherIconId()));
                    }
                }
            }

        }
        // The builder is null when no branch built data, and then nothing is pushed.
        if (complicationDataBuilder != null) {
            complicationManager.updateComplicationData(complicationId, complicationDataBuilder.build());
        }
    }
}

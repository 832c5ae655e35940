/*
 * Runs one runtime permission request, chosen by the launch action: fine location for a
 * complication or for weather config, or whatever permission is named in the KEY_PERMISSION extra.
 * The answer arrives in onRequestPermissionsResult, where the request code picks the branch. A
 * location grant broadcasts a weather error with code 3 and starts LocationProviderService. Any
 * other grant broadcasts PERMISSION_CHANGE locally with the stored permission name. Afterwards,
 * unless launched for weather config, it refreshes the complication it was given and finishes.
 */
package com.motorola.loop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.loop.complications.ComplicationUtils;
import com.motorola.loop.location.LocationProviderService;

import java.util.Arrays;

public class PermissionActivity extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "PermissionActivity";

    public static final String LOC_PERMISSION = "com.motorola.loop.watchface" +
            ".ACTION_REQUEST_LOCATION_PERMISSION";

    public static final String REQUEST_PERMISSION = "com.motorola.loop.watchface" +
            ".ACTION_REQUEST_PERMISSION";
    static final String PERMISSION_CHANGE = "com.motorola.loop.permission_change";
    public static final String KEY_PERMISSION = "com.motorola.loop.permission";
    /**
     * Set only by the weather config action; while true, the activity neither updates a
     * complication nor finishes after the result.
     */
    private boolean mbConfigWeather;

    /**
     * Stays 0 unless the LOC_PERMISSION intent carries a complication id; 0 suppresses the
     * complication update.
     */
    private int mComplicationId;
    private static final int REQUEST_LOCATION = 0;
    private static final int REQUEST_PERMISION = 1;
    /**
     * Holds the requested permission name so the grant broadcast can report it; set only on the
     * REQUEST_PERMISSION path.
     */
    private String mPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Log.d(TAG, "PermissionActivity is invoked with Intent = " + intent);

        if (intent.getAction() != null) {
            if (intent.getAction().equals(LOC_PERMISSION)) {
                mComplicationId = intent.getIntExtra(
                        "android.support.wearable.complications.EXTRA_COMPLICATION_ID", 0);
                requestLocationPermission();
            } else if (intent.getAction().equals("com.motorola.loop.providerconfig.CONFIG_WEATHER")) {
                mbConfigWeather = true;
                requestLocationPermission();
            } else if (intent.getAction().equals(REQUEST_PERMISSION)) {
                String permission = intent.getStringExtra(KEY_PERMISSION);
                // A missing or empty permission extra requests nothing, so no result callback
                // follows.
                if (!TextUtils.isEmpty(permission)) {
                    mPermissions = permission;
                    requestPermission(permission);
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            Log.d(TAG, "Received response for Location permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location permission has been granted, trigger a weather update.
                Log.d(TAG, "Location permission has now been granted.");
                sendWeatherUpdate();
            } else {
                Log.d(TAG, "Location permission was NOT granted.");
            }
        } else if (requestCode == REQUEST_PERMISION) {
            Log.d(TAG, "Received response for permissions request.");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // notify listeners of the permission change
                Intent intent = new Intent(PERMISSION_CHANGE);
                intent.putExtra(KEY_PERMISSION, mPermissions);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                Log.d(TAG, "permission for " + Arrays.toString(permissions) + " has now been granted.");
            } else {
                Log.d(TAG, "Permission was NOT granted.");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (!mbConfigWeather) {
            // Example: launched with complication id 5 and then denied, the complication is still
            // updated before finishing, because this step does not depend on the grant.
            if (mComplicationId > 0) {
                ComplicationUtils.updateComplication(getApplicationContext(), mComplicationId);
            }

            finish();
        }
    }

    private void requestLocationPermission() {
        Log.d(TAG, "LOCATION permission has NOT been granted. Requesting permission.");
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, REQUEST_LOCATION);
    }

    /**
     * The permission string comes straight from the launching intent's extra, so any permission
     * can be requested here.
     */
    private void requestPermission(String permission) {
        Log.d(TAG, "CALENDAR permission has NOT been granted. Requesting permission.");
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISION);
    }

    private void sendWeatherUpdate() {
        // Sends the weather error action with code 3 to in-process listeners first, then starts
        // the location provider service.
        Intent updatePermissionIntent = new Intent("com.motorola.loop.dataProviders.weather.intent.action.WEATHER_ERROR");
        updatePermissionIntent.putExtra("com.motorola.loop.dataProviders.weather.intent.extra.ERROR_CODE",
                3);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updatePermissionIntent);
        LocationProviderService.sendActionStart(getApplicationContext());
    }
}

/*
 * Receives age, gender, height and weight as intent extras and packs them into one int. That int
 * is passed to a vendor-defined sensor as the sampling period of a listener registration, and the
 * listener is unregistered right after. The values are also stored through Utils.setUserProfile
 * and HeartUtils refreshes its age, whether or not the sensor accepted the profile. The sensor
 * callbacks stay empty because no readings are wanted.
 */
package com.motorola.omni;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class UserProfileService extends IntentService implements SensorEventListener {

    public static final String EXTRA_AGE = "extraAge";
    public static final String EXTRA_GENDER = "extraGender";
    public static final String EXTRA_HEIGHT = "extraHeight";
    public static final String EXTRA_WEIGHT = "extraWeight";

    private static final int SENSOR_TYPE_USER_PROFILE = 65539;

    public UserProfileService() {
        super(UserProfileService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.LogD("UserProfileService powerup", null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int age = intent.getIntExtra(EXTRA_AGE, 0);
        int gender = intent.getIntExtra(EXTRA_GENDER, 0);
        int height = intent.getIntExtra(EXTRA_HEIGHT, 0);
        int weight = intent.getIntExtra(EXTRA_WEIGHT, 0);
        Utils.LogD("New user profile data received:\n\tAge - "+age+
                "\n\tGender - "+gender+"\n\tHeight - "+height+
                "\n\tWeight - "+weight, null);
        // Each field takes one byte, gender highest: gender 1, age 30, height 175, weight 70 gives
        // 0x011EAF46. Each value must lie in 0–255 to stay inside its own byte.
        int parcel = (gender<<24)|(age<<16)|(height<<8)|weight;
        Utils.LogD(String.format("Passing user profile to sensor HAL(0xGGAAHHWW): 0x%08X", parcel), null);
        SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        if (sm.registerListener(this, sm.getDefaultSensor(SENSOR_TYPE_USER_PROFILE), parcel /* profile passed as the sampling period */)) {
            Utils.LogD("User profile accepted by HAL", null);
            // The profile is delivered by the registration itself, so the listener is removed at
            // once.
            sm.unregisterListener(this);
        } else {
            Utils.LogE("User profile delivery failed", null);
        }
        // Runs whether or not the sensor accepted the profile.
        Utils.setUserProfile(this, age, gender, height, weight);
        HeartUtils.updateUserProfileAge(this);
    }

    @Override
    public void onDestroy() {
        Utils.LogD("UserProfileService shutdown", null);
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}

/*
 * Reports one movement of the device from the linear acceleration sensor. startMonitor registers a
 * sensor listener, and each reading goes to isMotionDetected. That method compares the reading
 * with the previous one, raises the threshold during the first second, and afterwards flags any
 * larger change. On a detection the sensor is unregistered and the listener is called once and
 * then cleared, so it must be set again to be notified again. cleanUp unregisters early, and the
 * synchronized methods guard state shared between sensor callbacks and callers.
 */
package com.motorola.loop.ui.find;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.motorola.loop.util.Log;

public class MotionDetector {
    private static final String TAG = "LoopUI.." + MotionDetector.class.getSimpleName();
    private final Context mContext;
    private SensorEventListener mSensorListener;
    private MotionListener mMotionListener;
    private boolean mInit = false;
    private float mX, mY, mZ;
    private double mMaxMotionValue;
    private long mStartTime;

    public static interface MotionListener {

        void onMotionDetected();
    }

    public MotionDetector(Context context) {
        mContext = context;
    }

    public void setMotionListener(MotionListener listener) {
        mMotionListener = listener;
    }

    /**
     * Starts listening to the linear acceleration sensor.
     */
    public synchronized void startMonitor() {
        // Each start resets the baseline and the threshold of 10, so calibration repeats from
        // scratch.
        mInit = false;
        mStartTime = System.currentTimeMillis();
        mMaxMotionValue = 10;
        final SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        mSensorListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (isMotionDetected(event.values[0], event.values[1], event.values[2])) {
                    // The sensor is unregistered before notifying, and the listener is cleared
                    // afterwards, so readings already queued cannot report a second detection.
                    stopMonitor();
                    if (mMotionListener != null) {
                        mMotionListener.onMotionDetected();
                        mMotionListener = null;
                    }
                }
            }
        };

        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        sm.registerListener(mSensorListener,
                sensor,
                SensorManager.SENSOR_DELAY_NORMAL);

    }

    private synchronized void stopMonitor() {
        if (mSensorListener != null) {
            SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            sm.unregisterListener(mSensorListener);
            mSensorListener = null;
        }
    }

    private synchronized boolean isMotionDetected(float x, float y, float z) {
        boolean isDetected = false;

        if (mInit) {
            float dx = x - mX;
            float dy = y - mY;
            float dz = z - mZ;

            // Squared distance between consecutive readings, with no square root, so the threshold
            // is in squared units. For example, a change of (3, 1, 1) gives 11, which exceeds the
            // starting threshold of 10.
            double total = (dx * dx) + (dy * dy) + (dz * dz);

            // Within 1000 ms of start the threshold only grows and nothing is reported. For
            // example, a total of 8 makes it max(10, 13) = 13.
            if ((System.currentTimeMillis() - mStartTime) < 1000) {
                // calibration so add 5 more to catch some slight movement
                mMaxMotionValue = Math.max(mMaxMotionValue, total + 5);
            } else {
                if (total > mMaxMotionValue) {
                    isDetected = true;
                    Log.d(TAG, "detected total=" + total + " max=" + mMaxMotionValue);
                }
            }

        } else {
            // The first reading only becomes the baseline.
            mInit = true;
        }

        mX = x;
        mY = y;
        mZ = z;

        return isDetected;
    }

    public synchronized void cleanUp(){
        Log.d(TAG, "clean up");
        stopMonitor();
    }
}

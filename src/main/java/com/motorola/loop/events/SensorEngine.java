/*
 * Wraps the rotation-vector sensor in one shared instance that keeps only the newest reading and
 * turns it into a matrix on demand. Listener registration is reference counted: it starts with the
 * first subscribe() and stops when unsubscribe() brings the count back to zero. Callers poll
 * hasEvent(), then call getSensorEventRotationMatrix(), which clears the flag.
 */
package com.motorola.loop.events;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.motorola.loop.utils.Log;

public class SensorEngine {

    static SensorEngine sSensorEngine = null;

    private SensorManager mSensorManager;
    private Sensor mRotationVectorSensor;
    private SensorEngineEventListener mSensorEventListener;
    private SensorEvent mSensorEvent;
    private boolean mHasEvent;
    private final float[] mRotationMatrix = new float[16];
    private int mReferenceCount = 0;

    public SensorEngine(Context context){
        mSensorEventListener = new SensorEngineEventListener();
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mRotationMatrix[0] = 1;
        mRotationMatrix[4] = 1;
        mRotationMatrix[8] = 1;
        mRotationMatrix[12] = 1;
    }

    /**
     * Creates the instance on the first call; later calls ignore their context.
     */
    public static SensorEngine getInstance(Context context){
        if (sSensorEngine == null){
            sSensorEngine = new SensorEngine(context);
        }
        return sSensorEngine;
    }

    /**
     * Throws until the Context overload has created the instance.
     */
    public static SensorEngine getInstance() throws Exception{
        if (sSensorEngine == null) {
            throw new Exception();
        }
        return sSensorEngine;
    }

    public boolean hasEvent() {
        return mHasEvent;
    }

    /**
     * Call only after hasEvent() returned true, since no reading is stored before the first
     * callback. It fills and returns the same 16-element array each time, so earlier results
     * change too.
     */
    public float[] getSensorEventRotationMatrix() {
        //TODO:  Why are we wrapping an Event in a getter/setter?
        mHasEvent = false;
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, mSensorEvent.values);
        return mRotationMatrix;
    }

    public void subscribe() {
        if(mReferenceCount == 0) {
            // Start listening for rotation vector changes
            mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            mSensorManager.registerListener(mSensorEventListener, mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);

            Log.d("Engine", "registerListener");
        }
        mReferenceCount++;
    }

    public void unsubscribe() {
        mReferenceCount--;
        if(mReferenceCount == 0) {
            mSensorManager.unregisterListener(mSensorEventListener);

            Log.d("Engine", "unregisterListener");
        }
    }

    class SensorEngineEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each callback replaces the previous reading, so only the newest between polls
            // becomes a matrix.
            mSensorEvent = event;
            mHasEvent = true;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do nothing
        }
    }
}

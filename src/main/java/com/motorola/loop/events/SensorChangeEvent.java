/*
 * Carries a rotation matrix array by reference, without copying it, to ORIENTATION subscribers.
 */
package com.motorola.loop.events;

public class SensorChangeEvent extends Event {

    private float[] mRotationMatrix;

    public SensorChangeEvent(Type type, float[] matrix) {
        super(type);
        mRotationMatrix = matrix;
    }

    public float[] getRotationMatrix() {
        return mRotationMatrix;
    }
}

package com.motorola.loop.events;

/**
 * A tap on the face, in face coordinates (origin at the centre, y up, 160 units to each edge).
 * Touch types: 0 = down, 1 = cancel, 2 = complete.
 */
public class TouchEvent extends Event {
    private final float mX;
    private final float mY;
    private final int mTouchType;

    public TouchEvent(float x, float y, int touchType) {
        super(Type.TOUCH);
        mX = x;
        mY = y;
        mTouchType = touchType;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public int getTouchType() {
        return mTouchType;
    }
}

/*
 * Carries a watch-face parameter change for an actor type through the event queue. The int form is
 * typed SET_PARAM and holds value, color and visibility; the vector form is SET_VECTOR and holds a
 * float array. Fields the chosen form does not use are left at 0, false or null, and EventManager
 * picks the getters by event type.
 */
package com.motorola.loop.events;

public class SetParamEvent extends Event {

    private final String mType;
    private final int mValue;
    private final int mColor;
    private final boolean mVisible;
    private final String mName;
    private final float[] mVector;

    public SetParamEvent(String type, String name, int value, int color, boolean visible) {
        super(Type.SET_PARAM);
        mType = type;
        mValue = value;
        mColor = color;
        mVisible = visible;
        mName = name;
        mVector = null;
    }

    public SetParamEvent(String type, String name, float[] vector) {
        super(Type.SET_VECTOR);
        mType = type;
        mName = name;
        mVector = vector;
        mColor = 0;
        mVisible = false;
        mValue = 0;
    }

    public String getActorType() {
        return mType;
    }

    public int getValue() {
        return mValue;
    }

    public int getColor() {
        return mColor;
    }

    public boolean getVisible() {
        return mVisible;
    }

    public String getName() {
        return mName;
    }

    public float[] getVector() {
        return mVector;
    }
}

package com.motorola.loop;

import com.motorola.loop.actors.ModelActor;

/**
 * Moves a value from a start to an end over a duration. ROTATION turns the actor to the value;
 * ACTOR hands the value to the actor's animate(). When done the actor gets animationFinished().
 */
public class Animation {
    public enum Type {
        ROTATION,
        ACTOR
    }

    public enum Function {
        LINEAR,
        CUBIC_OUT
    }

    private final String mName;
    private final ModelActor mActor;
    private final Type mType;
    private final Function mFunction;
    private final long mDuration;
    private final long mStartTime;
    private final float mFrom;
    private final float mTo;

    /**
     * @param start delay in milliseconds from now before the value starts to move
     */
    public Animation(String name, ModelActor actor, Type type, Function function, long duration,
            long start, float from, float to) {
        mName = name;
        mActor = actor;
        mType = type;
        mFunction = function;
        mDuration = duration;
        mStartTime = System.currentTimeMillis() + start;
        mFrom = from;
        mTo = to;
    }

    public String getName() {
        return mName;
    }

    /**
     * Applies the value for the current time; returns true once the end value has been applied.
     */
    public boolean process() {
        long now = System.currentTimeMillis();
        if (now < mStartTime) {
            return false;
        }
        float t = mDuration <= 0 ? 1f : Math.min(1f, (now - mStartTime) / (float) mDuration);
        apply(valueAt(t));
        return t >= 1f;
    }

    /** The value at fraction t (0..1) of the run. */
    float valueAt(float t) {
        float f = t;
        if (mFunction == Function.CUBIC_OUT) {
            float u = 1f - t;
            f = 1f - u * u * u;
        }
        return mFrom + (mTo - mFrom) * f;
    }

    private void apply(float value) {
        if (mType == Type.ROTATION) {
            mActor.setRotation(value);
        } else {
            mActor.animate(mName, value);
        }
    }

    public void finish() {
        mActor.animationFinished(mName);
    }
}

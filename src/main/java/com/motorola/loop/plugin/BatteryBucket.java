package com.motorola.loop.plugin;

/**
 * Represents a battery bucket
 */
public class BatteryBucket {
    private int mLowerLimit;
    private int mUpperLimit;

    private float mRepresentation;

    /**
     * Returns the lower exclusive limit
     */
    public int getLowerLimit() {
        return mLowerLimit;
    }

    /**
     * Returns the upper inclusive limit
     */
    public int getUpperLimit() {
        return mUpperLimit;
    }

    /**
     * Returns the representation of this bucket
     */
    public float getRepresentation() {
        return mRepresentation;
    }

    public BatteryBucket(int lower, int upper, float rep) {
        mLowerLimit = lower;
        mUpperLimit = upper;
        mRepresentation = rep;
    }

    /**
     * Checks whether the given raw value is in this bucket
     */
    public boolean isInBucket(int millivolts) {
        // The range is (lower, upper], so buckets sharing a boundary never overlap: with
        // (3600,3800] and (3800,4000], 3800 falls only in the first.
        return millivolts > mLowerLimit && millivolts <= mUpperLimit;
    }


}

package com.motorola.loop.plugin;

import com.motorola.loop.util.Log;

/**
 * Provides a utility for matching up a left/right pair of devices.
 */

public class LeftRightPair {
    public static final String TAG = "LoopUI." + LeftRightPair.class.getSimpleName();

    public enum Side {
        Left, Right, Unknown
    }

    public interface Sidedness {
        Side getSide();
    }

    Device<? extends Sidedness> mLeftDevice;
    Device<? extends Sidedness> mRightDevice;

    public Device<? extends Sidedness> getLeftDevice() {
        return mLeftDevice;
    }

    public Device<? extends Sidedness> getRightDevice() {
        return mRightDevice;
    }

    /**
     * Outcomes by (sideOne, sideTwo): (Left, Right) keeps the order and (Right, Left) swaps.
     * (Unknown, Left) and (Right, Unknown) swap. (Left, Unknown) and (Unknown, Right) keep the
     * order. Equal sides, including both Unknown, keep the given order. Neither device nor its
     * productBundle may be null.
     */
    public LeftRightPair(Device<? extends Sidedness> deviceOne, Device<? extends Sidedness>
            deviceTwo) {

        // We set "left" to first device (specifically mLeftDevice) and "Right" to
        // the second (specifically, mRightDevice) and then do the switch below if necessary.
        mLeftDevice = deviceOne;
        mRightDevice = deviceTwo;

        // Determine the side of each device
        Side sideOne = deviceOne.productBundle.getSide();
        Side sideTwo = deviceTwo.productBundle.getSide();

        Log.d(TAG, "Side check: side one = " + sideOne + ", side two = " + sideTwo);

        // Equal sides carry no ordering information, so only differing sides can lead to a swap.
        if (!sideOne.equals(sideTwo)) {
            if (sideOne == Side.Unknown || sideTwo == Side.Unknown) {
                // Somewhat messy case, one side is unknown
                Log.d(TAG, "Determining sides: Somewhat messy case, one side is unknown");
                if (sideOne.equals(Side.Unknown) && sideTwo.equals(Side.Left)) {
                    // deviceTwo is Left, put it in the right place
                    mLeftDevice = deviceTwo;
                    mRightDevice = deviceOne;
                } else if (sideTwo.equals(Side.Unknown) && sideOne.equals(Side.Right)) {
                    // Put deviceOne in the right side
                    mLeftDevice = deviceTwo;
                    mRightDevice = deviceOne;
                } // Otherwise deviceOne stays Left and deviceTwo stays Right
            } else {
                // The nice case, we know the sides of each unit.
                Log.d(TAG, "Determining sides: Nice case, we know the sides of each unit");
                // Both sides are known and differ here, so checking sideOne alone decides the
                // swap.
                if (sideOne.equals(Side.Right)) {
                    mLeftDevice = deviceTwo;
                    mRightDevice = deviceOne;
                }
            }
        } else {
            // Someone gave us the same side twice. Not much we can do here but keep the
            // given order
            Log.d(TAG, "Determining sides: can't tell anything");
        }
    }
}

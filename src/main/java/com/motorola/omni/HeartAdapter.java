/*
 * Gives FlowAdapter two fragment classes in order: heart rate first, then heart rate percentage.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class HeartAdapter extends FlowAdapter {

    private static final Class<?>[] sFragments = {HeartRateFragment.class,
            HeartRatePercentageFragment.class};

    public HeartAdapter(FragmentManager fm) {
        super(fm, sFragments);
    }

}

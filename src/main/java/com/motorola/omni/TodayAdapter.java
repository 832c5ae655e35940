/*
 * Hands FlowAdapter the step count, distance and calories fragment classes, in that order, for the
 * today view.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class TodayAdapter extends FlowAdapter {

    private static final Class[] sFragments = {
        StepCountFragment.class,
        DistanceFragment.class,
        CaloriesFragment.class
    };

    public TodayAdapter(FragmentManager fm) {
        super(fm, sFragments);
    }
}

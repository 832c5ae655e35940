/*
 * Hands FlowAdapter the weekly steps, calorie and distance fragment classes, in that order, for
 * the weekly view.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class WeeklyAdapter extends FlowAdapter {

    private static final Class[] sFragments = {
        WeeklyStepsFragment.class,
        WeeklyCalorieFragment.class,
        WeeklyDistanceFragment.class
    };

    public WeeklyAdapter(FragmentManager fm) {
        super(fm, sFragments);
    }
}

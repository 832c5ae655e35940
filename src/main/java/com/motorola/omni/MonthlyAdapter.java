/*
 * Pages through the monthly steps, calorie and distance fragments, in that order, by passing their
 * classes to FlowAdapter.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class MonthlyAdapter extends FlowAdapter {

    private static final Class[] sFragments = new Class[] {
        MonthlyStepsFragment.class,
        MonthlyCalorieFragment.class,
        MonthlyDistanceFragment.class
    };

    public MonthlyAdapter(FragmentManager fm) {
        super(fm, sFragments);
    }

}

/*
 * Pages three tutorial screens followed by the day and week health views, in that order, using
 * FlowAdapter's cached fragment instances.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class HealthIntroAdapter extends FlowAdapter {
    private static final Class[] sFragments = { HealthTutorialFragments.Page1.class, HealthTutorialFragments.Page2.class, HealthTutorialFragments.Page3.class, HealthDayFragment.class, HealthWeekFragment.class };

    public HealthIntroAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, sFragments);
    }
}

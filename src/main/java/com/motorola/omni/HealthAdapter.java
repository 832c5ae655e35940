/*
 * Pages a day view and then a week view, with FlowAdapter creating each fragment on first request.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class HealthAdapter extends FlowAdapter {
    private static final Class[] sFragments = { HealthDayFragment.class, HealthWeekFragment.class };

    public HealthAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, sFragments);
    }
}

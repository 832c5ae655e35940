/*
 * Gives FlowAdapter six fragment classes in order: four tutorial pages followed by the heart rate
 * and heart rate percentage fragments.
 */
package com.motorola.omni;

import android.app.FragmentManager;

public class HeartIntroAdapter extends FlowAdapter {

    private static final Class<?>[] sFragments = { HeartTutorialFragments.Page1.class,
            HeartTutorialFragments.Page2.class, HeartTutorialFragments.Page3.class,
            HeartTutorialFragments.Page4.class, HeartRateFragment.class,
            HeartRatePercentageFragment.class };

    public HeartIntroAdapter(FragmentManager fm) {
        super(fm, sFragments);
    }

}

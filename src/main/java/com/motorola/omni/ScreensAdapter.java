/*
 * Backs a three-page pager in which each page holds a stack of fragment classes. handleClick
 * advances that page's stack, wrapping to the first class. notifyDataSetChanged, together with
 * POSITION_NONE, then makes the pager rebuild the page from the new class.
 */
package com.motorola.omni;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.Arrays;

public class ScreensAdapter extends FragmentStatePagerAdapter {

    /**
     * Row i is the fragment stack for page i; the rows hold 3, 3 and 6 classes.
     */
    private static final Class<?>[][] sFragments = new Class<?>[][] {
        { StepCountFragment.class, CaloriesFragment.class, DistanceFragment.class },
        { HeartRateFragment.class, HeartRateSummaryFragment.class, HealthWeekFragment.class },
        { WeeklyStepsFragment.class, MonthlyStepsFragment.class,
          WeeklyCalorieFragment.class, MonthlyCalorieFragment.class,
          WeeklyDistanceFragment.class, MonthlyDistanceFragment.class },
    };

    /**
     * Current stack index for each page, read by getItem; all start at 0.
     */
    private final int[] mStackIndices = new int[sFragments.length];

    public ScreensAdapter(FragmentManager fm) {
        super(fm);
        Arrays.fill(mStackIndices, 0);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        try {
            // Creates the class through its no-argument constructor; on a reflective failure null
            // is returned.
            f = (Fragment) sFragments[position][mStackIndices[position]].newInstance();
        } catch (ReflectiveOperationException e) {}
        return f;
    }

    @Override
    public int getCount() {
        return sFragments.length;
    }

    public void handleClick(int position) {
        mStackIndices[position] += 1;
        // Wraps around: page 2 at index 5 moves to 6, which equals its length, so it returns to 0.
        if (mStackIndices[position] >= sFragments[position].length) {
            mStackIndices[position] = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}

package com.motorola.omni;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.Arrays;

/**
 * A basic fragment pager wrapper, notice there's a substantial difference here,
 * in the fact that this adapter is only useful when operating at small numbers of fragments,
 * as it keeps them in memory always. Use it in the following scenarios:
 *  You have a number of fragments
 *  These types of fragments are expected to NOT frequently change their content
 */
public class FlowAdapter extends FragmentStatePagerAdapter {
    private Class[] mFragments = null;
    private Fragment[] mFragmentCache = null;

    public FlowAdapter(FragmentManager fragmentManager, final Class[] fragments) {
        super(fragmentManager);
        mFragments = fragments;
        mFragmentCache = new Fragment[mFragments.length];
        Arrays.fill(mFragmentCache,null);
    }

    @Override
    public Fragment getItem(int i) {
        if(mFragmentCache[i] == null) {
            try {
                //Using empty constructor
                mFragmentCache[i] = (Fragment) mFragments[i].newInstance();
            } catch (ReflectiveOperationException e){
            }
        }
        return mFragmentCache[i];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}

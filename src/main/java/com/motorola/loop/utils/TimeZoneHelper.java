/*
 * Maps city names to time-zone names and to pairs of large and small city drawable ids. Each map
 * is filled once, on first use, from resource arrays that are matched by index, and kept in static
 * fields for the whole process. Lookups for an unknown name return null or throw.
 */
package com.motorola.loop.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Pair;

import java.util.HashMap;

public class TimeZoneHelper {
    static HashMap <String, String> mTimeZoneMap = new HashMap<String, String>();
    static HashMap <String, Pair<Integer, Integer>> mCityDrawables = new HashMap<String, Pair<Integer, Integer>>();

    private static boolean mTimeZoneMapInitialized = false;
    static boolean mCityDrawablesInitialized = false;

    public static String getTimeZone(Context context, String name) {
        if (!mTimeZoneMapInitialized) {
            // The two arrays are parallel: index i of the city names pairs with index i of the
            // time zones, so they must stay in the same order.
            String[] cityNames = context.getResources().getStringArray(Resources.CityNamesArrayResourceId);
            String[] timeZones = context.getResources().getStringArray(Resources.TimeZoneNamesArrayResourceId);

            for (int i = 0; i < cityNames.length; ++i) {
                mTimeZoneMap.put(cityNames[i], timeZones[i]);
            }
            mTimeZoneMapInitialized = true;
        }

        // Returns null for a name not in the city array.
        return mTimeZoneMap.get(name);
    }

    public static int getCityDrawable(Context context, String name, boolean small) {
        if (!mCityDrawablesInitialized) {
            String[] cityNames = context.getResources().getStringArray(Resources.CityNamesArrayResourceId);
            TypedArray imgs = context.getResources().obtainTypedArray(Resources.CityDrawableArrayResourceId);
            TypedArray smallImgs = context.getResources().obtainTypedArray(Resources.Dials2CityDrawableArrayResourceId);
            for (int i = 0 ; i < cityNames.length ; ++i) {
                // The first value of the pair is the regular drawable and the second is the small
                // one; -1 is stored where an entry has no resource id.
                mCityDrawables.put(cityNames[i], new Pair<Integer, Integer>(imgs.getResourceId(i, -1), smallImgs.getResourceId(i, -1)));
            }
            // The TypedArrays are released once their ids are copied into the map.
            imgs.recycle();
            smallImgs.recycle();
            mCityDrawablesInitialized =true;
        }
        // For an unknown name, the map returns null and the field access throws
        // NullPointerException.
        return small ? mCityDrawables.get(name).second : mCityDrawables.get(name).first;
    }
}

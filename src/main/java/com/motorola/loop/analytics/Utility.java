/*
 * Static helpers for the analytics code: building and refilling Long lists, time values for
 * day-based calculations, the app version code, and activation values kept in the default
 * SharedPreferences.
 */
package com.motorola.loop.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class Utility {

    /*
        Create a arraylist with specified types of data.
     */
    public static ArrayList<Long> createArrayList(int len, long data) {
        // Fills len copies of data; len 0 gives an empty list, and a negative len makes the
        // ArrayList constructor throw IllegalArgumentException.
        ArrayList<Long> frame = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            frame.add(data);
        }
        return frame;
    }

    /*
        reset ArrayList<Long> with specified data.
     */
    public static ArrayList<Long> resetArrayList(ArrayList<Long> frame, long data) {
        // Overwrites the existing slots without changing the size, and returns the same list
        // object it was given.
        int len = frame.size();
        for (int i = 0; i < len; i++) {
            frame.set(i, data);
        }
        return frame;
    }

    /*
        Get the basetime for particular day (useful for by hour histogram calculation as
        basetime for each day).
     */
    public static long getBaseTime() {
        // Uses the current instant in the default time zone and zeroes only the hour, minute and
        // second fields; the millisecond field keeps its current value.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        return calendar.getTimeInMillis();
    }

    /*
        Get versionCode of current package Name.
     */
    public static String getVersionCode(Context context) {
        String versioncode = null;
        try {
            String pn = context.getPackageName();
            // Any failure while looking up this app's own package info makes the method return
            // null instead of throwing, so callers must handle null.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(pn, 0);
            versioncode = String.valueOf(pInfo.versionCode);
        } catch (Exception e) {
            versioncode = null;
        }
        return versioncode;
    }

    /**
     * Defaults returned when a key has never been stored: -1 days, stamp 0, and not activated.
     */
    public static final int DEFAULT_ACT_DAYS = -1;
    public static final long DEFAULT_ACT_STAMP = 0;
    public static final boolean DEFAULT_ACTIVATED_STATUS = false;

    public static final String KEY_ACT_DAYS = "act_days";
    public static final String KEY_ACT_STAMP = "act_stamp";
    public static final String KEY_IS_ACTIVATED = "is_activated";

    public static void setActStamp(Context context, long stamp) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(KEY_ACT_STAMP, stamp);
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously, so a later get in the same process already sees the new value.
        ed.apply();
    }

    public static void setActDays(Context context, int days) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(KEY_ACT_DAYS, days);
        ed.apply();
    }

    public static long getActStamp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(KEY_ACT_STAMP, DEFAULT_ACT_STAMP);
    }

    public static int getActDays(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(KEY_ACT_DAYS, DEFAULT_ACT_DAYS);
    }

    public static void setIsAct(Context context, boolean isActivated) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(KEY_IS_ACTIVATED, isActivated);
        ed.apply();
    }

    public static boolean getIsAct(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_IS_ACTIVATED, DEFAULT_ACTIVATED_STATUS);
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before it is widened
     * to long.
     */
    public static final long DAY = 1000 * 60 * 60 * 24;

    public static long getLocalTime() {
        TimeZone tz = TimeZone.getDefault();
        // Raw offset only, so daylight-saving shifts are not included; for example a zone at UTC+1
        // always adds 3,600,000 ms.
        int offset = tz.getRawOffset();
        return System.currentTimeMillis() + offset;
    }

}

/*
 * Stores, in its own private preferences file, which privacy permissions were accepted, along with
 * a migration flag. Permission sets are reduced to one canonical string by getSortedEula, so
 * setEula and isEulaSame agree whatever order the set iterates in.
 */
package com.motorola.loop.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.motorola.loop.plugin.PrivacyPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;

public final class EulaHelper {
    public static final String TAG = Log.TAG + EulaHelper.class.getSimpleName();
    /**
     * The class's fully qualified name also serves as the preferences file name.
     */
    private static final String PREFS_NAME = EulaHelper.class.getName();

    private EulaHelper() {

    }

    private static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sorting the constant names gives a key that ignores order; for example, a set with constants
     * named B and A becomes "A,B", and null and empty sets both become null.
     */
    private static String getSortedEula(EnumSet<PrivacyPermission> set) {
        if (set == null || set.isEmpty()) {
            return null;
        }

        ArrayList<String> sortedSet = new ArrayList<>();
        for (PrivacyPermission pp : set) {
            sortedSet.add(pp.name());
        }
        Collections.sort(sortedSet);

        return TextUtils.join(",", sortedSet);
    }

    public static boolean isEulaSame(Context context, EnumSet<PrivacyPermission> set) {
        String oldEula = getPrefs(context).getString("eula", null);
        String newEula = getSortedEula(set);
        Log.d(TAG, oldEula + " ?= " + newEula);

        // Two null keys count as equal, so a null or empty set matches when nothing has been
        // stored.
        return (oldEula == null) ? (newEula == null) :
                oldEula.equals(newEula);
    }

    public static void setEula(Context context, EnumSet<PrivacyPermission> set) {
        SharedPreferences prefs = getPrefs(context);
        String sortedEula = getSortedEula(set);
        Log.d(TAG, "Set eula: " + sortedEula);

        // commit writes synchronously, so a following isEulaSame sees this value; a null key
        // stored here reads back as the null default.
        prefs.edit().putString("eula", sortedEula).commit();
    }

    public static void setChromeMigrateFlag(Context context, boolean value) {
        Log.d(TAG, "Set migrate");
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean("tn_migrate", value).commit();
    }

    public static boolean getChromeMigrateFlag(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Defaults to false when the flag was never set or has been removed by
        // clearChromeMigrateFlag.
        boolean ret = prefs.getBoolean("tn_migrate", false);
        Log.d(TAG, "Get migrate: " + ret);
        return ret;
    }

    public static void clearChromeMigrateFlag(Context context) {
        SharedPreferences prefs = getPrefs(context);
        Log.d(TAG, "Clear migrate");
        prefs.edit().remove("tn_migrate").commit();
    }
}

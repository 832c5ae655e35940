/*
 * Static helpers that resolve a device id from one of two sources, read an account id through
 * AccountHelper, store and read profile and user-id values in the default SharedPreferences,
 * estimate an age from birth month and year, and check connectivity. Preference keys come from
 * string resources, so isProfileDataAvailable and isSyncRequired read flags written by
 * updateUserProfilePrefs, and getPrefUserId reads what setPrefUserId stores. A static flag records
 * notification registration.
 */
package com.motorola.omni.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.motorola.blur.service.blur.CCEUtils;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.loop.plugin.xclockplugin.R;
import com.motorola.loop.util.Log;

import java.util.Calendar;

public final class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Kept in a static field only and never persisted, so it reads false again whenever the
     * process starts fresh.
     */
    private static boolean isNotifRegistered = false;

    public static void showInfoOnTestSetUp(final Context context, final String info) {
        Log.d(TAG, "info is " + info);
    }

    public static String getDeviceId(Context mContext) {
        // Two different CCEUtils classes are used: the com.motorola.ccc one chooses the source,
        // and the imported blur one supplies the id in the non-Indigo case.
        String deviceId = com.motorola.ccc.cce.CCEUtils.isCCEIndigo(mContext) ? getMmApiDeviceId(mContext) : CCEUtils.getDeviceID(mContext);
        return deviceId;
    }

    public static String getMmApiDeviceId(Context mContext) {
        try {
            ContentResolver resolver = mContext.getContentResolver();
            Uri uri = Uri.parse("content://com.motorola.blur.service.blur.bsmotherprovider/DeviceId");
            // Null projection returns all columns; only column 0 of the first row is read as the
            // id.
            Cursor cursor = resolver.query(uri, null, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // The finally block closes the cursor even when the id is returned from inside
                    // the try.
                    cursor.close();
                }
            }
        } catch (RuntimeException re) {
            Log.e(TAG, null, re);
        }
        // Reached on a RuntimeException, a null cursor or an empty cursor, so callers must handle
        // a null id.
        Log.e(TAG, "Failed to retrieve deviceId from ccc.");
        return null;
    }

    /**
     * Each value goes through its own commitValue call under a key read from resources, so
     * renaming a resource string changes where that value is stored.
     */
    public static void updateUserProfilePrefs(Context context, boolean isProfiledata, boolean isMetric, int height, int weight,
            int month, int year, String gender, boolean isSyncChecked) {
        SharedPreferences pref = SharedPreferencesUtils.getDefaultPreferences(context);
        SharedPreferencesUtils.commitValue(pref, context.getResources().getString(R.string.prefkey_profile_data_available), isProfiledata);
        SharedPreferencesUtils.commitValue(pref, context.getResources().getString(R.string.prefkey_use_metric), isMetric);
        SharedPreferencesUtils.commitValue(pref, context.getResources().getString(R.string.prefkey_height), height);
        SharedPreferencesUtils.commitValue(pref, context.getResources().getString(R.string.prefkey_weight), weight);
        SharedPreferencesUtils.commitValue(pref, context.getResources().getString(R.string.prefkey_gender), gender);
        SharedPreferencesUtils.commitValue(pref, context.getResources().getString(R.string.prefkey_month), month);
        SharedPreferencesUtils.commitValue(pref, context.getResources().getString(R.string.prefkey_year), year);
        SharedPreferencesUtils.commitValue(pref, context.getResources().getString(R.string.prefkey_sync_checked), isSyncChecked);
    }

    public static int getAgeFromMonthYear(int dobMon, int dobYr) {
        int age;
        Calendar calendar = Calendar.getInstance();
        int curYr = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), so dobMon must use the same numbering for
        // these comparisons to hold.
        int curMon = calendar.get(Calendar.MONTH);

        // The result is age rounded to the nearest year by month: with curMon 2 and dobMon 10,
        // deltaM is 4, so the birthday is still ahead and age is curYr - 1 - dobYr.
        if (dobMon > curMon) {
            int deltaM = 12 + curMon - dobMon;
            if (deltaM >= 6) {
                age = curYr - dobYr;
            } else {
                age = curYr - 1 - dobYr;
            }
        } else if (dobMon == curMon) {
            age = curYr - dobYr;
        } else {
            // With curMon 8 and dobMon 1, deltaM is 7, so age becomes curYr - dobYr + 1.
            int deltaM = curMon - dobMon;

            // Exactly six months rounds up here, as in the branch above.
            if (deltaM >= 6) {
                age = curYr - dobYr + 1;
            } else {
                age = curYr - dobYr;
            }
        }
        return age;
    }

    public static boolean isProfileDataAvailable(Context context) {
        SharedPreferences pref = SharedPreferencesUtils.getDefaultPreferences(context);
        // Reads false until updateUserProfilePrefs has stored this flag.
        boolean available = pref.getBoolean(context.getResources().getString(R.string.prefkey_profile_data_available), false);
        return (available);
    }

    public static boolean isNotifRegistered() {
        return isNotifRegistered;
    }

    public static void setNotifRegistered(boolean notifRegistered) {
        Utils.isNotifRegistered = notifRegistered;
    }

    public static boolean isNetWorkAvailable(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes getActiveNetworkInfo return null, which gives false here.
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo()
                .isConnectedOrConnecting();

    }

    public static String getCurrentUserId(Context context) {
        String uID = AccountHelper.getAccountData(context,
                "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID",
                "com.motorola.blur.service.bsutils.motorola");
        return uID;
    }

    public static String getPrefUserId(Context context) {
        SharedPreferences pref = SharedPreferencesUtils.getDefaultPreferences(context);
        // Null until setPrefUserId stores an id; unlike getCurrentUserId, this reads the locally
        // saved copy, not the account.
        String uId = pref.getString(context.getResources().getString(R.string.prefkey_uid), null);
        return uId;
    }

    public static void setPrefUserId(Context context, String uId) {
        SharedPreferences pref = SharedPreferencesUtils.getDefaultPreferences(context);
        SharedPreferencesUtils.commitValue(pref, context.getResources().getString(R.string.prefkey_uid), uId);
    }

    public static boolean isSyncRequired(Context context) {
        SharedPreferences pref = SharedPreferencesUtils.getDefaultPreferences(context);
        // Reads the same sync key that updateUserProfilePrefs writes from isSyncChecked, and
        // defaults to false when it was never written.
        boolean syncRequired = pref.getBoolean(context.getResources().getString(R.string.prefkey_sync_checked), false);
        return syncRequired;
    }
}

/*
 * Looks up accounts of the "com.google" type through AccountManager: either the first one found or
 * the one whose name matches a given email. Callers reach these methods through one shared
 * instance that is created on first use.
 */
package com.motorola.loop.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAccountHelper {
    public static final String TAG = Log.TAG + GoogleAccountHelper.class.getSimpleName();

    private GoogleAccountHelper() {
        Log.v(TAG, "constructor");
    }

    /**
     * Created on the first call and reused on later ones.
     */
    public static GoogleAccountHelper getInstance() {
        if (mAccountHelper == null) {
            mAccountHelper = new GoogleAccountHelper();
        }

        Log.v(TAG, "getInstance:" + mAccountHelper);
        return mAccountHelper;
    }

    public String getOneGoogleAccount(Context c) {
        String ret = null;

        Log.v(TAG, "getOneGoogleAccount");
        AccountManager am = AccountManager.get(c);
        Account[] act;

        try {
            act = am.getAccountsByType(GOOGLE_ACCOUNT_STRING);

            // Takes the first account in the returned array, and null when the array is empty.
            ret = (act != null && act.length >= 1) ? act[0].name : null;
        } catch (Exception ex) {
            if (ex != null) {
                ex.printStackTrace();
            }
        }

        return ret;
    }

    public Account getAccountByEmail(Context c, String email) {
        // Returns null for a null email or when no name matches; unlike getOneGoogleAccount,
        // exceptions from AccountManager are not caught here.
        if (email != null) {
            final Account[] accounts = AccountManager.get(c).getAccountsByType(GOOGLE_ACCOUNT_STRING);

            for (final Account account : accounts) {
                // Names are compared ignoring case, so names that differ only in letter case
                // match.
                if (account.name.equalsIgnoreCase(email)) {
                    return account;
                }
            }

            Log.w(TAG, "!!! No valid accounts for provided email were found. Returning null !!!");
        } else {
            Log.w(TAG, "!!! email string is NULL. !!! returning null");
        }
        return null;
    }

    private static final String GOOGLE_ACCOUNT_STRING = "com.google";
    private static GoogleAccountHelper mAccountHelper = null;
}

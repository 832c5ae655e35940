/*
 * Reads and writes per-account values kept as AccountManager user data on the one account of the
 * app's own type, and reads configuration values through BSSettings. Missing or failing lookups
 * become empty strings, so callers can compare or parse without null checks. Utils holds stateless
 * helpers: the private getAccountData and setAccountData wrap every key, and the typed getters
 * parse booleans and longs, falling back to false or 0. Its Google helpers look up accounts of
 * type "com.google" and fetch or refresh OAuth tokens with blocking calls. Prefs stores boolean
 * and int values in a private SharedPreferences file named "moto_account", and the two nested
 * classes share no state.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSSettings;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.util.StringUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class MotorolaAccountUtility {

    static class Utils {
        // account id that identifies a dummy account
        public static final String CCPROFILE_DUMMY_ACCOUNT_ID = "s0medUMmyvAluE1SusEDhERe";

        static final String LOG_TAG = "MotAcct";

        enum Provider {
            MOTOID,
            GOOGLE,
            UNKNOWN;

            /**
             * Matching ignores case, so "motoid", "GOOGLE" and the alias checked on the next line
             * all resolve; null, empty or any other text yields UNKNOWN rather than throwing,
             * which isProviderSupported relies on when a setting entry is blank.
             */
            static Provider fromString(String provider) {
                if (MOTOID.toString().equalsIgnoreCase(provider)
                        || "Motorola".equalsIgnoreCase(provider)) {
                    return MOTOID;
                } else if (GOOGLE.toString().equalsIgnoreCase(provider)) {
                    return GOOGLE;
                } else {
                    return UNKNOWN;
                }
            }
        }

        private static final String MOTOROLA_ACC_TYPE = "com.motorola.blur.service.bsutils.motorola";

        /**
         * The lookup is delegated to AccountHelper by account type; accountExists treats a null
         * result as no account.
         */
        public static Account getAccount(AccountManager am) {
            return AccountHelper.getAccount(am, MOTOROLA_ACC_TYPE);
        }

        public static boolean accountExists(AccountManager am) {
            return getAccount(am) != null;
        }

        /**
         * The null checks and the catch turn every failure (null manager, null account, missing
         * key, exception from AccountManager) into "", so callers such as isDummyAccount and the
         * long parsers only ever handle one empty value instead of null.
         */
        private static String getAccountData(AccountManager am, Account account, String name) {
            String value = null;
            if (am != null && account != null) {
                try {
                    value = am.getUserData(account, name);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "got " + e);
                }
            }
            return value == null ? "" : value;
        }

        /**
         * When the manager or account is null the write is skipped, and exceptions are logged and
         * swallowed, so callers cannot tell whether the value was stored.
         */
        private static void setAccountData(AccountManager am,
                                           Account account,
                                           String name,
                                           String value) {
            if (am != null && account != null) {
                try {
                    am.setUserData(account, name, value);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "got " + e);
                }
            }
        }

        public static String getAccountEmail(AccountManager am, Account account) {
            return getAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
        }

        public static Provider getAccountProvider(AccountManager am, Account account) {
            return Provider.fromString(getAccountData(am, account,
                    "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER"));
        }

        public static String getAccountAuthToken(AccountManager am, Account account) {
            return getAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN");
        }

        /**
         * Boolean.parseBoolean is true only for "true" in any case, so the "" returned for a
         * missing key reads as not expired; setAccountAuthTokenExpired stores Boolean.toString so
         * its values round-trip here.
         */
        public static boolean isAccountAuthTokenExpired(AccountManager am, Account account) {
            return Boolean.parseBoolean(
                    getAccountData(am, account,
                            "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED"));
        }

        /**
         * A missing id comes back as "" and therefore never equals the dummy constant, giving
         * false.
         */
        public static boolean isDummyAccount(AccountManager am, Account account) {
            String accountId = getAccountData(am, account,
                    "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID");
            return CCPROFILE_DUMMY_ACCOUNT_ID.equalsIgnoreCase(accountId);
        }
        
        /**
         * An empty value returns 0 without logging, while text such as "12a" logs the
         * NumberFormatException and also returns 0, so 0 stands for both unset and unreadable.
         */
        public static long getDummyAccountExpirationTime(AccountManager am, Account account) {
            String time = getAccountData(am, account,
                    "com.motorola.blur.service.bsutils.MOTOID_DUMMY_ACCOUNT_EXPIRATION_TIME");
            long expiration_time = 0;
            if (!TextUtils.isEmpty(time)) {
                try {
                    expiration_time = Long.parseLong(time);
                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, "got " + e);
                }
            }
            return expiration_time;
        }

        public static void setAccountAuthTokenExpired(AccountManager am,
                                                      Account account,
                                                      boolean expired) {
            setAccountData(am, account,
                    "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED", Boolean.toString(expired));
        }

        public static String getAccountGoogleAuthToken(AccountManager am, Account account) {
            return getAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN");
        }

        public static void setAccountGoogleAuthToken(AccountManager am,
                                                     Account account,
                                                     String token) {
            setAccountData(am, account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN", token);
        }

        /**
         * Parsing matches getDummyAccountExpirationTime, and the long is autoboxed, so the result
         * is never null; the setter below stores Long.toString, so for example 1500 is written as
         * "1500" and read back as 1500.
         */
        public static Long getAccountGoogleAuthTokenExpirationTime(AccountManager am,
                                                                   Account account) {
            String time =
                    getAccountData(am, account,
                            "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME");
            long expiration_time = 0;
            if (!TextUtils.isEmpty(time)) {
                try {
                    expiration_time = Long.parseLong(time);
                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, "got " + e);
                }
            }
            return expiration_time;
        }

        public static void setAccountGoogleAuthTokenExpirationTime(AccountManager am,
                                                                   Account account,
                                                                   long time) {
            setAccountData(am, account,
                    "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME",
                    Long.toString(time));
        }


        /**
         * This Context-based variant reads through AccountHelper by account type instead of a
         * given Account, with the same "" fallback on null context, null value or exception.
         */
        private static String getAccountData(Context c, String name) {
            String value = null;
            if (c != null) {
                try {
                    value = AccountHelper.getAccountData(c, name, MOTOROLA_ACC_TYPE);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "got " + e);
                }
            }
            return value == null ? "" : value;
        }

        public static String getAccountEmail(Context c) {
            return getAccountData(c, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
        }

        /**
         * The setting is read through the context's ContentResolver; a null context, a null result
         * or an exception all yield "".
         */
        private static String getCCESetting(Context c, BSSettings.ReadableKeys key) {
            String value = null;
            if (c != null) {
                try {
                    value = BSSettings.getSetting(c, c.getContentResolver(), key);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "got " + e);
                }
            }
            return value == null ? "" : value;
        }

        /**
         * GOOGLE is accepted without consulting settings; any other known provider must appear in
         * the comma-separated UserIdentityProviders setting, each entry mapped through
         * Provider.fromString. Example: setting "google,motoid" with MOTOID matches the second
         * entry and returns true; an empty setting splits to [""], which maps to UNKNOWN and never
         * matches, so false. Entries are not trimmed, so " motoid" maps to UNKNOWN.
         */
        public static boolean isProviderSupported(Context c, Provider provider) {
            if (provider != Provider.UNKNOWN) {
                Log.d(LOG_TAG, "provider : " + provider.toString());
                if (Provider.GOOGLE.toString().equalsIgnoreCase(provider.toString())) {
                    return true;
                } else {
                    String[] supported = getCCESetting(c, BSSettings.ReadableKeys.UserIdentityProviders)
                            .split(",");
                    if (supported != null && supported.length > 0) {
                        for (String p : supported) {
                            if (provider == Provider.fromString(p)) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Empty, unparseable, zero or negative settings all fall back to 3,600,000, so the
         * returned value is always positive; for example "abc" or "-5" both give 3,600,000.
         */
        public static long getGoogleTokenValidityInterval(Context c) {
            String interval = getCCESetting(c, BSSettings.ReadableKeys.GoogleTokenValidityInterval);
            long validityInterval = 0;
            if (!TextUtils.isEmpty(interval)) {
                try {
                    validityInterval = Long.parseLong(interval);
                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, "got " + e);
                }
            }
            if (validityInterval <= 0) {
                validityInterval = 60 * 60 * 1000;
            }
            return validityInterval;
        }

        /**
         * Accounts of type "com.google" are scanned in order and the first whose name equals the
         * email ignoring case is returned; a null manager, an empty email or no match returns
         * null.
         */
        public static Account getGoogleAccount(AccountManager am, String email) {
            if (am != null && !TextUtils.isEmpty(email)) {
                Account[] accounts = am.getAccountsByType("com.google");
                for (Account a : accounts) {
                    if (a.name.equalsIgnoreCase(email)) {
                        return a;
                    }
                }
            }
            return null;
        }

        /**
         * blockingGetAuthToken blocks until the authenticator answers and must not run on the main
         * thread; notifyAuthFailure is false, so no notification is posted when the user must
         * intervene. Authenticator and cancellation errors are logged and become null, while
         * IOException reaches the caller.
         */
        public static String getGoogleAccountAuthToken(AccountManager am, Account account)
                throws IOException {
            if (am != null && account != null) {
                try {
                    return am.blockingGetAuthToken(account,
                            "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile",
                            false);
                } catch (AuthenticatorException e) {
                    Log.e(LOG_TAG, "got " + e);
                } catch (OperationCanceledException e) {
                    Log.e(LOG_TAG, "got " + e);
                }
            }
            return null;
        }

        /**
         * Invalidating the stale token first makes the following fetch ask the authenticator again
         * instead of returning the cached value; an empty invalidToken skips invalidation and just
         * fetches.
         */
        public static String getGoogleAccountAuthTokenExt(AccountManager am,
                                                          Account account,
                                                          String invalidToken) throws IOException {
            if (am != null && account != null) {
                if (!TextUtils.isEmpty(invalidToken)) {
                    am.invalidateAuthToken("com.google", invalidToken);
                }
                return getGoogleAccountAuthToken(am, account);
            }
            return null;
        }

        /**
         * 20 bytes from SHA1PRNG are hex-encoded with SRPUtil.tohex and cut to the first 20
         * characters when longer, which keeps the result within isPasswordValid's upper bound. If
         * the algorithm is unavailable, null is returned and callers must handle it.
         */
        public static String generateRandomPassword() {
            String randomPassword = null;
            try {
                SecureRandom r = SecureRandom.getInstance("SHA1PRNG");
                byte[] bytes = new byte[20];
                r.nextBytes(bytes);
                randomPassword = SRPUtil.tohex(bytes);
                if (randomPassword.length() > 20) {
                    randomPassword = randomPassword.substring(0, 20);
                }
            } catch (NoSuchAlgorithmException e) {
                Log.e(LOG_TAG, "error generating a random password");
            }
            return randomPassword;
        }

        /**
         * Lengths 4 through 20 inclusive pass, and null counts as length 0; for example "abc"
         * fails and "abcd" passes.
         */
        public static boolean isPasswordValid(String password) {
            int passLen = password != null ? password.length() : 0;
            return passLen >= 4 &&
                    passLen <= 20;
        }

        /**
         * A null context, a missing ConnectivityManager or no active network all give false;
         * otherwise the active network's isConnected decides.
         */
        protected static boolean isNetworkConnected(final Context context) {
            boolean isConnected = false;

            if (context != null) {
                final ConnectivityManager connMgr = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo networkInfo =
                        connMgr != null ? connMgr.getActiveNetworkInfo() : null;
                isConnected = networkInfo != null && networkInfo.isConnected();
            }
            return isConnected;
        }

        protected static String obfuscate(String str) {
            return StringUtils.obfuscate(str);
        }
    }

    static class Prefs {

        /**
         * A ClassCastException means the key holds another type, for example an int read as a
         * boolean, and the default is returned instead of crashing.
         */
        public static boolean getValue(Context ctx, String key, boolean defValue) {
            if (ctx != null) {
                try {
                    return getPrefs(ctx).getBoolean(key, defValue);
                } catch (ClassCastException e) {
                    // stored value has another type, fall back to the default
                }
            }
            return defValue;
        }

        /**
         * apply makes the value visible to later reads at once and writes it to disk in the
         * background, so the write itself reports no failure.
         */
        public static void setValue(Context ctx, String key, boolean value) {
            if (ctx != null) {
                getPrefs(ctx).edit().putBoolean(key, value).apply();
            }
        }

        public static int getValue(Context ctx, String key, int defValue) {
            if (ctx != null) {
                try {
                    return getPrefs(ctx).getInt(key, defValue);
                } catch (ClassCastException e) {
                    // stored value has another type, fall back to the default
                }
            }
            return defValue;
        }

        public static void setValue(Context ctx, String key, int value) {
            if (ctx != null) {
                getPrefs(ctx).edit().putInt(key, value).apply();
            }
        }

        public static void removeValue(Context ctx, String key) {
            if (ctx != null) {
                getPrefs(ctx).edit().remove(key).apply();
            }
        }

        /**
         * This removes every key in the "moto_account" file, including keys other callers wrote.
         */
        public static void clearAll(Context ctx) {
            if (ctx != null) {
                getPrefs(ctx).edit().clear().apply();
            }
        }

        /**
         * Every Prefs method shares this one private file; the null branch is not reached from the
         * public methods because each checks ctx first.
         */
        private static SharedPreferences getPrefs(final Context context) {
            return context != null
                    ? context.getSharedPreferences("moto_account", Context.MODE_PRIVATE)
                    : null;
        }
    }
}

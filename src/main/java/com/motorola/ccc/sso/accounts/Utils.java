/*
 * Static helpers for the account code. Prefs reads and writes typed values in one private
 * SharedPreferences file, and PermanentBoolean binds a key and a default to those helpers. Assert
 * turns bad arguments or wrong-thread calls into exceptions, Convert maps a Provider set to and
 * from a comma-separated string, and Validation checks name, email and password input, returning a
 * status with a localized message. Every Prefs method treats a null Context as a no-op or returns
 * the default, so a missing Context degrades quietly instead of throwing.
 */
package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;

import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount.AccountData;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Typed wrapper over the "moto_account" preferences file; each accessor reopens the file
     * through getPrefs, so no state is held here.
     */
    static class Prefs {

        protected static boolean hasValue(Context context, String key) {
            return context != null ? getPrefs(context).contains(key) : false;
        }

        /**
         * Returns defValue when the context is null, the key is absent, or the key holds a
         * non-String value. In that last case getString throws ClassCastException, which is
         * swallowed: a key written with setValue(ctx, "k", true) and read here with default "x"
         * returns "x".
         */
        protected static String getValue(Context context, String key, String defValue) {
            if (context != null) {
                try {
                    defValue = getPrefs(context).getString(key, defValue);
                } catch (ClassCastException e) {
                    /* just keep the default value */
                }
            }

            return defValue;
        }

        protected static void setValue(Context context, String key, String value) {
            if (context != null) {
                // apply() updates the in-memory map at once and writes to disk asynchronously, so
                // a read right after sees the new value.
                getPrefs(context).edit().putString(key, value).apply();
            }
        }

        protected static boolean getValue(Context context, String key, boolean defValue) {
            if (context != null) {
                try {
                    defValue = getPrefs(context).getBoolean(key, defValue);
                } catch (ClassCastException e) {
                    /* just keep the default value */
                }
            }

            return defValue;
        }

        protected static void setValue(Context context, String key, boolean value) {
            if (context != null) {
                getPrefs(context).edit().putBoolean(key, value).apply();
            }
        }

        protected static int getValue(Context context, String key, int defValue) {
            if (context != null) {
                try {
                    defValue = getPrefs(context).getInt(key, defValue);
                } catch (ClassCastException e) {
                    /* just keep the default value */
                }
            }

            return defValue;
        }

        protected static void setValue(Context context, String key, int value) {
            if (context != null) {
                getPrefs(context).edit().putInt(key, value).apply();
            }
        }

        protected static void removeValue(Context context, String key) {
            if (context != null) {
                getPrefs(context).edit().remove(key).apply();
            }
        }

        /**
         * Returns null for a null context, so callers must check before chaining put calls. Edits
         * take effect only once the caller commits or applies them.
         */
        protected static Editor getEditor(Context context) {
            return context != null ? getPrefs(context).edit() : null;
        }

        private static final String PREFS_FILE_NAME = "moto_account";

        private static SharedPreferences getPrefs(Context context) {
            return context != null ? context.getSharedPreferences(PREFS_FILE_NAME,
                    Context.MODE_PRIVATE) : null;
        }
    }

    /**
     * Persists one boolean flag under a fixed key. get falls back to the constructor default until
     * set is called, and reset removes the key, so get returns the default again and isInitialized
     * reports false.
     */
    static class PermanentBoolean {

        private Context mContext;

        private String mKey;

        private Boolean mDefaultValue;

        protected PermanentBoolean(Context context, String key, boolean dft) {
            mContext = context;
            mKey = key;
            mDefaultValue = dft;
        }

        protected void set(boolean value) {
            Prefs.setValue(mContext, mKey, value);
        }

        protected boolean get() {
            return Prefs.getValue(mContext, mKey, mDefaultValue);
        }

        protected void reset() {
            Prefs.removeValue(mContext, mKey);
        }

        /**
         * Tells "never stored" apart from "stored as the default", which get alone cannot, since
         * both return the same boolean.
         */
        protected boolean isInitialized() {
            return Prefs.hasValue(mContext, mKey);
        }
    }

    /**
     * Guards that throw instead of returning a status. The two Arg variants throw
     * IllegalArgumentException; the rest throw a plain RuntimeException carrying the given
     * message.
     */
    public static class Assert {
        public static void assertArgNotNull(Object o, String message) {
            if (o == null) {
                throw new IllegalArgumentException(message);
            }
        }

        public static void assertArgNotEmpty(String o, String message) {
            if (TextUtils.isEmpty(o)) {
                throw new IllegalArgumentException(message);
            }
        }

        /**
         * Only negative values throw; zero passes.
         */
        public static void assertPositive(long arg, String requestStr) {
            if (arg < 0) {
                throw new RuntimeException(requestStr);
            }
        }

        public static void assertNotEmpty(String arg, String requestStr) {
            if (TextUtils.isEmpty(arg)) {
                throw new RuntimeException(requestStr);
            }
        }

        /**
         * Looper.myLooper() is null on a thread without a looper, which differs from the main
         * looper, so such a thread passes this check and fails assertMainThread.
         */
        public static void assertNotMainThread() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new RuntimeException(
                        "this method can not be called from the main thread");
            }
        }

        public static void assertMainThread() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new RuntimeException("this method must be called from the main thread");
            }
        }


    }

    public static class Convert {
        /**
         * The text comes from each Provider's toString. A null or empty set gives "" rather than
         * null, and providersToSet maps that back to an empty set.
         */
        public static String providersToString(Set<Provider> providers) {
            return providers == null || providers.isEmpty()
                    ? "" : TextUtils.join(",", providers);
        }
        /**
         * Each comma-separated piece is trimmed before lookup, and pieces for which
         * Provider.fromString returns null are dropped. A string naming the same provider twice
         * yields one entry in the set. Null or empty input returns a new empty set, never null.
         */
        public static Set<Provider> providersToSet(String providers) {
            Set<Provider> providersSet = new HashSet<>();
            if(!TextUtils.isEmpty(providers)) {
                String[] providersStringSplit = providers.split(",");
                if(providersStringSplit != null && providersStringSplit.length > 0){
                    Provider provider;
                    for (String provString : providersStringSplit) {
                        provider = Provider.fromString(provString.trim());
                        if (provider != null) {
                            providersSet.add(provider);
                        }
                    }
                }
            }
            return providersSet;
        }
    }

    public static class AccountBackDoor {
        public static boolean createAccount(MotoAccountManager accountManager, AccountData accountData) {
            return accountManager.createAccount(accountData);
        }

        public static boolean removeAccount(MotoAccountManager accountManager) {
            return accountManager.removeAccount();
        }

        public static void setUserName(MotoAccount account, String userName) throws AccountNotFoundException {
            account.setUserName(userName);
        }

        public static void setMotoAuthToken(MotoAccount account, String motoAuthToken) throws AccountNotFoundException {
            account.setCachedMotoAuthToken(motoAuthToken);
        }

        public static void setVerified(MotoAccount account, boolean verified) throws AccountNotFoundException {
            account.setVerified(verified);
        }
    }

    /**
     * Each validator checks in a fixed order (empty, too short, too long, then format) and returns
     * at the first failure, so a Result carries one status and its message; an Ok result has a
     * null error. The context is used only to load messages, so it is needed only when the input
     * fails.
     */
    public static class Validation {

        public static enum Status {
            Ok,
            Empty,
            TooShort,
            TooLong,
            WrongFormat
        }

        public static class Result {
            public String error;
            public Status  status;

            public Result(Status status, String error) {
                this.status = status;
                this.error = error;
            }
        }

        public static Result validateName(String name, Context context) {

            if (TextUtils.isEmpty(name)) {
                return new Result(Status.Empty, getString(context, R.string.motoid_inline_error_empty_name));
            } 
            if (name.length() < 1) {
                return new Result(Status.TooShort, getString(context, R.string.motoid_inline_error_empty_name));
                
            } 
            // Names of 1 to 100 characters pass; a 101-character name gives TooLong with the hint
            // formatted with 100.
            if (name.length() > 100) {
                return new Result(Status.TooLong,
                        getString(context, R.string.motoid_max_characters_hint, 100));
            } 
            
            return new Result(Status.Ok, null);
            }

        public static Result validateEmail(String email, Context context) {

            if (TextUtils.isEmpty(email)) {
                return new Result(Status.Empty, getString(context, R.string.motoid_inline_error_empty_email));
            } 
            if (email.length() < 6) {
                return new Result(Status.TooShort, getString(context, R.string.motoid_inline_error_bad_email_format));
                
            } 
            if (email.length() > 128) {
                return new Result(Status.TooLong, getString(context, R.string.motoid_inline_error_bad_email_format));
                
            } 
            if (!Format.isEmail(email)) {
                return new Result(Status.WrongFormat, getString(context, R.string.motoid_inline_error_bad_email_format));
            }
            
            return new Result(Status.Ok, null);
            
        }
        
        public static Result validatePassword(String password, Context context) {

            if (TextUtils.isEmpty(password)) {
                return new Result(Status.Empty, getString(context, R.string.motoid_inline_error_empty_password));
            } 
            // Accepts 6 to 20 characters. "abc def" is 7 characters, so it passes both length
            // checks, then fails the whitespace pattern as WrongFormat.
            if (password.length() < 6) {
                return new Result(Status.TooShort,
                        getString(context, R.string.motoid_min_characters_hint, 6));
                
            } 
            if (password.length() > 20) {
                return new Result(Status.TooLong,
                        getString(context, R.string.motoid_max_characters_hint, 20));
                
            } 
            // passwords must not contain whitespace
            if (!Pattern.matches("^[^\\s]*$", password)) {
                return new Result(Status.WrongFormat, getString(context, R.string.motoid_inline_error_bad_password_format));
            } 
            
            return new Result(Status.Ok, null);
        } 
        
        private static String getString(Context context, int resId) {
            return context.getString(resId);
        }

        protected static String getString(Context context, int resId, Object... formatArgs) {
            return context.getString(resId, formatArgs);
        }
    }
    
    public static class Format {

        /**
         * Null or empty input returns false before the platform EMAIL_ADDRESS pattern runs.
         * matches() requires the whole string to fit, not just a substring.
         */
        public static boolean isEmail(String value) {
            return !TextUtils.isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
        }

    }
}

/*
 * Keeps a single account as string entries in the shared preferences reached through Utils.Prefs,
 * one entry per account key, with the login under the MOTOID_USER_CREDS_EMAIL key acting as the
 * marker that an account exists. checkAccount is the maintenance entry point. It first runs a
 * one-time migration that copies account data out of SystemAccountHelper while a stored flag says
 * migration has not happened. It then upgrades version 1 data to version 2 and removes the account
 * if the upgrade fails or the data reads as invalid. Public methods are synchronized on the
 * instance, and the *Locked helpers assume the caller already holds that lock.
 */
package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.sso.service.GAMSMotoIdService;
import com.motorola.ccc.util.StringUtils;

/**
 * Allows to access account data stored in private storage.
 */
class PrivateAccountHelper implements MotoAccountHelper {

    /**
     * Checked on each call rather than cached, so the log level of the MotAcctManagerPriv tag is
     * re-read every time.
     */
    private static boolean DEBUG() {
        return Log.isLoggable("MotAcctManagerPriv", Log.DEBUG);
    }

    final private Context mContext;

    /**
     * Flag under the "account:migrated" key, default false; migrateAccountLocked sets it true in a
     * finally block, so later checkAccount calls skip migration even when it found nothing to
     * copy.
     */
    private Utils.PermanentBoolean mIsAccountMigrated;

    /**
     * Optional listener; while it is null, creation and removal happen without notification.
     */
    private AccountChangeCallbacks mCallback;

    protected PrivateAccountHelper(final Context context) {
        mContext = context;
        
        mIsAccountMigrated = new Utils.PermanentBoolean(mContext, "account:migrated", false);

        if (DEBUG()) {
            Log.d("MotAcctManagerPriv", "initialized");
        }
    }

    @Override
    public AccountAccess whatAccountAccess() {
        return AccountAccess.Private;
    }

    @Override
    public void setAccountChangeCallbacks(final AccountChangeCallbacks calback) {
        mCallback = calback;
    }

    @Override
    public synchronized boolean accountExists() {
        // An account exists exactly when the stored login is non-empty; other keys left behind
        // without a login do not count.
        return !TextUtils.isEmpty(getAccountLoginLocked());
    }

    @Override
    public synchronized void checkAccount() {
        // Migration runs before the version check so that data copied from system storage is
        // upgraded and validated in the same pass.
        if (shouldMigrateAccount()) {
            migrateAccountLocked();
        }

        if (accountExists()) {
            int version = getAccountVersionLocked();

            if (DEBUG()) {
                Log.d("MotAcctManagerPriv", "current account version: " + version);
            }

            // A missing or unparsable version reads as 0, which upgradeAccountLocked rejects, so
            // the account is removed. Version 1 is rewritten to 2 and then validated. Version 2 or
            // higher skips the upgrade and goes straight to validation.
            if (version < 2 && !upgradeAccountLocked(version, 2)) {
                Log.e("MotAcctManagerPriv", "account upgrade failed, initiate removal");

                removeAccount();
            } else {
                // Reads ALL_KEYS, plus the deprecated version 1 keys when the version is still 1,
                // and lets AccountData decide validity.
                MotoAccount.AccountData accountData = getAllAccountData();
                if (accountData.isInvalid()) {
                    Log.e("MotAcctManagerPriv", "account is corrupted, initiate removal");

                    removeAccount();
                }
            }
        }
    }
    
    @Override
    public synchronized MotoAccount getAccount(final MotoAccountManager manager) {
        Utils.Assert.assertArgNotNull(manager, "manager is null");

        String login = getAccountLoginLocked();
        
        // Returns null rather than throwing when no login is stored.
        return TextUtils.isEmpty(login) ? null : new MotoAccount(login, manager);
    }

    @Override
    public synchronized boolean createAccount(MotoAccount.AccountData accountData) {
        // Only one account is supported; a caller must remove the existing one first or get
        // IllegalStateException.
        if (accountExists()) {
            throw new IllegalStateException("account already exists, only single account supported");
        }

        final String login = accountData.getLogin();
        Utils.Assert.assertNotEmpty(login, "login is empty");

        // Writes every key held by accountData in one editor; once this point is reached the
        // method returns true.
        createAccountLocked(accountData);
        
        Log.i("MotAcctManagerPriv", "account created: " + StringUtils.obfuscate(login));
        
        if (mCallback != null) {
            mCallback.onAccountCreated(login);
        }

        return true;
    }

    @Override
    public synchronized boolean removeAccount() {
        // The login is read before the keys are cleared so the log line and callback can still
        // name the removed account.
        String login = getAccountLoginLocked();
        
        removeAccountLocked();
        
        if (TextUtils.isEmpty(login)) {
            Log.i("MotAcctManagerPriv", "no account found to remove");
        } else {
            Log.i("MotAcctManagerPriv", "account removed: " + StringUtils.obfuscate(login));
            
            if (mCallback != null) {
                mCallback.onAccountRemoved(login);
            }
        }

        // Removal is a queued preference edit with no failure result, so this always reports
        // success, even when nothing was stored.
        return true;
    }

    private synchronized MotoAccount.AccountData getAllAccountData() {
        final MotoAccount.AccountData accountData = new MotoAccount.AccountData();
        
        for (final String key : MotoAccount.ALL_KEYS) {
            accountData.set(key, getAccountDataLocked(key));
        }
        
        // Deprecated keys are added only for a version 1 account, so callers see the old layout
        // before an upgrade renames those keys.
        if (accountData.getVersion() == 1) {
            for (final String key : MotoAccount.DEPRECATED_V1_KEYS) {
                accountData.set(key, getAccountDataLocked(key));
            }
        }
        
        return accountData;
    }
    
    @Override
    public synchronized String getAccountData(final String login, final String key) throws AccountNotFoundException {
        Utils.Assert.assertArgNotEmpty(login, "login is empty");
        
        // Comparison ignores case, so "User" and "user" address the same account; a null stored
        // login never matches and yields AccountNotFoundException.
        if (!login.equalsIgnoreCase(getAccountLoginLocked())) {
            throw new AccountNotFoundException();
        }
        
        return getAccountDataLocked(key);
    }
    
    @Override
    public synchronized void setAccountData(final String login, final String key, String value) throws AccountNotFoundException {
        Utils.Assert.assertArgNotEmpty(login, "login is empty");
        
        if (!login.equalsIgnoreCase(getAccountLoginLocked())) {
            throw new AccountNotFoundException();
        }
        
        // Read-only keys are written only by createAccount, migration and the upgrade path, which
        // go to preferences directly.
        if (MotoAccount.isReadOnlyKey(key)) {
            throw new IllegalArgumentException("read only key: " + key);
        }
        
        setAccountDataLocked(key, value);
    }
    
    private void createAccountLocked(final MotoAccount.AccountData accountData) {
        final SharedPreferences.Editor editor = Utils.Prefs.getEditor(mContext);
        
        for (final String key : accountData.keys()) {
            editor.putString(key, accountData.get(key));
        }
        
        // apply() queues the write asynchronously and reports no failure to this method.
        editor.apply();
    }
    
    private void removeAccountLocked() {
        final SharedPreferences.Editor editor = Utils.Prefs.getEditor(mContext);
        
        for (final String key : MotoAccount.ALL_KEYS) {
            editor.remove(key);
        }
        
        for (final String key : MotoAccount.DEPRECATED_V1_KEYS) {
            editor.remove(key);
        }
        
        editor.apply();
    }
    
    private boolean shouldMigrateAccount() {
        return !mIsAccountMigrated.get();
    }
    
    private void migrateAccountLocked() {
        try {
            // Migration is skipped when private storage already holds an account or when
            // GAMSMotoIdService.isEnabled returns false; the finally block still marks it as done.
            if (accountExists() || !GAMSMotoIdService.isEnabled(mContext)) {
                Log.i("MotAcctManagerPriv", "no migration needed");
                return;
            }

            // read account from system account storage
            MotoAccount.AccountData accountData = new SystemAccountHelper(mContext).getAllAccountData();
            // SystemAccountHelper.getAllAccountData returns null when the system store has no
            // account of its type.
            if (accountData == null) {
                Log.i("MotAcctManagerPriv", "no account found to migrate");
                return;
            }
            String login = accountData.getLogin();
            if (TextUtils.isEmpty(login)) {
                Log.w("MotAcctManagerPriv", "no valid account found to migrate");
                return;
            }

            // migrate account
            createAccountLocked(accountData);

            Log.i("MotAcctManagerPriv", "account successfully migrated");
        } finally {
            // Set in finally so every outcome, including an exception while reading system data,
            // stops later checkAccount calls from retrying.
            mIsAccountMigrated.set(true);
        }
    }
    
    /**
     * Upgrades account data from current version to specified and re-writes it.
     * 
     * @param currentVersion current account version
     * @param targetVersion version to upgrade to
     * 
     * @return true if data upgrade succeeded, false otherwise
     */
    private boolean upgradeAccountLocked(final int currentVersion, final int targetVersion) {
        // Only forward moves from version 1 or above are accepted. For example, 1 to 2 rewrites
        // the data and returns true, and 2 to 2 changes nothing and returns true. 1 to 3 rewrites
        // to 2 and then returns false, and 0 to 2 or 3 to 2 are rejected.
        if (currentVersion >= 1 && targetVersion >= 1 && currentVersion <= targetVersion) {
            int version = currentVersion;
            
            if (version == 1) {
                final SharedPreferences.Editor editor = Utils.Prefs.getEditor(mContext);
                
                // Each Google token key is renamed to its provider key by copying the value and
                // removing the old key in the same editor.
                final String token = getAccountDataLocked("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN");
                editor.putString("com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN", token);
                editor.remove("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN");
                
                final String validityInterval = getAccountDataLocked("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME");
                editor.putString("com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME", validityInterval);
                editor.remove("com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME");
                
                // store the expiration flag as a normalized boolean string
                final String isTokenExpired = getAccountDataLocked("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED");
                editor.putString("com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED",
                                 Boolean.toString(StringUtils.parseBoolean(isTokenExpired, false)));
                
                version = version + 1;
                // The version goes into the same editor as the renamed keys, so a single apply()
                // carries the whole upgrade.
                editor.putString("com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION", Integer.toString(version));
                
                editor.apply();

                Log.i("MotAcctManagerPriv", "account successfully upgraded to version: " + version);
            }

            // Compares the reached version, not just success of the step, so a target beyond 2
            // yields false.
            return (version == targetVersion);
        } else {
            Log.e("MotAcctManagerPriv", "account upgrade from version: "
                    + currentVersion + " to " + targetVersion + " is not supported");

            return false;
        }
    }
    
    private String getAccountLoginLocked() {
        return Utils.Prefs.getValue(mContext, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL", null);
    }
    
    private int getAccountVersionLocked() {
        // Missing or non-numeric values yield 0, which checkAccount treats as a version that
        // cannot be upgraded.
        return StringUtils.parseInt(getAccountDataLocked("com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION"), 0);
    }

    private String getAccountDataLocked(final String key) {
        Utils.Assert.assertArgNotEmpty(key, "key is empty");
        
        String value = Utils.Prefs.getValue(mContext, key, null);

        // Empty values are logged at error level only for required keys; the value is still
        // returned as is, so null or empty reaches the caller.
        if (TextUtils.isEmpty(value)) {
            if (MotoAccount.isRequiredKey(key)) {
                Log.e("MotAcctManagerPriv", "required account data is empty for key \"" + key + "\"");
            } else if (DEBUG()) {
                Log.d("MotAcctManagerPriv", "found no account data associated with key \"" + key + "\"");
            }
        }
        
        return value;
    }

    private void setAccountDataLocked(final String key, final String value) {
        Utils.Assert.assertArgNotEmpty(key, "key is empty");
        
        Utils.Prefs.setValue(mContext, key, value);
    }

}

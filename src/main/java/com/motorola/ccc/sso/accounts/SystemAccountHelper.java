/*
 * Keeps the single account as an Android AccountManager account of the
 * com.motorola.blur.service.bsutils.motorola type, with the login as the account name and each
 * field stored as user data on it. Every lookup goes through getSystemAccountLocked, which treats
 * more than one such account as corruption: it keeps the last one and removes the rest on a
 * background thread. checkAccount upgrades version 1 data to version 2 and schedules removal when
 * the upgrade fails, the data is invalid, or the stored login differs from the account name.
 * Public methods are synchronized on the instance, and the removal thread takes the same lock, so
 * it runs only after the calling synchronized method returns.
 */
package com.motorola.ccc.sso.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.util.StringUtils;

/**
 * Allows to operate with account data stored in system account storage.
 */
class SystemAccountHelper implements MotoAccountHelper {

    private static boolean DEBUG() {
        return Log.isLoggable("MotAcctManagerSys", Log.DEBUG);
    }

    final private Context mContext;
    final private AccountManager mAccountManager;
    
    /**
     * Optional listener; removal callbacks can arrive on the background thread started by
     * removeSystemAccountsAsync as well as on the caller's thread.
     */
    private AccountChangeCallbacks mCalback;

    protected SystemAccountHelper(final Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(mContext);

        if (DEBUG()) {
            Log.d("MotAcctManagerSys", "initialized");
        }
    }

    @Override
    public AccountAccess whatAccountAccess() {
        return AccountAccess.System;
    }

    @Override
    public void setAccountChangeCallbacks(final AccountChangeCallbacks calback) {
        mCalback = calback;
    }

    @Override
    public synchronized boolean accountExists() {
        // With several accounts present, this check also starts removal of the extra ones as a
        // side effect of getSystemAccountLocked.
        return getSystemAccountLocked() != null;
    }

    @Override
    public synchronized void checkAccount() {
        Account systemAccount = getSystemAccountLocked();
        if (systemAccount == null) {
            return;
        }

        // A missing or non-numeric version reads as 0, which makes upgradeAccountLocked return
        // false and leads to removal.
        int version = getAccountVersionLocked(systemAccount);

        if (DEBUG()) {
            Log.d("MotAcctManagerSys", "current account version: " + version);
        }

        // Removal is asynchronous and notifies the callback, so the account is still present when
        // checkAccount returns.
        if (version < 2 && !upgradeAccountLocked(systemAccount, version, 2)) {
            Log.e("MotAcctManagerSys", "account upgrade failed, initiate removal");

            removeSystemAccountsAsync(new Account[] { systemAccount }, true);
        } else {
            MotoAccount.AccountData accountData = getAllAccountDataLocked(systemAccount);
            // A login field that differs from the account name, compared case-insensitively, also
            // counts as corruption, because lookups by login match against the account name.
            if (accountData.isInvalid() || !hasValidLogin(systemAccount, accountData.getLogin())) {
                Log.e("MotAcctManagerSys", "account is corrupted, initiate removal");

                removeSystemAccountsAsync(new Account[] { systemAccount }, true);
            }
        }
    }

    @Override
    public synchronized MotoAccount getAccount(final MotoAccountManager manager) {
        Utils.Assert.assertArgNotNull(manager, "manager is null");

        Account account = getSystemAccountLocked();

        // The login handed to MotoAccount is the system account name, not the stored login field.
        return account == null ? null : new MotoAccount(account.name, manager);
    }

    @Override
    public synchronized boolean createAccount(MotoAccount.AccountData data) {
        if (accountExists()) {
            throw new IllegalStateException("account already exists, only single account supported");
        }

        String login = data.getLogin();
        Utils.Assert.assertNotEmpty(login, "login is empty");
        
        // The account name is the login and the password is empty; every field goes in as user
        // data through the bundle.
        Account account = new Account(login, "com.motorola.blur.service.bsutils.motorola");
        // A false result from addAccountExplicitly is returned as false, with no callback, instead
        // of being thrown.
        if (mAccountManager.addAccountExplicitly(account, "", data.getBundle())) {
            Log.i("MotAcctManagerSys", "account created: " + StringUtils.obfuscate(login));

            if (mCalback != null) {
                mCalback.onAccountCreated(login);
            }

            return true;
        } else {
            Log.e("MotAcctManagerSys", "failed to create account: " + StringUtils.obfuscate(login));

            return false;
        }
    }

    @Override
    public synchronized boolean removeAccount() {
        // Reads the list directly instead of through getSystemAccountLocked so that every account
        // of the type is removed synchronously, not only the extras.
        Account[] accounts = mAccountManager.getAccountsByType("com.motorola.blur.service.bsutils.motorola");
        if (accounts.length == 0) {
            Log.w("MotAcctManagerSys", "found no account to remove");

            return true;
        } else if (removeSystemAccountsLocked(accounts)) {
            // launch callbacks for last account in list (this call can remove
            // multiple system accounts and notify single time)
            String login = accounts[accounts.length - 1].name;

            if (mCalback != null) {
                mCalback.onAccountRemoved(login);
            }

            return true;
        } else {
            // If any single removal fails, no callback fires, even though other accounts may
            // already be gone.
            return false;
        }
    }
    
    /**
     * Called from PrivateAccountHelper during migration; returns null when no account of the type
     * exists.
     */
    protected synchronized MotoAccount.AccountData getAllAccountData() {
        Account systemAccount = getSystemAccountLocked();
        if (systemAccount == null) {
            Log.w("MotAcctManagerSys", "found no account");
            return null;
        }

        return getAllAccountDataLocked(systemAccount);
    }

    @Override
    public synchronized String getAccountData(final String login, final String key) throws AccountNotFoundException {
        // A null or empty login fails the assertion inside getSystemAccountByLoginLocked before
        // any lookup.
        Account systemAccount = getSystemAccountByLoginLocked(login);

        if (systemAccount == null) {
            throw new AccountNotFoundException();
        }
        
        return getAccountDataLocked(systemAccount, key);
    }
    
    @Override
    public synchronized void setAccountData(final String login, final String key, final String value) throws AccountNotFoundException {
        Account systemAccount = getSystemAccountByLoginLocked(login);

        if (systemAccount == null) {
            throw new AccountNotFoundException();
        }
        
        // The read-only check comes after the account check, so an unknown login yields
        // AccountNotFoundException even for a read-only key.
        if (MotoAccount.isReadOnlyKey(key)) {
            throw new IllegalArgumentException("read only key: " + key);
        }

        setAccountDataLocked(systemAccount, key, value);
    }
    
    private Account getSystemAccountByLoginLocked(String login) {
        Utils.Assert.assertArgNotEmpty(login, "login is empty");

        Account systemAccount = getSystemAccountLocked();

        if (systemAccount == null || !login.equalsIgnoreCase(systemAccount.name)) {
            return null;
        }

        return systemAccount;
    }
    
    private Account getSystemAccountLocked() {
        Account[] accounts = mAccountManager.getAccountsByType("com.motorola.blur.service.bsutils.motorola");

        if (accounts.length == 1) {
            // only single known user account present (this is valid case)
            return accounts[0];
        } else if (accounts.length > 1) {
            Log.i("MotAcctManagerSys", "found more than one account: " + accounts.length);

            // more than one known user account present, remove all but the last one and return it
            Account[] invalidAccounts = new Account[accounts.length - 1]; 
            for (int i = 0; i < accounts.length; i++) {
                Log.i("MotAcctManagerSys", "account " + i + ": " + StringUtils.obfuscate(accounts[i].name));
                
                if (i < invalidAccounts.length) {
                    invalidAccounts[i] = accounts[i];
                }
            }

            // No notification is sent because the kept account still stands for the user; the
            // removal waits until the current lock holder releases the monitor.
            removeSystemAccountsAsync(invalidAccounts, false);

            return accounts[accounts.length - 1];
        } else {
            // no account present
            return null;
        }
    }

    private void removeSystemAccountsAsync(final Account[] accounts, final boolean notifyRemoved) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Shares the monitor of the synchronized methods so removals do not interleave
                // with reads or writes on this helper.
                synchronized (SystemAccountHelper.this) {
                    // An empty array does nothing; the callback fires only when every removal
                    // succeeded and the caller asked for notification.
                    if (accounts.length > 0 && removeSystemAccountsLocked(accounts)) {
                        // launch callbacks for last account in list (this call can remove
                        // multiple system accounts and notify single time)
                        if (notifyRemoved) {
                            String login = accounts[accounts.length - 1].name;

                            if (mCalback != null) {
                                mCalback.onAccountRemoved(login);
                            }
                        }
                    }
                }
            }
        }).start();
    }
    
    /**
     * Every account is attempted even after one fails; the value returned is true only if every
     * removal succeeded.
     */
    private boolean removeSystemAccountsLocked(Account[] accounts) {
        boolean result = true;
        
        for (Account account : accounts) {
            // The removal call sits before && so an earlier failure does not short-circuit the
            // remaining accounts.
            result = removeSystemAccountLocked(account) && result;
        }

        return result;
    }

    private boolean removeSystemAccountLocked(Account account) {
        AccountManagerFuture<Boolean> f = mAccountManager.removeAccount(account, null, null);

        try {
            // getResult blocks the current thread until the system reports the outcome of the
            // removal.
            Boolean result = f.getResult();

            if (result.booleanValue()) {
                Log.i("MotAcctManagerSys", "account removed: " + StringUtils.obfuscate(account.name));

                return true;
            }
        } catch (Exception e) {
            Log.e("MotAcctManagerSys", "got " + e);
        }

        Log.e("MotAcctManagerSys", "failed to remove account: " + StringUtils.obfuscate(account.name));

        return false;
    }

    /**
     * Upgrades account data from current version to specified and re-writes it.
     * 
     * @param currentVersion current account version
     * @param targetVersion version to upgrade to
     * 
     * @return true if data upgrade succeeded, false otherwise
     */
    private boolean upgradeAccountLocked(final Account account, final int currentVersion, final int targetVersion) {
        // Same accepted range as the private variant: 1 to 2 succeeds, 2 to 2 is a no-op returning
        // true, and 0 or a backward move is rejected.
        if (currentVersion >= 1 && targetVersion >= 1 && currentVersion <= targetVersion) {
            int version = currentVersion;
            
            if (version == 1) {
                // Each field is written separately through setUserData, with null clearing the old
                // key; the version is written last, so data left partway through still reads as
                // version 1.
                final String token = getAccountDataLocked(account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN");
                setAccountDataLocked(account, "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN", token);
                setAccountDataLocked(account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN", null);
                
                final String validityInterval = getAccountDataLocked(account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME");
                setAccountDataLocked(account, "com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME", validityInterval);
                setAccountDataLocked(account, "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME", null);
                
                // store the expiration flag as a normalized boolean string
                final String isTokenExpired = getAccountDataLocked(account, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED");
                setAccountDataLocked(account, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED",
                                     Boolean.toString(StringUtils.parseBoolean(isTokenExpired, false)));
                
                version = version + 1;
                setAccountDataLocked(account, "com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION", Integer.toString(version));

                Log.i("MotAcctManagerSys", "account successfully upgraded to version: " + version);
            }

            return (version == targetVersion);
        } else {
            Log.e("MotAcctManagerSys", "account upgrade from version: "
                    + currentVersion + " to " + targetVersion + " is not supported");

            return false;
        }
    }

    private int getAccountVersionLocked(final Account account) {
        // Missing or non-numeric values yield 0, which checkAccount treats as a version that
        // cannot be upgraded.
        return StringUtils.parseInt(getAccountDataLocked(account, "com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION"), 0);
    }

    private MotoAccount.AccountData getAllAccountDataLocked(final Account account) {
        final MotoAccount.AccountData accountData = new MotoAccount.AccountData();
        
        for (final String key : MotoAccount.ALL_KEYS) {
            accountData.set(key, getAccountDataLocked(account, key));
        }
        
        // Deprecated keys are read only while the version is still 1, matching the layout before
        // upgradeAccountLocked renames them.
        if (accountData.getVersion() == 1) {
            for (final String key : MotoAccount.DEPRECATED_V1_KEYS) {
                accountData.set(key, getAccountDataLocked(account, key));
            }
        }
        
        return accountData;
    }

    private String getAccountDataLocked(final Account account, final String key) {
        Utils.Assert.assertArgNotEmpty(key, "key is empty");
        
        // getUserData returns null for a key that was never set.
        String value = mAccountManager.getUserData(account, key);

        // Empty values are logged at error level only for required keys; null or empty is still
        // returned to the caller.
        if (TextUtils.isEmpty(value)) {
            if (MotoAccount.isRequiredKey(key)) {
                Log.e("MotAcctManagerSys", "required account data is empty for key \"" + key + "\"");
            } else if (DEBUG()) {
                Log.d("MotAcctManagerSys", "found no account data associated with key \"" + key + "\"");
            }
        }
        
        return value;
    }
    
    private void setAccountDataLocked(final Account account, final String key, final String value) {
        Utils.Assert.assertArgNotEmpty(key, "key is empty");
        
        mAccountManager.setUserData(account, key, value);
    }
    
    private static boolean hasValidLogin(final Account account, final String login) {
        // A null or empty login fails; otherwise the comparison ignores case, the same rule
        // getSystemAccountByLoginLocked uses to find the account.
        return !TextUtils.isEmpty(login) && login.equalsIgnoreCase(account.name);
    }
    
}

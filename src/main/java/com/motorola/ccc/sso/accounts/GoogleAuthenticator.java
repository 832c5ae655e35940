/*
 * Wraps the Android AccountManager for Google accounts: it finds accounts by email, builds
 * chooser, login and auth intents, and fetches OAuth tokens for the userinfo email and profile
 * scopes. The blocking getAuthToken passes each request to one background worker thread through a
 * shared lock, waits up to a minute for the result, and makes up to three attempts when the
 * failure is a network error. The shared instance keeps its worker alive between calls. An
 * instance built without an application context stops its worker after every call. Account lookups
 * only log an error when account permissions are missing, then carry on.
 */
package com.motorola.ccc.sso.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.sso.ui.google.GoogleAuthActivity;
import com.motorola.ccc.sso.ui.google.GoogleLoginActivity;
import com.motorola.ccc.util.DataConnectivity;
import com.motorola.ccc.util.StringUtils;

import java.io.IOException;

public final class GoogleAuthenticator implements ProviderAuthenticator {

    private static final String TAG = "MotAcct.GoogleAuth";
    private static final String GOOGLE_ACCOUNT = "com.google";
    /**
     * Token type passed to AccountManager: the oauth2: prefix followed by the email and profile
     * scopes, separated by a space.
     */
    private static final String GOOGLE_SCOPES  = "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";

    /**
     * Checked on every call, so changing the log level at runtime takes effect without a restart.
     */
    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private final Context mContext;
    private final AccountManager mAccountManager;

    private static GoogleAuthenticator sInstance = null;
    private final boolean mIsSingleton;
    /**
     * Null until isSupported has scanned the authenticator types once; after that it holds the
     * cached answer.
     */
    private Boolean mIsSupported;
    /**
     * Null while no worker is running; startThread creates it and stopThread clears it.
     */
    private GoogleAuthThread mGoogleAuthThread;
    /**
     * Zero until getAuthTokenValidityInterval first loads it from settings.
     */
    private long mAuthTokenValidityInterval;

    /**
     * Synchronized so that only one shared instance is ever cached. When the application context
     * is null, each call returns a new uncached instance that holds the given context.
     */
    public static synchronized GoogleAuthenticator get(final Context context) {
        Utils.Assert.assertArgNotNull(context, "context is null");

        if (sInstance == null) {
            final Context appContext = context.getApplicationContext();
            if (appContext == null) {
                Log.w(TAG, "app context is null (" + context.getApplicationInfo() + ")");
                // mIsSingleton false makes the blocking getAuthToken stop the worker after each
                // call.
                return new GoogleAuthenticator(context, false);
            }
            sInstance = new GoogleAuthenticator(appContext, true);
        }
        return sInstance;
    }

    private GoogleAuthenticator(final Context context, boolean isSingleton) {
        mContext = context;
        mIsSingleton = isSingleton;
        mAccountManager = AccountManager.get(mContext);
        if (DEBUG())
            Log.d(TAG, "initialized");
    }

    public Intent newChooseAccountIntent(final String selectedEmail) {
        checkIfPermissionAvailable();
        // A non-empty email that matches no account gives a null preselection. Only Google
        // accounts are offered, and the boolean true asks the chooser to always prompt.
        return AccountManager.newChooseAccountIntent(
            TextUtils.isEmpty(selectedEmail) ? null : getAccount(selectedEmail), null,
                new String[] {GOOGLE_ACCOUNT}, true, null, null, null, null);
    }

    @Override
    public Intent newAccountLoginIntent(final String email) {
        final Intent intent = new Intent(mContext, GoogleLoginActivity.class);
        // The activity reads the email from the "login" extra.
        intent.putExtra("login", email);
        return intent;
    }

    @Override
    public Intent newAccountAuthIntent(String email) {
        final Intent intent = new Intent(mContext, GoogleAuthActivity.class);
        intent.putExtra("login", email);
        return intent;
    }

    @Override
    public synchronized boolean isSupported() {
        if (mIsSupported == null) {
            // Set to false before the scan, so a device with no Google authenticator caches false
            // and is not scanned again.
            mIsSupported = false;
            final AuthenticatorDescription[] types = mAccountManager.getAuthenticatorTypes();
            for (final AuthenticatorDescription type : types) {
                if (GOOGLE_ACCOUNT.equalsIgnoreCase(type.type)) {
                    mIsSupported = true;
                    break;
                }
            }
        }
        return mIsSupported;
    }

    @Override
    public boolean accountExists(String email) {
        checkIfPermissionAvailable();
        return getAccount(email) != null;
    }

    @Override
    public long getAuthTokenValidityInterval() {
        // Loaded lazily, with 3600000 ms (one hour) as the fallback. A setting that parses to 0 or
        // a negative value is also replaced by 3600000.
        if (mAuthTokenValidityInterval <= 0) {
            final String interval = CCESettings.getGoogleValidityInterval(mContext);
            mAuthTokenValidityInterval = StringUtils.parseLong(interval, 3600000L);
            if (mAuthTokenValidityInterval <= 0)
                mAuthTokenValidityInterval = 3600000L;
        }
        return mAuthTokenValidityInterval;
    }

    /**
     * Asynchronous variant. The null activity means a needed user prompt comes back as an intent
     * in the callback's bundle. The null handler runs the callback on the main thread.
     */
    public void getAuthToken(final String email, final AccountManagerCallback<Bundle> callback, final String expiredToken) throws AccountNotFoundException {
        checkIfPermissionAvailable();
        final Account account = getAccountWithException(email);
        // Invalidating first stops AccountManager from returning the same cached expired token.
        invalidateAuthToken(expiredToken);
        mAccountManager.getAuthToken(account, GOOGLE_SCOPES, null, null, callback, null);
    }

    /**
     * Synchronized so this instance runs one blocking request at a time. It must run off the main
     * thread because each attempt can block for up to 60 seconds.
     */
    @Override
    public synchronized String getAuthToken(final String email, final String expiredToken)
        throws AccountNotFoundException, AccountAuthException {
        Utils.Assert.assertNotMainThread();

        final Account account = getAccountWithException(email);
        invalidateAuthToken(expiredToken);

        // Fails fast without starting the worker when there is no data connection.
        if (!DataConnectivity.isConnected(mContext)) {
            throw new AccountAuthException(AccountAuthException.AuthError.NetworkError);
        }

        startThread();

        // try up to 3 times, retrying only on network errors
        String authToken = null;
        // Trace: attempts 0 and 1 continue on NetworkError. A NetworkError on attempt 2 falls
        // through to default and is rethrown. Any other error is rethrown at once, for example
        // UserInteractionNeeded on attempt 0.
        for (int i = 0; i < 3; i++) {
            try {
                authToken = mGoogleAuthThread.getAuthToken(account);
                break;
            } catch (AccountAuthException e) {
                switch (e.getError()) {
                    case NetworkError:
                        if (i < 2) {
                            Log.w(TAG, "I/O problem, retry now");
                            continue;
                        }
                    // NetworkError reaches here only on the last attempt, through the fall-through
                    // above.
                    default:
                       break;
                }
                Log.w(TAG, e.getMessage());
                // A non-shared instance stops its worker even on failure, so no worker is left
                // waiting.
                if (!mIsSingleton)
                    stopThread();
                throw e;
            }
        }

        if (!mIsSingleton)
            stopThread();

        // A null token from the worker becomes a RuntimeError here.
        if (TextUtils.isEmpty(authToken)) {
            throw new AccountAuthException(AccountAuthException.AuthError.RuntimeError);
        }

        return authToken;
    }

    /**
     * Linear scan that ignores case and returns the first matching Google account, or null. An
     * empty email is rejected by the assertion, not treated as absent.
     */
    private Account getAccount(final String email) {
        checkIfPermissionAvailable();
        Utils.Assert.assertArgNotEmpty(email, "email is empty");
        final Account accounts[] = mAccountManager.getAccountsByType(GOOGLE_ACCOUNT);
        for (final Account account : accounts)
            if (account.name.equalsIgnoreCase(email))
                return account;
        return null;
    }

    private Account getAccountWithException(final String email) throws AccountNotFoundException {
        checkIfPermissionAvailable();
        final Account account = getAccount(email);
        if (account == null) {
            throw new AccountNotFoundException(MotoAccount.Provider.Google + " account does not exist");
        }
        return account;
    }

    private void invalidateAuthToken(final String expiredToken) {
        // A null or empty token means there is nothing to invalidate.
        if (!TextUtils.isEmpty(expiredToken)) {
            mAccountManager.invalidateAuthToken(GOOGLE_ACCOUNT, expiredToken);
        }
    }

    /**
     * Runs only on the worker because getResult blocks. With notifyAuthFailure false no
     * notification is posted; a needed user prompt arrives as KEY_INTENT instead of a token.
     * IOException is the only failure mapped to NetworkError, which is the only error the caller
     * retries.
     */
    private String getAuthTokenInternal(final Account account) throws AccountAuthException {
        final AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(
            account, GOOGLE_SCOPES, null, false, null, null);

        Bundle result = null;
        try {
            result = future.getResult();
        } catch (OperationCanceledException e) {
            Log.e(TAG, "got " + e.getMessage());
            throw new AccountAuthException(AccountAuthException.AuthError.OperationAborted);
        } catch (AuthenticatorException e) {
            Log.e(TAG, "got " + e.getMessage());
            throw new AccountAuthException(AccountAuthException.AuthError.UnknownError);
        } catch (IOException e) {
            Log.e(TAG, "got " + e.getMessage());
            throw new AccountAuthException(AccountAuthException.AuthError.NetworkError);
        }

        if (result == null) {
            Log.e(TAG, "unexpected result received from AccountManager");
            throw new AccountAuthException(AccountAuthException.AuthError.UnknownError);
        }

        final String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (TextUtils.isEmpty(authToken)) {
            if (result.containsKey(AccountManager.KEY_INTENT)) {
                throw new AccountAuthException(AccountAuthException.AuthError.UserInteractionNeeded);
            }
            Log.e(TAG, "unexpected result received from AccountManager");
            throw new AccountAuthException(AccountAuthException.AuthError.UnknownError);
        }

        return authToken;
    }

    /**
     * Starts the worker once and polls its ready flag for at most about 50 ms (10 checks, 5 ms
     * apart). It carries on even if the worker is not ready, because a posted request flag is seen
     * by the worker before it waits.
     */
    private synchronized void startThread() {
        if (mGoogleAuthThread == null) {
            mGoogleAuthThread = new GoogleAuthThread();
            mGoogleAuthThread.start();
            for (int i = 0; i < 10; i++) {
                if (mGoogleAuthThread.isReady())
                    break;
                try {
                   Thread.sleep(5);
                } catch (InterruptedException e) { /* ignore */ }
            }
       }
    }

    private synchronized void stopThread() {
        if (mGoogleAuthThread != null) {
            // The interrupt wakes the worker's wait and makes run return. Clearing the field makes
            // the next call start a new worker.
            mGoogleAuthThread.interrupt();
            mGoogleAuthThread = null;
        }
    }

    /**
     * Logs an error, with the calling method and line, when neither account permission is granted.
     */
    private void checkIfPermissionAvailable() {
        // Runtime permission checks apply only from Android M on. Holding either permission is
        // enough to skip the log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            mContext.checkSelfPermission("android.permission.GET_ACCOUNTS_PRIVILEGED") != PackageManager.PERMISSION_GRANTED &&
            mContext.checkSelfPermission("android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
          String message = "";
          final StackTraceElement stackTraceElements[] = Thread.currentThread().getStackTrace();
          // The length check keeps index 4 within the array.
          if (stackTraceElements.length > 5) {
            message = "MethodName:" + stackTraceElements[4].getMethodName() +
                      " LineNumber:" + stackTraceElements[4].getLineNumber();
          }
          Log.e(TAG, "Unable to get account info. No permissions : GET_ACCOUNTS " + message);
        }
    }

    /**
     * Worker that owns the blocking AccountManager call. Callers and the worker share one request
     * slot and one result slot, guarded by mLock and handed over with wait and notify.
     */
    private class GoogleAuthThread extends Thread {

        /**
         * Set when run first takes the lock; startThread polls it.
         */
        private boolean mIsReady = false;
        private final Object mLock = new Object();
        private final Request mRequest = new Request();
        private final Result mResult = new Result();

        private class Request {
            private boolean isReady = false;
            private Account account = null;
        }

        private class Result {
            /**
             * True from the moment a request is picked up until the worker is idle again. It lets
             * a new caller see that a fetch which already timed out is still running.
             */
            private boolean inProgress = false;
            private boolean isReady = false;
            private String authToken = null;
            private AccountAuthException exception = null;
            /**
             * Used only to log how long a stuck fetch has been running.
             */
            private long startTime = 0;
        }

        private GoogleAuthThread() {
            super("GoogleAuthThread");
        }

        public boolean isReady() {
            return mIsReady;
        }

        private boolean isStopping() {
            return Thread.currentThread().isInterrupted();
        }

        /**
         * Posts the request, wakes the worker, then waits up to 60000 ms. The wait releases mLock,
         * so the worker can take the request and later publish its result.
         */
        public String getAuthToken(final Account account) throws AccountAuthException {
            synchronized (mLock) {
                // Example: a fetch outlasts its caller's 60-second timeout, and the next call
                // finds inProgress still true, so it is rejected rather than queued behind it.
                if (mResult.inProgress) {
                    final long elapsed = SystemClock.elapsedRealtime() - mResult.startTime;
                    Log.e(TAG, "previous auth request is still in progress for " + elapsed + " ms");
                    throw new AccountAuthException(AccountAuthException.AuthError.OperationAborted);
                }
                mRequest.account = account;
                mRequest.isReady = true;
                // Clearing the flag keeps a late result from an earlier timed-out request from
                // being read as this one's.
                mResult.isReady = false;
                mLock.notify();

                try {
                    if (DEBUG())
                        Log.d(TAG, "waiting for a auth response");
                    mLock.wait(60 * 1000);
                } catch (InterruptedException e) { /* ignore */ }

                // A timeout, or a wakeup with no result, ends in OperationTimeout.
                if (!mResult.isReady) {
                    throw new AccountAuthException(AccountAuthException.AuthError.OperationTimeout);
                }

                if (DEBUG())
                    Log.d(TAG, "got an auth response");

                if (mResult.exception != null) {
                    // The worker's exception instance is rethrown to the caller unchanged.
                    throw mResult.exception;
                }

                return mResult.authToken;
            }
        }

        @Override
        public void run() {
            if (DEBUG())
                Log.d(TAG, "GoogleAuthThread started");

            while (true) {
                Account account = null;
                boolean hasRequest = false;
                synchronized (mLock) {
                    mIsReady = true;
                    while (!isStopping()) {
                        try {
                            if (DEBUG())
                                Log.d(TAG, "waiting for a new auth request");
                            // Reset each time the worker goes idle, so callers are accepted again
                            // after a slow fetch finishes.
                            mResult.inProgress = false;
                            // Skips the wait when a request was posted before the worker got here;
                            // otherwise that notify would be lost and the caller would time out.
                            if (!mRequest.isReady)
                                mLock.wait();
                        } catch (InterruptedException e) {
                            if (DEBUG())
                                Log.d(TAG, "GoogleAuthThread stopped");
                            return;
                        }

                        if (mRequest.isReady) {
                            if (DEBUG())
                                Log.d(TAG, "got a new auth request to process");

                            account = mRequest.account;
                            mRequest.account = null;
                            mRequest.isReady = false;
                            mResult.inProgress = true;
                            mResult.isReady = false;
                            mResult.startTime = SystemClock.elapsedRealtime();
                            hasRequest = true;
                            break;
                        }
                    }

                    // Reached when the interrupt flag was already set before any request was
                    // claimed.
                    if (!hasRequest) {
                        if (DEBUG())
                            Log.d(TAG, "GoogleAuthThread stopped");
                        return;
                    }
                }

                // fetch the token without holding the lock so the waiting caller can time out
                String authToken = null;
                AccountAuthException exception = null;
                try {
                    authToken = getAuthTokenInternal(account);
                } catch (AccountAuthException e) {
                    exception = e;
                }

                // If the caller has already timed out, the result stays here until the next
                // request clears isReady.
                synchronized (mLock) {
                    mResult.authToken = authToken;
                    mResult.exception = exception;
                    mResult.isReady = true;
                    mLock.notify();
                }
            }
        }
    }
}

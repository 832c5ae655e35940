/*
 * Acts as a content provider whose only working entry point is call(), which reads account data,
 * validates the account's sign-in state or refreshes a dummy account. For a Google-backed account,
 * validation first obtains a Google token from the single background GoogleAuthThread, then trades
 * it for a Moto token through a broadcast-based web-service login. It folds both outcomes into one
 * "authenticated" flag, a sign-in error notification and a login-changed broadcast. mContext, mAm
 * and mGoogleAuthThread are set in onCreate, so call() relies on onCreate having run first. The
 * two synchronized operations share the provider's monitor, so they never overlap.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;
import com.motorola.blur.service.blur.ws.MMApiBlockService;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils.Provider;

import java.io.IOException;

/**
 * The content provider that returns Motorola account results.
 */
public class MotorolaAccountApi extends ContentProvider {
    private final static String TAG = "MotAcct";
    protected static final Uri CONTENT_URI = AccountHelper.CONTENT_URI;

    /**
     * These three fields are filled once in onCreate and are dereferenced without null checks on
     * every call() path.
     */
    private Context mContext = null;
    private AccountManager mAm = null;
    private GoogleAuthThread mGoogleAuthThread = null;

    /**
     * An unknown method name falls through and returns null; arg is only used as the data key for
     * getAccountData.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, method + " called");
        }
        Bundle result = null;
        if ("getAccountData".equals(method)) {
            result = getAccountData(arg);
        } else if ("validateAccountAuthState".equals(method)) {
            result = validateAccountAuthState();
        } else if ("refreshDummyAccount".equals(method)) {
            result = refreshDummyAccount();
        }
        return result;
    }

    /**
     * Returns null both when no account exists and when the stored value is empty, so callers
     * cannot tell these cases apart; otherwise the bundle holds one string under the same key that
     * was asked for.
     */
    private Bundle getAccountData(String key) {
        Bundle result = null;
        Account account = Utils.getAccount(mAm);
        if (account == null) {
            Log.w(TAG, "found no account");
        } else {
            String data;
            if ("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PASSWORD".equals(key)) {
                // the password key is served from the account password, not the user data
                data = mAm.getPassword(account);
            } else {
                data = mAm.getUserData(account, key);
            }
            if (TextUtils.isEmpty(data)) {
                Log.w(TAG, "found no account data associated with key " + key);
            } else {
                result = new Bundle();
                result.putString(key, data);
            }
        }
        return result;
    }

    /**
     * Always returns null, so callers learn nothing from the result; only the logs show the
     * outcome. It proceeds only for an expired dummy account with network and an unexpired cached
     * Google token, and the refreshed Moto token is only checked for emptiness here.
     */
    private synchronized Bundle refreshDummyAccount() {
        Account account = Utils.getAccount(mAm);
        if (account != null && Utils.isDummyAccount(mAm, account)) {
            if (isDummyAccountExpired(account)) {
                if (!Utils.isNetworkConnected(mContext)) {
                    Log.w(TAG, "no connection, will try next time");
                } else {
                    String email = Utils.getAccountEmail(mAm, account);
                    String googleAuthToken = Utils.getAccountGoogleAuthToken(mAm, account);
                    if (TextUtils.isEmpty(googleAuthToken) || isGoogleAuthTokenExpired(account)) {
                        Log.w(TAG, "no valid google auth token, will try next time");
                    } else {
                        String motoAuthToken = refreshMotoAuthToken(email, googleAuthToken);
                        if (!TextUtils.isEmpty(motoAuthToken)) {
                            Log.i(TAG, "account refreshed" + "");
                        } else {
                            Log.e(TAG, "account refresh failed");
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * An expiration that lies further ahead than the maximum blocking timeout also counts as
     * expired. With now = 1000 and a timeout of 500, an expiration of 1400 is still valid, while
     * 1600 or 1000 is expired.
     */
    private boolean isDummyAccountExpired(Account account) {
        long expirationTime = Utils.getDummyAccountExpirationTime(mAm, account);
        long now = System.currentTimeMillis();
        return expirationTime <= now
                || expirationTime > now + MMApiBlockService.getMaxBlockingTimeoutMillis();
    }

    /**
     * Without an account, or with a non-Google account, the watcher is disabled, the notification
     * cleared, and the result is true exactly when an account exists. A Google account that no
     * longer exists on the device starts account removal and reports false.
     */
    private synchronized Bundle validateAccountAuthState() {
        Bundle result = new Bundle();
        Account account = Utils.getAccount(mAm);
        if (account != null && Utils.getAccountProvider(mAm, account) == Provider.GOOGLE) {
            String email = Utils.getAccountEmail(mAm, account);
            Account googleAccount = Utils.getGoogleAccount(mAm, email);
            if (googleAccount == null) {
                Log.i(TAG, "google account was removed");

                AccountRemovalService.activate(mContext);

                result.putBoolean("authenticated", false);
            } else {
                // The Google state must come first because its token is the input for obtaining
                // the Moto token.
                AuthState googleAuthState = getGoogleAuthState(account, googleAccount);
                // When either step is waiting for network, it reports false without showing a
                // notification or broadcasting, since the check is retried once the connection
                // returns.
                if (googleAuthState.networkNeeded) {
                    result.putBoolean("authenticated", false);
                } else {
                    AuthState motoAuthState = getMotoAuthState(account, email,
                            googleAuthState.token);
                    if (motoAuthState.networkNeeded) {
                        result.putBoolean("authenticated", false);
                    } else {
                        // Authentication needs both tokens; the notification is shown only if a
                        // step asked for it, and an aborted Google request suppresses it.
                        if (googleAuthState.token != null && motoAuthState.token != null) {
                            cancelNotification();
                            result.putBoolean("authenticated", true);
                        } else {
                            if (googleAuthState.notifyUser || motoAuthState.notifyUser) {
                                showNotification();
                            }
                            result.putBoolean("authenticated", false);
                        }

                        // The broadcast carries the final flag and is sent only when a token was
                        // newly obtained or a cached one was dropped.
                        if (googleAuthState.notifyChanged || motoAuthState.notifyChanged) {
                            notifyAccountLoginChanged(result
                                    .getBoolean("authenticated"));
                        }
                    }
                }
            }
        } else {
            GoogleAccountWatcherService.setEnabled(mContext, false);
            cancelNotification();
            result.putBoolean("authenticated", account != null);
        }
        return result;
    }

    /**
     * A non-empty cached token whose expiration has not passed is returned at once with no network
     * use; an empty or expired token falls through to a network request.
     */
    private AuthState getGoogleAuthState(Account account, Account googleAccount) {
        AuthState auth = new AuthState();
        String cachedAuthToken = Utils.getAccountGoogleAuthToken(mAm, account);
        boolean hasCachedAuthToken = !TextUtils.isEmpty(cachedAuthToken);
        if (!hasCachedAuthToken) {
            Log.i(TAG, "request new google auth token");
        } else if (!isGoogleAuthTokenExpired(account)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "google auth token is valid" + "");
            }
            auth.token = cachedAuthToken;
            return auth;
        } else {
            Log.i(TAG, "refresh expired google auth token" + "");
        }

        if (Utils.isNetworkConnected(mContext)) {
            String refreshedAuthToken = null;
            boolean notifyUserOnFailure = true;

            int i = 0;
            // Up to three attempts: an IOException on attempts 0 and 1 retries at once, while the
            // third gives up, waits for network and sets networkNeeded. AbortedException stops the
            // loop with no token and clears notifyUserOnFailure.
            for (i = 0; i < 3; i++) {
                try {
                    // here is the place where the ultimate Google auth work
                    // happens.
                    refreshedAuthToken = mGoogleAuthThread.getToken(googleAccount, cachedAuthToken);

                    // at this point, the Google auth returns token, so we don't
                    // need to monitor network at all.
                    GoogleAccountWatcherService.stopWaitingForNetwork(mContext);

                    // break from the `for' loop because retries are not needed.
                    break;
                } catch (IOException e) {
                    // I/O problems are retried, then postponed until the
                    // network is back.
                    if (i < 2) {
                        Log.w(TAG, "I/O problem, retry now");
                        continue;
                    } else {
                        Log.w(TAG, "I/O problem, will retry when get connection back");
                        GoogleAccountWatcherService.startWaitingForNetwork(mContext);
                        auth.networkNeeded = true;
                        return auth;
                    }
                } catch (AbortedException e) {
                    // the request timed out or a previous one is still running.
                    Log.w(TAG, e.getMessage());
                    GoogleAccountWatcherService.stopWaitingForNetwork(mContext);

                    // the user is not notified about this failure.
                    notifyUserOnFailure = false;
                    break;
                }
            }

            // On success the token and a new expiration are stored, and notifyChanged is set only
            // when no token was cached before, so refreshing an existing token is not reported as
            // a login change. On failure a cached token is cleared with expiration 0 and counts as
            // a change.
            boolean hasRefreshedAuthToken = !TextUtils.isEmpty(refreshedAuthToken);
            if (hasRefreshedAuthToken) {
                Log.i(TAG, "google auth token refreshed" + "");
                Utils.setAccountGoogleAuthToken(mAm, account, refreshedAuthToken);
                long tokenExpirationTime = getNewExpirationTime();
                Utils.setAccountGoogleAuthTokenExpirationTime(mAm, account, tokenExpirationTime);
                auth.token = refreshedAuthToken;
                if (!hasCachedAuthToken) {
                    auth.notifyChanged = true;
                }
            } else {
                Log.e(TAG, "google auth token refresh failed");
                if (hasCachedAuthToken) {
                    Utils.setAccountGoogleAuthToken(mAm, account, null);
                    Utils.setAccountGoogleAuthTokenExpirationTime(mAm, account, 0);
                    auth.notifyChanged = true;
                }
                auth.notifyUser = notifyUserOnFailure;
            }
        } else {
            Log.w(TAG, "no connection, postpone");
            GoogleAccountWatcherService.startWaitingForNetwork(mContext);
            auth.networkNeeded = true;
        }
        return auth;
    }

    /**
     * The expiration uses the elapsedRealtime clock, the same clock isGoogleAuthTokenExpired
     * compares against. For example, an elapsed time of 10,000 plus an interval of 3,600,000 gives
     * 3,610,000.
     */
    private long getNewExpirationTime() {
        return SystemClock.elapsedRealtime()
                + Utils.getGoogleTokenValidityInterval(mContext);
    }

    private boolean isGoogleAuthTokenExpired(Account account) {
        return SystemClock.elapsedRealtime() > Utils.getAccountGoogleAuthTokenExpirationTime(mAm,
                account);
    }

    /**
     * If the email or Google token is empty, it returns an AuthState with no token and no flags,
     * and the caller then reports false. Unlike the Google step, every successful refresh sets
     * notifyChanged, and the account's token is marked as not expired.
     */
    private AuthState getMotoAuthState(Account account, String email, String googleAuthToken) {
        AuthState auth = new AuthState();
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(googleAuthToken)) {
            String cachedAuthToken = Utils.getAccountAuthToken(mAm, account);
            if (TextUtils.isEmpty(cachedAuthToken)) {
                Log.i(TAG, "request new moto auth token");
            } else if (!Utils.isAccountAuthTokenExpired(mAm, account)) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "moto auth token is valid" + "");
                }
                auth.token = cachedAuthToken;
                return auth;
            } else {
                Log.i(TAG, "refresh expired moto auth token" + "");
            }

            if (!Utils.isNetworkConnected(mContext)) {
                Log.w(TAG, "no connection, postpone");
                GoogleAccountWatcherService.startWaitingForNetwork(mContext);
                auth.networkNeeded = true;
            } else {
                String refreshedAuthToken = refreshMotoAuthToken(email, googleAuthToken);
                if (!TextUtils.isEmpty(refreshedAuthToken)) {
                    Log.i(TAG, "moto auth token refreshed" + "");
                    Utils.setAccountAuthTokenExpired(mAm, account, false);
                    auth.token = refreshedAuthToken;
                    auth.notifyChanged = true;
                } else {
                    Log.e(TAG, "moto auth token refresh failed");
                }
            }
        }
        return auth;
    }

    /**
     * Clients receive the ACCOUNT_LOGIN_CHANGED action with the boolean "authenticated" extra,
     * sent through BSUtils.
     */
    private void notifyAccountLoginChanged(boolean authenticated) {
        Log.i(TAG, "notify clients account authenticated: " + authenticated);
        Intent intent = new Intent("com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED");
        intent.putExtra("authenticated", authenticated);
        BSUtils.sendBroadcast(mContext, intent);
    }

    /**
     * Id 201 is shared with cancelNotification. Tapping the notification opens
     * ReLoginAccountActivity and dismisses it through auto-cancel.
     */
    private void showNotification() {
        Intent intent = new Intent(mContext, ReLoginAccountActivity.class);
        Notification notification = new Notification.Builder(mContext)
                .setContentTitle(
                        mContext.getResources().getString(
                                R.string.account_signin_error_notification_title))
                .setContentText(
                        mContext.getResources().getString(
                                R.string.account_signin_error_notification_text))
                .setContentIntent(
                        PendingIntent.getActivity(mContext, 0, intent,
                                PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.drawable.ic_settings_sso).setAutoCancel(true).build();
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(201, notification);
    }

    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(201);
    }

    /**
     * Blocks the calling thread for up to 60 seconds. It registers a receiver for the new-session
     * response, starts the login, and waits on lock. The result is null on timeout, interrupt or a
     * non-zero status code.
     */
    private String refreshMotoAuthToken(final String email, final String googleAuthToken) {
        final Object lock = new Object();
        // the receiver hands the received token back through toString()
        BroadcastReceiver receiver = new BroadcastReceiver() {
            private String mToken = null;

            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (lock) {
                    // Any delivered intent wakes the waiter, so a failed response ends the wait
                    // early with a null token.
                    if ("com.motorola.blur.service.blur.accountsetup.newsession.resp".equals(intent
                            .getAction())) {
                        NewUserSessionWS.Response resp = new NewUserSessionWS.Response(intent);
                        int statusCode = resp.getStatusCode();
                        if (statusCode == 0) {
                            mToken = (String) resp.getUserToken();
                        }
                    }
                    lock.notify();
                }
            }

            @Override
            public String toString() {
                return mToken;
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");
        BSUtils.registerReceiver(mContext, receiver, filter);

        // The lock is held while loginUser is issued, so onReceive cannot notify before wait
        // begins; wait releases the lock, which lets onReceive enter.
        synchronized (lock) {
            try {
                UserAccountSetupWSClientFactory.getClient(mContext).loginUser(email,
                        googleAuthToken, Provider.GOOGLE.toString(), null, null, false);
                lock.wait(60000);
            } catch (InterruptedException e) {
            }
        }

        // The receiver is unregistered after every wait, including timeouts and interrupts, so it
        // is not left registered.
        BSUtils.unregisterReceiver(mContext, receiver);
        return receiver.toString();
    }

    /**
     * Starts the one worker thread for this provider instance; its run loop never exits.
     */
    @Override
    public boolean onCreate() {
        mContext = getContext();
        mAm = AccountManager.get(mContext);
        mGoogleAuthThread = new GoogleAuthThread();
        mGoogleAuthThread.start();
        return true;
    }

    /**
     * The table operations below do nothing and return 0 or null; all results come through call().
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * A null token means the token is unavailable. notifyUser asks for the sign-in notification,
     * notifyChanged for the login broadcast, and networkNeeded makes the caller stop and report
     * false.
     */
    private class AuthState {
        String token = null;
        boolean notifyUser = false;
        boolean notifyChanged = false;
        boolean networkNeeded = false;
    }

    /**
     * Hand-off from getToken to the worker, guarded by mLock: getToken sets isReady and the worker
     * copies the fields and then clears them.
     */
    private class Request {
        private boolean isReady = false;
        private Account account = null;
        private String oldToken = null;

        public Request() {
        }
    }

    /**
     * Guarded by mLock. inProgress stays true while the worker fetches, isReady marks a posted
     * result, and startTime feeds the duration in the abort message.
     */
    private class Result {
        private boolean inProgress = false;
        private boolean isReady = false;
        private String newToken = null;
        private IOException exception = null;
        private long startTime = 0;
    }

    /**
     * Runs Google token fetches on one worker thread so that a caller can stop waiting after 60
     * seconds without cancelling the fetch; only one fetch runs at a time.
     */
    private class GoogleAuthThread extends Thread {
        private final Object mLock = new Object();
        private final Request mRequest = new Request();
        private final Result mResult = new Result();

        private GoogleAuthThread() {
            super("GoogleAuthThread");
        }

        @Override
        public void run() {
            // Each pass waits for a request, copies and clears it under mLock, then fetches
            // outside the lock so getToken callers are not blocked during the network call, and
            // finally posts the result and notifies.
            for (;;) {
                Account account = null;
                String oldToken = null;
                String newToken = null;
                IOException exception = null;
                synchronized (mLock) {
                    for (;;) {
                        try {
                            // inProgress drops back to false only when the worker returns here
                            // after posting a result, so a fetch that outlived its caller's
                            // timeout keeps new requests refused until it ends.
                            mResult.inProgress = false;
                            // It skips the wait when a request is already pending. Interrupts or
                            // wakeups with no request loop back to waiting.
                            if (!mRequest.isReady)
                                mLock.wait();
                        } catch (InterruptedException e) {
                        }
                        if (mRequest.isReady) {
                            // get the details of this account and its `oldToken' so that we can use
                            // these info to refresh the auth token.
                            account = mRequest.account;
                            oldToken = mRequest.oldToken;

                            // clean the request
                            mRequest.account = null;
                            mRequest.oldToken = null;
                            mRequest.isReady = false;

                            // mark the result as in progress and reset some
                            // fields in the result
                            mResult.inProgress = true;
                            mResult.isReady = false;
                            mResult.startTime = SystemClock.elapsedRealtime();
                            break;
                        }
                    }
                }
                try {
                    // this operation is protected against burst invocation
                    // by `mResult.inProgress'.
                    newToken = Utils.getGoogleAccountAuthTokenExt(mAm, account, oldToken);
                } catch (IOException e) {
                    exception = e;
                }
                // notify wakes a getToken still waiting; if that caller already timed out, the
                // result is left unread and the next getToken resets isReady.
                synchronized (mLock) {
                    mResult.newToken = newToken;
                    mResult.exception = exception;
                    mResult.isReady = true;
                    mLock.notify();
                }
            }
        }

        /**
         * A null account returns null without involving the worker, and getGoogleAuthState then
         * treats it as a failed refresh. A fetch still in progress causes an immediate
         * AbortedException. Otherwise it posts the request and waits up to 60 seconds, and the
         * wait releases mLock so the worker can take the request.
         */
        public String getToken(Account account, String oldToken) throws IOException,
                AbortedException {
            if (account == null) {
                return null;
            }
            synchronized (mLock) {
                if (mResult.inProgress) {
                    long duration = SystemClock.elapsedRealtime() - mResult.startTime;
                    throw new AbortedException("previous google auth request is still in progress"
                            + " for " + duration + " ms");
                }
                mRequest.account = account;
                mRequest.oldToken = oldToken;
                mRequest.isReady = true;
                mResult.isReady = false;
                mLock.notify();
                try {
                    mLock.wait(60000);
                } catch (InterruptedException e) {
                }
                // The outcome is judged by isReady because wait(timeout) does not report whether
                // it was notified or timed out. A worker IOException is rethrown so the caller's
                // retry logic sees it.
                if (!mResult.isReady) {
                    throw new AbortedException("didn't get google auth result within timeout");
                } else if (mResult.exception != null) {
                    throw mResult.exception;
                }
                return mResult.newToken;
            }
        }
    }

    /**
     * Kept separate from IOException so getGoogleAuthState breaks off without retrying and without
     * notifying the user.
     */
    public class AbortedException extends Exception {
        public AbortedException(String detailMessage) {
            super(detailMessage);
        }
    }
}

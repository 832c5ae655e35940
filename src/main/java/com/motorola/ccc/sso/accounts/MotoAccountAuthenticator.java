/*
 * Keeps a single Moto account authenticated and reacts when it is not, on a device where the
 * account can be modified locally. Broadcasts reach Receiver or SystemReceiver, which forward them
 * to AuthService; AuthService calls the manager's validation, which comes back into
 * validateAccountAuthenticated here. That method refreshes provider and Moto tokens, blocking up
 * to 60 seconds on a login request that UserAuthResponseReceiver answers through wait/notify.
 * Failures lead to account removal, a sign-in notification or a network wait. Two flags, for
 * waiting on network and for the last authenticated result, plus a cached active state, tie later
 * broadcasts to earlier results.
 */
package com.motorola.ccc.sso.accounts;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.client.LoginUser;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.ccc.sso.ui.ReLoginActivity;
import com.motorola.ccc.util.BaseIntentService;
import com.motorola.ccc.util.DataConnectivity;
import com.motorola.ccc.util.PackageUtils;

/**
 * An internal authenticator engine
 */
class MotoAccountAuthenticator {

    private static final String TAG = "MotAcct.Authenticator";
    /**
     * One ID is shared by showNotification and cancelNotification, so repeated failures update a
     * single notification and one cancel removes it.
     */
    private static final int NOTIFICATION_ID = 201;

    /**
     * An auth service as a process starter
     */
    public static class AuthService extends BaseIntentService {

        public AuthService() {
            super(AuthService.class.getSimpleName());
        }

        @Override
        protected String getTag() {
            return TAG;
        }

        /**
         * Work is done only when the account is modifiable here and all activatable components are
         * enabled; otherwise a modifiable device drops the intent, and a non-modifiable one
         * disables the components.
         */
        @Override
        protected void handleIntent(Intent intent) {
            MotoAccountManager am = MotoAccountManager.get(this);
            if (am.canModifyAccount()) {
                if (MotoAccountAuthenticator.get(this).isActive()) {
                    final String action = intent.getAction();
                    if (DEBUG()) {
                        Log.d(TAG, "got " + action);
                    }
                    MotoAccount account = am.getAccount();
                    if (account == null) {
                        Log.w(TAG, "found no account");
                    } else {
                        // At boot only a non-Motorola provider token is invalidated, so the first
                        // validation after boot must fetch that token again instead of using the
                        // cached one.
                        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                            try {
                                if (account.getProvider() != MotoAccount.Provider.Motorola) {
                                    /* invalidate provider's token at startup */
                                    if (DEBUG()) {
                                        Log.d(TAG, "invalidate provider token");
                                    }
                                    account.invalidateProviderAuthToken();
                                }
                            } catch (AccountNotFoundException e) {
                                Log.w(TAG, e.getMessage());
                            }
                        } else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action) ||
                                   "com.motorola.ccc.sso.action.ACCOUNT_VALIDATION_REQUESTED".equals(action) ||
                                   "com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
                            // Account change, explicit validation requests and connectivity
                            // broadcasts that passed Receiver's filter all lead to a full
                            // validation; its failures already show notifications or start a
                            // network wait.
                            try {
                                am.validateAccountAuthenticated();
                                Log.i(TAG, "account is authenticated");
                            } catch (AccountException e) {
                                /* details are already logged */
                            } catch (SecurityException se) {
                                Log.i(TAG, "Security exception possibly permissions are lost");
                            }
                        }
                    }
                }
            } else {
                /* the account can't be modified here, disable the component */
                Log.w(TAG, "shouldn't be activated");
                // Disabling also resets both flags and cancels the notification, so a device that
                // cannot modify the account stops receiving these broadcasts.
                MotoAccountAuthenticator.get(this).setActive(false);
            }
        }
    }

    /**
     * A receiver that makes internal authentication works
     */
    public static class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A connectivity broadcast matters only when the network came back and an earlier
            // validation failed with a network error; every other action is forwarded
            // unconditionally.
            if ("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
                if (!connected || !MotoAccountAuthenticator.get(context).isWaitingForNetwork()) {
                    /* there is nothing to do in those cases */
                    return;
                }
            }
            /* start an auth service */
            intent.setClass(context, AuthService.class);
            // The original intent is reused, so its action and extras reach
            // AuthService.handleIntent unchanged.
            context.startService(intent);
        }
    }

    /**
     * A receiver that forwards system broadcasts to the auth service
     */
    public static class SystemReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            /* start an auth service */
            intent.setClass(context, AuthService.class);
            // Unlike Receiver, no filtering happens here: every system broadcast this receiver
            // gets starts a validation pass in AuthService.
            context.startService(intent);
        }
    }

    /**
     * This receiver is passed to the user auth client
     * to receive corresponding auth response
     */
    private static class UserAuthResponseReceiver extends BroadcastReceiver {

        /**
         * These fields are guarded by this object's monitor, which the waiting thread also holds.
         * mRequest is non-null only between onRequestSent and the matching response.
         */
        private LoginUser.Request mRequest;
        private ErrorTranslator.ErrorCodes mError;
        private String mAuthToken;

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if ("com.motorola.ccc.sso.client.login.response".equals(intent.getAction())) {
                LoginUser.Response response = LoginUser.Response.fromIntent(intent);
                // Clearing mRequest after a match means a second copy of the same response no
                // longer matches and is logged as unexpected. It does not overwrite the stored
                // outcome.
                if (response != null && response.matches(mRequest)) {
                    mRequest = null;
                    mError = response.getError();
                    // A token is kept only when the error code is None; for any other code
                    // mAuthToken stays null and getAuthToken turns the code into an exception.
                    if (mError == ErrorTranslator.ErrorCodes.None) {
                        mAuthToken = response.getMotoAuthToken();
                    }
                    if (DEBUG()) {
                        Log.d(TAG, "got a moto auth response with error code: " + mError.toLogString());
                    }
                    /* wake up the calling thread */
                    notify();
                } else {
                    Log.w(TAG, "got an unexpected response, ignore it");
                }
            }
        }

        /**
         * Must be called by the calling thread before start
         * waiting for a response
         * @param request - a request object, never null
         * represents a valid request sent to user auth receiver
         * to which this receiver is passed
         */
        public synchronized void onRequestSent(LoginUser.Request request) {
            // Clearing the error and token makes a response from an earlier request unable to leak
            // into this one; if nothing arrives, mError stays null and is read as a timeout.
            mRequest = request;
            mError = null;
            mAuthToken = null;
        }

        /**
         * Must be called by the calling thread after waiting
         * for a response ends
         *
         * @return an auth token
         * @throws AccountAuthException
         */
        public synchronized String getAuthToken() throws AccountAuthException {
            // No token with no error code means the 60-second wait ended without a matching
            // response. For example, RadioDownError becomes NetworkError, which makes validation
            // wait for network. None with an empty token falls to UnknownError.
            if (TextUtils.isEmpty(mAuthToken)) {
                if (mError == null) {
                    /* timeout */
                    throw new AccountAuthException(AccountAuthException.AuthError.OperationTimeout);
                } else {
                    switch (mError) {
                      case RadioDownError:
                          throw new AccountAuthException(AccountAuthException.AuthError.NetworkError);
                      case ConnectTimeoutError:
                          throw new AccountAuthException(AccountAuthException.AuthError.OperationTimeout);
                      case NotInitializedError:
                      case NotAllowedError:
                          throw new AccountAuthException(AccountAuthException.AuthError.OperationAborted);
                      default:
                          throw new AccountAuthException(AccountAuthException.AuthError.UnknownError);
                    }
                }
            }
            return mAuthToken;
        }
    }

    /**
     * Checked on every call, so changing the log level for the tag takes effect without a restart.
     */
    private static final boolean DEBUG() { /* use the same tag as in the caller */
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * The instance is taken from the manager rather than constructed, so the service and the
     * receivers share its cached state and flags.
     */
    private static MotoAccountAuthenticator get(Context context) {
        MotoAccountManager am = MotoAccountManager.get(context);
        return am.getAccountAuthenticator();
    }

    /**
     * A state lock object
     */
    private final Object mStateLock = new Object();
    /**
     * An application context
     */
    private final Context mContext;
    /**
     * Components that can be activated/deactivated
     */
    private final ComponentName mActivatableComponents[];
    /**
     * A flag that indicates whether the authenticator is active
     */
    private Boolean mIsActive;
    /**
     * A flag that indicates whether the authenticator
     * is waiting for network to finish an authentication
     */
    private Utils.PermanentBoolean mIsWaitingForNetwork;
    /**
     * A flag that indicates whether the account
     * was successfully authenticated previously
     */
    private Utils.PermanentBoolean mIsAccountAuthenticated;

    /**
     * A protected constructor
     * @param context - a valid application context
     */
    protected MotoAccountAuthenticator(Context context) {
        mContext = context;
        // These three components must be enabled together for the authenticator to count as
        // active; setActive toggles them as a group.
        mActivatableComponents = new ComponentName[] {
            new ComponentName(mContext, AuthService.class),
            new ComponentName(mContext, Receiver.class),
            new ComponentName(mContext, SystemReceiver.class),
        };
        // The flags are keyed by these names. validateAccountAuthenticated checks isInitialized()
        // to tell an unset authenticated flag from a false one.
        Utils.PermanentBoolean isWaitingForNetwork = new Utils.PermanentBoolean(context, "auth:waitingForNetwork", false);
        mIsWaitingForNetwork = isWaitingForNetwork;
        Utils.PermanentBoolean isAccountAuthenticated = new Utils.PermanentBoolean(context, "account:authenticated", false);
        mIsAccountAuthenticated = isAccountAuthenticated;
    }

    protected void activate() {
        setActive(true);
    }

    protected void deactivate() {
        setActive(false);
    }

    /**
     * A real state change resets both flags so a new activation starts without stale waiting or
     * authenticated state. Deactivation also removes any sign-in notification.
     */
    private void setActive(boolean active) {
        synchronized (mStateLock) {
            if (isActive() != active) {
                resetState();
                if (!active) {
                    cancelNotification();
                }
                boolean success = true;
                for (ComponentName component : mActivatableComponents) {
                    // The &= keeps the loop going after a failed component, so every component is
                    // still attempted.
                    success &= PackageUtils.setComponentEnabled(mContext, component, active);
                }
                // On partial failure mIsActive keeps its previous value, which isActive() has
                // already set just above, so a later call tries the toggle again.
                if (success) {
                    mIsActive = active;
                    if (DEBUG()) {
                        Log.d(TAG, active ? "activated" : "deactivated");
                    }
                } else {
                    Log.e(TAG, (active ? "activation" : "deactivation") + " failed");
                }
            } else {
                if (DEBUG()) {
                    Log.d(TAG, "already " + (active ? "activated" : "deactivated"));
                }
            }
        }
    }

    private boolean isActive() {
        synchronized (mStateLock) {
            // Computed once from the package manager: active only if all three components are
            // enabled. For example, a disabled Receiver makes the whole authenticator inactive.
            if (mIsActive == null) {
                mIsActive = true;
                for (ComponentName component : mActivatableComponents) {
                    mIsActive &= PackageUtils.getComponentEnabled(mContext, component, false);
                }
            }
            return mIsActive;
        }
    }

    private void resetState() {
        mIsWaitingForNetwork.reset();
        mIsAccountAuthenticated.reset();
    }

    /**
     * Tapping opens ReLoginActivity. FLAG_CANCEL_CURRENT replaces any earlier pending intent, and
     * auto-cancel dismisses the notification on tap.
     */
    private void showNotification() {
        Intent intent = new Intent(mContext, ReLoginActivity.class);

        Notification notification = new Notification.Builder(mContext)
          .setContentTitle(mContext.getResources().getString(
             R.string.motoid_sign_in_error_notification_title))
          .setContentText(mContext.getResources().getString(
             R.string.motoid_sign_in_error_notification_text))
          .setStyle(new Notification.BigTextStyle().bigText(mContext.getResources().getString(
             R.string.motoid_sign_in_error_notification_text)))
          .setContentIntent(PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
          .setSmallIcon(R.drawable.motoid_ic_notification)
          .setAutoCancel(true)
          .build();

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Account authentication validation is a critical operation
     * for all parts involved, so it must be synchronized
     *
     * @throws AccountNotFoundException
     * @throws AccountAuthException
     */
    protected synchronized void validateAccountAuthenticated() throws AccountNotFoundException, AccountAuthException {
        // Steps run in order: seed the authenticated flag, check provider support, refresh the
        // provider token, renew the Moto token, then check verification. Any failing step throws.
        // The finally block always updates the flags, the notification and the CCE services.
        final MotoAccountManager am = MotoAccountManager.get(mContext);
        // AuthService checks canModifyAccount before calling the manager, so this exception guards
        // other callers.
        if (!am.canModifyAccount()) {
            throw new IllegalStateException("account auth validation is not allowed");
        }
        boolean isAuthenticated = false;
        MotoAccount account = am.getAccount();
        try {
            if (account == null) {
                throw new AccountNotFoundException();
            } else {
                /* initialize recent state */
                if (!mIsAccountAuthenticated.isInitialized()) {
                    // Seeding from the cached tokens means the first validation reports an auth
                    // change only when its result differs from what those cached tokens already
                    // said, not from a default false.
                    boolean isLegacyImplAuthenticated = isAccountAuthenticated(account);
                    mIsAccountAuthenticated.set(isLegacyImplAuthenticated);
                }
                /* get provider and its auth token */
                MotoAccount.Provider provider = account.getProvider();
                String providerAuthToken = null;
                // A missing or unsupported provider ends in ProviderNotSupported, which the catch
                // block turns into a removal request for the account.
                if (provider != null && am.isProviderSupported(provider)) {
                    // Moto token validity is read before the provider steps because an invalid
                    // Moto token forces the provider token to be invalidated and fetched again.
                    boolean isMotoTokenValid = account.isCachedMotoAuthTokenValid();
                    if (provider != MotoAccount.Provider.Motorola) {
                        // A provider account that has vanished is terminal: its token is
                        // invalidated and ProviderAccountNotFound leads to removal of the Moto
                        // account.
                        ProviderAuthenticator providerAuth = am.getProviderAuthenticator(provider);
                        /* check provider account existence */
                        if (!providerAuth.accountExists(account.login)) {
                            /* force sync token validation */
                            account.invalidateProviderAuthToken();
                            throw new AccountAuthException(AccountAuthException.AuthError.ProviderAccountNotFound);
                        }
                        /* invalidate provider token on moto token invalidation */
                        if (!isMotoTokenValid) {
                            /* force sync token validation */
                            account.invalidateProviderAuthToken();
                        }
                        /* get provider auth token */
                        providerAuthToken = account.getCachedProviderAuthToken();
                        /* get fresh provider auth token if expired */
                        if (!account.isCachedProviderAuthTokenValid()) {
                            if (DEBUG()) {
                                Log.d(TAG, "refresh expired " + provider + " auth token");
                            }
                            try {
                                // The stale cached token is passed along with the login. A
                                // provider-side account-not-found is mapped to the same removal
                                // path as the existence check above.
                                providerAuthToken = providerAuth.getAuthToken(account.login, providerAuthToken);
                            } catch (AccountNotFoundException e) {
                                throw new AccountAuthException(AccountAuthException.AuthError.ProviderAccountNotFound);
                            }
                            // An empty refreshed token is rejected before it is cached, so the
                            // cache never receives an empty value from this path.
                            Utils.Assert.assertNotEmpty(providerAuthToken, provider + " auth token is empty");
                            account.setCachedProviderAuthToken(providerAuthToken);
                        } else {
                            if (DEBUG()) {
                                Log.d(TAG, provider + " auth token is valid");
                            }
                        }
                    }
                    /* get moto auth token if required */
                    if (isMotoTokenValid) {
                        if (DEBUG()) {
                            Log.d(TAG, "moto auth token is valid");
                        }
                    } else {
                        if (DEBUG()) {
                            Log.d(TAG, "refresh expired moto auth token");
                        }
                        // A Motorola account has no provider token to renew with, so only the
                        // user's password can restore it, and the catch block shows the sign-in
                        // notification.
                        if (provider == MotoAccount.Provider.Motorola) {
                            /* ask user to enter its password */
                            throw new AccountAuthException(AccountAuthException.AuthError.UserInteractionNeeded);
                        } else if (!TextUtils.isEmpty(providerAuthToken)) {
                            /* renew an invalid moto auth token */
                            String motoAuthToken = getMotoAuthTokenLocked(account.login, providerAuthToken, provider);
                            Utils.Assert.assertNotEmpty(motoAuthToken, "moto auth token is empty");
                        } else {
                            // A non-Motorola provider with no usable token cannot renew the Moto
                            // token. RuntimeError has no case in the catch switch, so it is only
                            // logged and rethrown.
                            throw new AccountAuthException(AccountAuthException.AuthError.RuntimeError);
                        }
                    }
                    /* check if an account is verified */
                    if (!account.isVerified()) {
                        // Verification is checked after the tokens are refreshed, so an unverified
                        // account still gets fresh tokens but is reported unauthenticated and
                        // shown the notification.
                        throw new AccountAuthException(AccountAuthException.AuthError.AccountNotVerified);
                    }
                    /* mark authenticated */
                    isAuthenticated = true;
                } else {
                    throw new AccountAuthException(AccountAuthException.AuthError.ProviderNotSupported);
                }
            }
        } catch (AccountNotFoundException e) {
            Log.e(TAG, e.getMessage());
            /* erase reference to mark an account not found */
            account = null;
            // The account reference was cleared just above, so the finally block takes the
            // not-found branch, counts this as success and resets the authenticated flag.
            throw e;
        } catch (AccountAuthException e) {
            Log.e(TAG, e.getMessage());
            // Cases other than the ones listed are only logged before being rethrown.
            switch (e.getError()) {
                case ProviderNotSupported:
                case ProviderAccountNotFound:
                    Log.i(TAG, "initiate account removal");
                    am.requestAccountRemovalWithLogout();
                    break;
                case UserInteractionNeeded:
                    showNotification();
                    break;
                case AccountNotVerified:
                    showNotification();
                    break;
                // This sets the flag that Receiver checks, so the next connected connectivity
                // broadcast restarts validation.
                case NetworkError:
                    /* wait for network to be back */
                    startWaitingForNetwork();
                    break;
            }
            throw e;
        } finally {
            // A missing account also counts as success, since there is nothing to wait for or sign
            // in to. For example, a network error gives success false and keeps both the wait flag
            // and any notification.
            boolean success = (account == null) ||
                              isAuthenticated;
            if (success) {
                stopWaitingForNetwork();
                cancelNotification();
            }
            if (account != null) {
                /* start CCE services whenever the account exists */
                CCEUtils.startCCEServices(mContext);
                /* notify subscribers if auth changed */
                if (mIsAccountAuthenticated.get() != isAuthenticated) {
                    mIsAccountAuthenticated.set(isAuthenticated);
                    am.onAccountAuthChanged(account.login, isAuthenticated);
                }
            } else {
                /* in case the user account isn't found reset auth flag */
                mIsAccountAuthenticated.reset();
            }
        }
    }

    /**
     * The flag stays set until a later validation succeeds or the account is not found, because
     * the finally block clears it then.
     */
    private void startWaitingForNetwork() {
        mIsWaitingForNetwork.set(true);
    }

    private void stopWaitingForNetwork() {
        mIsWaitingForNetwork.reset();
    }

    private boolean isWaitingForNetwork() {
        return mIsWaitingForNetwork.get();
    }

    /**
     * Authenticated here means the cached provider token and the cached Moto token are both valid
     * and the account is verified. An account-not-found during these checks reads as false.
     */
    private boolean isAccountAuthenticated(MotoAccount account) {
        boolean isAuthenticated = false;
        try {
            isAuthenticated = account.isCachedProviderAuthTokenValid() &&
                              account.isCachedMotoAuthTokenValid() &&
                              account.isVerified();
        } catch (AccountNotFoundException e) {
            isAuthenticated = false;
        }
        return isAuthenticated;
    }

    /**
     * This code potentially blocks authentication engine for 60 seconds!
     *
     * @param login
     * @param providerAuthToken
     * @param provider
     * @return an auth token
     * @throws AccountAuthException
     */
    private String getMotoAuthTokenLocked(String login, String providerAuthToken,
                                          MotoAccount.Provider provider) throws AccountAuthException {
        // The calling thread blocks in wait() below, and validateAccountAuthenticated holds its
        // own monitor meanwhile, so other validations queue behind it.
        Utils.Assert.assertNotMainThread();
        // Offline, this fails at once with NetworkError instead of spending the full timeout.
        if (!DataConnectivity.isConnected(mContext)) {
            throw new AccountAuthException(AccountAuthException.AuthError.NetworkError);
        }
        UserAuthClient authClient = new UserAuthClient(mContext);
        UserAuthResponseReceiver responseReceiver = new UserAuthResponseReceiver();
        IntentFilter intentFilter = new IntentFilter("com.motorola.ccc.sso.client.login.response");
        // The receiver is registered before the request is sent, so a fast response is not missed.
        authClient.registerResponseReceiver(responseReceiver, intentFilter);
        // The request is sent and recorded while this monitor is held. A response arriving in
        // between blocks in the synchronized onReceive until wait() releases the monitor, so it
        // always finds mRequest set.
        synchronized (responseReceiver) {
            try {
                LoginUser.Request authRequest = authClient.loginUser(login, providerAuthToken, provider);
                if (authRequest != null) {
                    /* wait for the response */
                    responseReceiver.onRequestSent(authRequest);
                    // wait() releases the monitor and returns either on notify from a matching
                    // response or after 60000 ms. If loginUser returned null, there is no wait and
                    // the outcome reads as a timeout.
                    responseReceiver.wait(60000);
                }
            } catch (InterruptedException e) {
                /* it is safe to ignore */
            }
        }
        authClient.unregisterResponseReceiver(responseReceiver);
        // This converts the stored outcome into a token or an AccountAuthException; the emptiness
        // check after it adds RuntimeError as a further fallback.
        String authToken = responseReceiver.getAuthToken();
        if (TextUtils.isEmpty(authToken)) {
            throw new AccountAuthException(AccountAuthException.AuthError.RuntimeError);
        }
        return authToken;
    }
}

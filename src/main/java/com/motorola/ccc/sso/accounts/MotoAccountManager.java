/*
 * Holds one process-wide manager for the single Motorola account and picks, in the constructor,
 * how that account is reached. When canModifyAccount is true it uses SystemAccountHelper for the
 * proxy app or PrivateAccountHelper otherwise, and those helpers report changes back through
 * callbacks. When it is false it uses ExternalAccountHelper, and the auth and provider calls go
 * through MotoAccountExternalApi. Account-change events are broadcast only by a process that can
 * modify the account, and every registered listener then gets them on the main thread.
 * checkAccount and initComponents then enable or disable the authenticator and other components to
 * match the chosen mode.
 */
package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount.AccountData;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.accounts.MotoAccountHelper.AccountAccess;
import com.motorola.ccc.sso.accounts.Utils.Assert;
import com.motorola.ccc.sso.service.GAMSMotoIdService;
import com.motorola.ccc.sso.ui.CreateAccountActivity;
import com.motorola.ccc.sso.ui.MainSettingsActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * The central class regarding Motorola Account management: operations, validations, queries
 */
public final class MotoAccountManager {

  /**
   * {@link MotoAccount} listener
   */
  public interface AccountChangeListener {

    /**
     * The manager posts each callback to the main looper, so implementations run on the main
     * thread, and only if the listener is still registered when the post runs.
     */
    void onAccountCreated(String login);

    void onAccountRemoved(String login);

    void onAppAccountRemoved(String appAccKey);

    void onAccountAuthChanged(String login, boolean isAuthenticated);

  }

  private static final String LOG_TAG = "MotAcctManager";

  /**
   * Implicit action used by newCreateAccountIntent when this process cannot modify the account;
   * the explicit CreateAccountActivity is used otherwise.
   */
  private static final String ACTION_ADD_ACCOUNT = "com.motorola.ccc.sso.action.ADD_ACCOUNT";
  private static final String ACTION_SETTINGS = "com.motorola.ccc.sso.action.SETTINGS";
  private static final String ACTION_ACCOUNT_VALIDATION_REQUESTED =
      "com.motorola.ccc.sso.action.ACCOUNT_VALIDATION_REQUESTED";
  private static final String ACTION_ACCOUNT_ADDED = "com.motorola.ccc.sso.action.ACCOUNT_ADDED";
  private static final String ACTION_ACCOUNT_REMOVED = "com.motorola.ccc.sso.action.ACCOUNT_REMOVED";
  private static final String ACTION_ACCOUNT_LOGIN_CHANGED =
      "com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED";

  /**
   * Extras of the create-account intent; EXTRA_GOOGLE_ID is only added on the non-modifying path
   * for a Google provider.
   */
  private static final String EXTRA_PROVIDER = "provider";
  private static final String EXTRA_LOGIN = "login";
  private static final String EXTRA_GOOGLE_ID = "googleId";
  private static final String EXTRA_SUPPRESS_UI = "suppressUI";
  private static final String EXTRA_AUTHENTICATED = "authenticated";

  /**
   * Permission passed to broadcasts sent by the proxy app, and by non-modifying processes for
   * validation requests.
   */
  private static final String INTERACT_BLUR_SERVICE =
      "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

  /**
   * Singleton
   */
  private static MotoAccountManager sInstance;

  private final Context mContext;
  /**
   * Chosen once in the constructor; its whatAccountAccess value decides which receivers and
   * services initComponents enables.
   */
  private final MotoAccountHelper mAccountHelper;
  private final MotoAccountAuthenticator mAccountAuthenticator;
  /**
   * Bound to the main looper of the stored context; every listener notification is posted here.
   */
  private final Handler mMainHandler;

  /**
   * Lazy cache, null until getSupportedProviders succeeds once, and never cleared afterwards.
   */
  private Set<Provider> mSupportedProviders;
  /**
   * Guarded by synchronizing on the set itself in every method that reads or changes it.
   */
  private final Set<AccountChangeListener> mAccountChangeListeners = new HashSet<>();

  /**
   * Evaluated on each call so a log level change takes effect without recreating the manager.
   */
  private static boolean DEBUG() {
    return Log.isLoggable(LOG_TAG, Log.DEBUG);
  }

  private static boolean VERBOSE() {
    return Log.isLoggable(LOG_TAG, Log.VERBOSE);
  }

  /**
   * Get an instance of this class
   */
  public static synchronized MotoAccountManager get(Context context) {
    Utils.Assert.assertArgNotNull(context, "context is null");
    // The class lock makes the check-and-create atomic, so concurrent first callers share one
    // instance.
    if (sInstance == null) {
      final Context appContext = context.getApplicationContext();
      // Without an application context the returned manager is not cached, so each such call
      // builds a new instance and repeats the constructor's side effects.
      if (appContext == null) {
        Log.w(LOG_TAG, "app context is null (" + context.getApplicationInfo() + ")");
        // use passed context as last resort
        return new MotoAccountManager(context);
      }
      sInstance = new MotoAccountManager(appContext);
    }
    return sInstance;
  }

  /**
   * Decides whether this process owns the account locally or delegates to another app; most
   * operations branch on it.
   */
  public boolean canModifyAccount() {
    return CCEUtils.isNonMotoDevice(mContext) || CCEUtils.amIProxyApp(mContext);
  }

  protected boolean canUseExternalApi() {
    return mAccountHelper.whatAccountAccess() == AccountAccess.External;
  }

  private MotoAccountManager(final Context context) {
    mContext = context;
    mMainHandler = new Handler(mContext.getMainLooper());

    // Helper callbacks are only wired for the helpers that modify accounts; the external helper
    // gets none, so its changes reach this manager only through the protected on* methods.
    if (canModifyAccount()) {
      if (CCEUtils.amIProxyApp(mContext)) {
        mAccountHelper = new SystemAccountHelper(mContext);
      } else {
        mAccountHelper = new PrivateAccountHelper(mContext);
      }
      mAccountHelper.setAccountChangeCallbacks(new MotoAccountHelper.AccountChangeCallbacks() {
        @Override
        public void onAccountCreated(String login) {
          MotoAccountManager.this.onAccountCreated(login);
        }

        @Override
        public void onAccountRemoved(String login) {
          MotoAccountManager.this.onAccountRemoved(login);
        }
      });
    } else {
      mAccountHelper = new ExternalAccountHelper(mContext);
    }

    // Created before checkAccount and initComponents because initComponents immediately activates
    // or deactivates it.
    mAccountAuthenticator = new MotoAccountAuthenticator(mContext);

    checkAccount();
    initComponents();
  }

  private void checkAccount() {
    mAccountHelper.checkAccount();
  }

  private void initComponents() {
    if (canModifyAccount()) {
      // With an account present the authenticator is turned on and a validation broadcast is sent;
      // with none it stays off.
      if (accountExists()) {
        mAccountAuthenticator.activate();
        requestAccountAuthValidation();
      } else {
        mAccountAuthenticator.deactivate();
      }
    } else {
      mAccountAuthenticator.deactivate(); // just to be safe
    }

    // External access is the only case that enables MotoAccountChangeReceiver, letting this
    // process track changes made elsewhere.
    if (mAccountHelper.whatAccountAccess() == AccountAccess.External) {
      // activate account change receiver so
      //   to track account change for external usage
      MotoAccountChangeReceiver.setEnabled(mContext, true);
    }

    // GAMSMotoIdService stays enabled only for System access and is disabled for both other modes.
    if (mAccountHelper.whatAccountAccess() != AccountAccess.System) {
      GAMSMotoIdService.setEnabled(mContext, false);
    }

  }

  protected MotoAccountAuthenticator getAccountAuthenticator() {
    return mAccountAuthenticator;
  }

  /**
   * Example: provider Google with canModifyAccount false gives an ADD_ACCOUNT intent carrying
   * provider.toString(), login and googleId both set to selectedLogin, and suppressUI; with a null
   * provider only suppressUI is set.
   */
  public Intent newCreateAccountIntent(Provider provider, String selectedLogin, boolean suppressUi) {
    Intent intent;
    if (canModifyAccount()) {
      intent = new Intent(mContext, CreateAccountActivity.class);
    } else {
      intent = new Intent(ACTION_ADD_ACCOUNT);
    }

    if (provider != null) {
      intent.putExtra(EXTRA_PROVIDER, provider.toString());
      intent.putExtra(EXTRA_LOGIN, selectedLogin);
      if (provider == Provider.Google && !canModifyAccount()) {
        intent.putExtra(EXTRA_GOOGLE_ID, selectedLogin);
      }
    }
    intent.putExtra(EXTRA_SUPPRESS_UI, suppressUi);
    return intent;
  }

  public Intent newAccountSettingsIntent() {
    Intent intent;
    if (canModifyAccount()) {
      intent = new Intent(mContext, MainSettingsActivity.class);
    } else {
      intent = new Intent(ACTION_SETTINGS);
    }
    return intent;
  }

  public MotoAccount getAccount() {
    return mAccountHelper.getAccount(this);
  }

  /**
   * Delegates to the helper, so the answer depends on the access mode chosen in the constructor.
   */
  private boolean accountExists() {
    return mAccountHelper.accountExists();
  }

  /**
   * Checks run in order: off the main thread, permission, no existing account (only one is
   * supported), then non-null valid data; each failure throws instead of returning false.
   */
  protected boolean createAccount(AccountData accountData) {
    Assert.assertNotMainThread();
    if (!canModifyAccount()) {
      throw new IllegalStateException("account creation is not allowed");
    }
    if (accountExists()) {
      throw new IllegalStateException("account already exists, only single account supported");
    }
    if (accountData == null || accountData.isInvalid()) {
      throw new IllegalArgumentException("invalid account data");
    }
    return mAccountHelper.createAccount(accountData);
  }

  protected boolean removeAccount() {
    Assert.assertNotMainThread();
    if (!canModifyAccount()) {
      throw new IllegalStateException("account removal is not allowed");
    }
    return mAccountHelper.removeAccount();
  }

  /**
   * Returns at once; the removal service logs the user out and retries when connectivity returns,
   * so the account is not gone when this call returns.
   */
  protected void requestAccountRemovalWithLogout() {
    if (!canModifyAccount()) {
      throw new IllegalStateException("account removal is not allowed");
    }
    MotoAccountRemovalService.activate(mContext);
  }

  protected String getAccountData(String login, String fieldKey) throws AccountNotFoundException {
    Assert.assertArgNotEmpty(login, "login is null");
    Assert.assertArgNotEmpty(fieldKey, "key is null");
    return mAccountHelper.getAccountData(login, fieldKey);
  }

  protected void setAccountData(String login, String fieldKey, String value)
      throws AccountNotFoundException {
    Assert.assertArgNotEmpty(login, "login is null");
    Assert.assertArgNotEmpty(fieldKey, "key is null");

    // A process that cannot modify the account may still write keys MotoAccount marks as
    // unprotected.
    if (!canModifyAccount() && !MotoAccount.isUnprotectedKey(fieldKey)) {
      throw new IllegalStateException("account modification is not allowed");
    }
    // Read-only keys are rejected for every caller, including those that can modify the account.
    if (MotoAccount.isReadOnlyKey(fieldKey)) {
      throw new IllegalArgumentException("read only key: " + fieldKey);
    }

    mAccountHelper.setAccountData(login, fieldKey, value);
  }

  /**
   * Delivery depends on the mode: the proxy app sends a private broadcast with the permission,
   * other modifying processes a private broadcast without it, and non-modifying ones a normal
   * broadcast guarded by the permission.
   */
  public void requestAccountAuthValidation() {
    Intent intent = new Intent(ACTION_ACCOUNT_VALIDATION_REQUESTED);
    if (canModifyAccount()) {
      if (CCEUtils.amIProxyApp(mContext)) {
        BSUtils.sendPrivateBroadcast(mContext, intent, INTERACT_BLUR_SERVICE);
      } else {
        BSUtils.sendPrivateBroadcast(mContext, intent);
      }
    } else {
      BSUtils.sendBroadcast(mContext, intent, INTERACT_BLUR_SERVICE);
    }
  }

  /**
   * Must run off the main thread; a modifying process validates locally, while any other one needs
   * External access or gets an IllegalStateException.
   */
  public void validateAccountAuthenticated()
      throws AccountNotFoundException, AccountAuthException {
    Assert.assertNotMainThread();
    if (canModifyAccount()) {
      mAccountAuthenticator.validateAccountAuthenticated();
    } else {
      if (!canUseExternalApi()) {
        throw new IllegalStateException("wrong call redirection");
      }
      MotoAccountExternalApi.validateAccountAuthenticated(mContext);
    }
  }

  public Set<Provider> getSupportedProviders() {
    // The result is computed once and then reused.
    if (mSupportedProviders == null) {
      if (canModifyAccount()) {
        mSupportedProviders = new HashSet<>();
        final String providerTokens = mContext.getString(R.string.motoid_supported_providers);
        Log.i(LOG_TAG, "allowed providers: " + providerTokens);
        final Set<Provider> allowedProviders = Utils.Convert.providersToSet(providerTokens);
        for (final Provider provider : allowedProviders) {
          ProviderAuthenticator authenticator = getProviderAuthenticator(provider);
          // && binds tighter than ||, so a listed Motorola provider is always kept, and any other
          // provider only when getProviderAuthenticator returns one that reports isSupported; e.g.
          // tokens naming Google and Motorola give both only if GoogleAuthenticator is supported.
          if (authenticator != null && authenticator.isSupported()
              || provider == Provider.Motorola) {
            mSupportedProviders.add(provider);
          }
        }
      } else {
        // Throwing here leaves the cache null, so a later call tries again.
        if (!canUseExternalApi()) {
          throw new IllegalStateException("wrong call redirection");
        }
        mSupportedProviders = MotoAccountExternalApi.getSupportedProviders(mContext);
      }
      Log.i(LOG_TAG, "supported providers: " + Utils.Convert.providersToString(mSupportedProviders));
    }
    return mSupportedProviders;
  }

  public boolean isProviderSupported(Provider provider) {
    Assert.assertArgNotNull(provider, "provider is null");
    return getSupportedProviders().contains(provider);
  }

  /**
   * Only Google has an authenticator; Motorola quietly returns null and any other provider returns
   * null after a warning.
   */
  public ProviderAuthenticator getProviderAuthenticator(Provider provider) {
    Assert.assertArgNotNull(provider, "provider is null");
    ProviderAuthenticator authenticator = null;
    if (provider == Provider.Google) {
      authenticator = GoogleAuthenticator.get(mContext);
    } else if (provider != Provider.Motorola) {
      Log.w(LOG_TAG, provider + " provider is not supported");
    }
    return authenticator;
  }

  /**
   * Used at delivery time so a listener removed after a post was queued is skipped.
   */
  private boolean hasAccountChangeListener(AccountChangeListener listener) {
    synchronized (mAccountChangeListeners) {
      return mAccountChangeListeners.contains(listener);
    }
  }

  /**
   * Adding the same listener twice throws rather than being ignored.
   */
  public void addAccountChangeListener(AccountChangeListener listener) {
    Assert.assertArgNotNull(listener, "listener is null");
    synchronized (mAccountChangeListeners) {
      if (mAccountChangeListeners.contains(listener)) {
        throw new IllegalStateException("listener is already added");
      } else {
        mAccountChangeListeners.add(listener);
        if (VERBOSE()) {
          String listenerTag = listener.getClass().getSimpleName();
          // getSimpleName is empty for anonymous classes, so the full class name is logged
          // instead.
          if (TextUtils.isEmpty(listenerTag)) {
            listenerTag = listener.getClass().getName();
          }
          Log.v(LOG_TAG,
              "+ account change listener " + listenerTag + " (" + mAccountChangeListeners.size()
                  + ")");
        }
      }
    }
  }

  /**
   * Removing an unknown listener only logs a warning.
   */
  public void removeAccountChangeListener(AccountChangeListener listener) {
    Assert.assertArgNotNull(listener, "listener is null");
    synchronized (mAccountChangeListeners) {
      if (!mAccountChangeListeners.contains(listener)) {
        Log.w(LOG_TAG, "listener was not previously added");
      } else {
        mAccountChangeListeners.remove(listener);
        if (VERBOSE()) {
          String listenerTag = listener.getClass().getSimpleName();
          if (TextUtils.isEmpty(listenerTag)) {
            listenerTag = listener.getClass().getName();
          }
          Log.v(LOG_TAG,
              "- account change listener " + listenerTag + " (" + mAccountChangeListeners.size()
                  + ")");
        }
      }
    }
  }

  protected void onAccountCreated(String login) {
    onAccountChanged(true, login);
  }

  protected void onAccountRemoved(String login) {
    onAccountChanged(false, login);
  }

  private void onAccountChanged(final boolean addedOrElseRemoved, final String login) {
    // send broadcast to external components only if managing the account
    if (canModifyAccount()) {
      // The login must be non-empty only when this process broadcasts; listener delivery below
      // accepts whatever login arrives.
      Assert.assertNotEmpty(login, "login is null");
      if (addedOrElseRemoved) {
        mAccountAuthenticator.activate();
      } else {
        mAccountAuthenticator.deactivate();
      }
      String action = addedOrElseRemoved ? ACTION_ACCOUNT_ADDED : ACTION_ACCOUNT_REMOVED;
      Intent intent = new Intent(action);
      intent.putExtra(EXTRA_LOGIN, login);
      // The proxy app sends a permission-guarded broadcast, other modifying processes a private
      // one.
      if (CCEUtils.amIProxyApp(mContext)) {
        BSUtils.sendBroadcast(mContext, intent, INTERACT_BLUR_SERVICE);
      } else {
        BSUtils.sendPrivateBroadcast(mContext, intent);
      }
      if (DEBUG()) {
        Log.d(LOG_TAG, action + " sent");
      }
    }
    if (!addedOrElseRemoved) {
      AppMotoAccount.exists();
    }
    // Iterates under the lock but only posts tasks, so listeners run later on the main thread,
    // outside the lock.
    synchronized (mAccountChangeListeners) {
      for (final AccountChangeListener listener : mAccountChangeListeners) {
        Runnable task = new Runnable() {
          @Override
          public void run() {
            if (hasAccountChangeListener(listener)) {
              if (addedOrElseRemoved) {
                listener.onAccountCreated(login);
              } else {
                listener.onAccountRemoved(login);
              }
            }
          }
        };
        mMainHandler.post(task);
      }
    }
  }

  /**
   * No broadcast is sent for app-account removal; only registered listeners are told.
   */
  protected void onAppAccountRemoved(final String key) {
    Assert.assertNotEmpty(key, "login is null");
    synchronized (mAccountChangeListeners) {
      for (final AccountChangeListener listener : mAccountChangeListeners) {
        Runnable task = new Runnable() {
          @Override
          public void run() {
            if (hasAccountChangeListener(listener)) {
              listener.onAppAccountRemoved(key);
            }
          }
        };
        mMainHandler.post(task);
      }
    }
  }

  /**
   * Same pattern as onAccountChanged: a modifying process broadcasts the login and auth flag, then
   * every listener is notified through the main handler.
   */
  protected void onAccountAuthChanged(final String login, final boolean isAuthenticated) {
    // send broadcast to external components only if managing the account
    if (canModifyAccount()) {
      Assert.assertNotEmpty(login, "login is null");
      Intent intent = new Intent(ACTION_ACCOUNT_LOGIN_CHANGED);
      intent.putExtra(EXTRA_LOGIN, login);
      intent.putExtra(EXTRA_AUTHENTICATED, isAuthenticated);
      if (CCEUtils.amIProxyApp(mContext)) {
        BSUtils.sendBroadcast(mContext, intent, INTERACT_BLUR_SERVICE);
      } else {
        BSUtils.sendPrivateBroadcast(mContext, intent);
      }
      if (DEBUG()) {
        Log.d(LOG_TAG, ACTION_ACCOUNT_LOGIN_CHANGED + " sent");
      }
    }
    synchronized (mAccountChangeListeners) {
      for (final AccountChangeListener listener : mAccountChangeListeners) {
        Runnable task = new Runnable() {
          @Override
          public void run() {
            if (hasAccountChangeListener(listener)) {
              listener.onAccountAuthChanged(login, isAuthenticated);
            }
          }
        };
        mMainHandler.post(task);
      }
    }
  }

}

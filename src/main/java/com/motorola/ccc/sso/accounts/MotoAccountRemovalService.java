/*
 * Retries removing the account by logging out, until it succeeds or the retry limit is reached.
 * activate stores the login in prefs, enables both Receiver and this service, and sends
 * REMOVE_ACCOUNT. Receiver forwards each broadcast to handleIntent, which waits for connectivity,
 * counts attempts, and calls removeAccount; that method sends a logout request and blocks until a
 * matching response arrives or the timeout passes. On success, on too many attempts, or when no
 * matching account or permission exists, deactivate clears the prefs and disables both components.
 * The active flag lives in the components' enabled state and is cached in sIsActive under
 * sStateLock.
 */
package com.motorola.ccc.sso.accounts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.Utils.Prefs;
import com.motorola.ccc.sso.client.LogoutUser;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.ccc.util.BaseIntentService;
import com.motorola.ccc.util.DataConnectivity;

/**
 * Retries to remove account when connectivity is restored.
 * The account is effectively removed at logout {@link UserAuthClient#logoutUser()}.
 */
public class MotoAccountRemovalService extends BaseIntentService {

  private static final String LOG_TAG = "MotAcct.RemovalService";

  /**
   * Pref keys for the login to remove and the attempts made so far; resetState clears both.
   */
  private static final String REMOVE_LOGIN = "remove:login";
  private static final String REMOVE_TRY_COUNT = "remove:tryCount";
  /**
   * The stored count plus one is compared to this, so attempts 1 through 5 call removeAccount and
   * the next handled intent ends the job.
   */
  private static final int MAX_TRY_COUNT = 5;
  /**
   * Milliseconds removeAccount waits for a logout response (60 seconds).
   */
  private static final long MAX_TIMEOUT = 60000L;

  private static final String ACTION_REMOVE_ACCOUNT = "com.motorola.ccc.sso.action.REMOVE_ACCOUNT";
  private static final String ACTION_POLLING_MANAGER_CONNECTIVITY =
      "com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY";
  private static final String POLLING_MANAGER_CONNECTIVITY =
      "com.motorola.blur.service.blur.pm.connectivity";
  private static final String LOGOUT_RESPONSE = "com.motorola.ccc.sso.client.logout.response";
  private static final String INTERACT_BLUR_SERVICE =
      "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

  /**
   * Used by
   *   Changers          - {activate(), deactivate(), setActive()}
   *   Readers/Changers  - {isActive()}
   */
  private static final Object sStateLock = new Object();
  /**
   * Null means the enabled state has not yet been read from the components; after that it caches
   * it.
   */
  private static Boolean sIsActive = null;

  private static boolean DEBUG() {
    return Log.isLoggable(LOG_TAG, Log.DEBUG);
  }

  protected static void activate(Context context) {
    synchronized (sStateLock) {
      try {
        // A second activation while one is pending changes nothing, including the stored login and
        // the attempt count.
        if (isActive(context)) {
          if (DEBUG()) {
            Log.d(LOG_TAG, "already activated");
          }
        } else {
          MotoAccount account = MotoAccountManager.get(context).getAccount();
          if (account == null) {
            Log.w(LOG_TAG, "found no account to remove");
          } else {
            // Clearing first restarts the count at attempt 1, and the login is written before the
            // components are enabled so handleIntent can find it.
            resetState(context);
            Prefs.setValue(context, REMOVE_LOGIN, account.login);
            setActive(context, true);
            // start service so retry removal ASAP
            Intent intent = new Intent(ACTION_REMOVE_ACCOUNT);
            if (CCEUtils.amIProxyApp(context)) {
              BSUtils.sendPrivateBroadcast(context, intent, INTERACT_BLUR_SERVICE);
            } else {
              BSUtils.sendPrivateBroadcast(context, intent);
            }
          }
        }
      } catch (IllegalStateException exc) {
        Log.e(LOG_TAG, exc.toString());
        // Runs when setActive throws; sIsActive is left unchanged because setActive only assigns
        // it on success.
        resetState(context); // just to be safe
      }
    }
  }

  private static void deactivate(Context context) {
    synchronized (sStateLock) {
      try {
        resetState(context);
        setActive(context, false);
      } catch (IllegalStateException exc) {
        Log.e(LOG_TAG, exc.toString());
      }
    }
  }

  /**
   * Active only when both components are enabled; the service is only queried when the receiver is
   * enabled.
   */
  private static boolean isActive(Context context) {
    synchronized (sStateLock) {
      if (sIsActive == null) {
        // read persisted values from pm
        final ComponentName receiver = new ComponentName(context, Receiver.class);
        sIsActive = isEnabled(context, receiver, false);
        if (sIsActive) {
          final ComponentName service = new ComponentName(context,
              MotoAccountRemovalService.class);
          sIsActive = isEnabled(context, service, false);
        }
      }
      return sIsActive;
    }
  }

  /**
   * Service activation/deactivation is split in two steps:
   * - first the {@link Receiver} activation
   * - then the service activation
   */
  private static void setActive(Context context, boolean activate) throws IllegalStateException {
    synchronized (sStateLock) {
      // No-op when the cached state already matches.
      if (isActive(context) != activate) {
        final ComponentName receiver = new ComponentName(context, Receiver.class);
        final ComponentName service = new ComponentName(context,
            MotoAccountRemovalService.class);
        boolean isOk = setEnabled(context, receiver, activate);
        // Short-circuits, so the service is not touched if the receiver change failed.
        isOk = isOk && setEnabled(context, service, activate);
        if (isOk) {
          sIsActive = activate;
          if (DEBUG()) {
            Log.d(LOG_TAG, activate ? "activated" : "deactivated");
          }
        } else {
          throw new IllegalStateException((activate ? "activation" : "deactivation") + " failed");
        }
      }
    }
  }

  private static void resetState(Context context) {
    Prefs.removeValue(context, REMOVE_LOGIN);
    Prefs.removeValue(context, REMOVE_TRY_COUNT);
  }

  public MotoAccountRemovalService() {
    super(MotoAccountRemovalService.class.getSimpleName());
  }

  @Override
  protected String getTag() {
    return LOG_TAG;
  }

  @Override
  protected void handleIntent(Intent intent) {
    MotoAccountManager am = MotoAccountManager.get(this);
    // A process that cannot modify the account shuts the mechanism down instead of leaving it
    // enabled.
    if (!am.canModifyAccount()) {
      Log.w(LOG_TAG, "account removal is not allowed");
      onComplete();
    } else if (isActive(this)) {
      String action = intent.getAction();
      if (DEBUG()) {
        Log.d(LOG_TAG, "got " + action);
      }

      // A connectivity broadcast reporting no connection returns without using an attempt.
      if (ACTION_POLLING_MANAGER_CONNECTIVITY.equals(action)) {
        boolean hasConnection =
            intent.getBooleanExtra(POLLING_MANAGER_CONNECTIVITY, false);
        if (!hasConnection) {
          if (DEBUG()) {
            Log.d(LOG_TAG, "no connection, postpone");
          }
          return;
        }
      }

      MotoAccount account = MotoAccountManager.get(this).getAccount();
      // Ends the job when the account is gone or its login differs, ignoring case, from the one
      // stored at activation.
      if (account == null || !isAccountRemovalRequested(account)) {
        onComplete();
      } else if (!DataConnectivity.isConnected(this)) {
        if (DEBUG()) {
          Log.d(LOG_TAG, "no connection, postpone");
        }
      } else {
        // limit number of attempts
        final int tryCount = Prefs.getValue(this, REMOVE_TRY_COUNT, 0) + 1;
        if (tryCount > MAX_TRY_COUNT) {
          Log.e(LOG_TAG, "max number of retries exceeded");
          onComplete();
        } else {
          // assume remove succeeds only if the proper broadcast is received
          Prefs.setValue(this, REMOVE_TRY_COUNT, tryCount);
          // On failure the service stays active and the next forwarded broadcast tries again.
          if (removeAccount()) {
            onComplete();
          }
        }
      }
    }
  }

  private boolean isAccountRemovalRequested(MotoAccount account) {
    // With no stored login the default null never matches, so the request counts as absent.
    return account.login.equalsIgnoreCase(Prefs.getValue(this, REMOVE_LOGIN, null));
  }

  /**
   * @return true if a successful logout response has been received
   */
  private boolean removeAccount() {
    if (DEBUG()) {
      Log.d(LOG_TAG, "request remove account");
    }
    UserAuthClient client = new UserAuthClient(this);
    ResponseReceiver responseReceiver = new ResponseReceiver();
    IntentFilter filter = new IntentFilter(LOGOUT_RESPONSE);
    // The receiver is registered before the request is sent so that the response cannot be missed.
    client.registerResponseReceiver(responseReceiver, filter);
    // The monitor is held across sending and wait(); the synchronized onReceive cannot run its
    // notify until wait releases it, so an early response still wakes this thread.
    synchronized (responseReceiver) {
      try {
        LogoutUser.Request request = client.logoutUser();
        if (request != null) {
          responseReceiver.onRequestSent(request);
          // If no request is created the wait is skipped and mError stays null, so the method
          // returns false.
          responseReceiver.wait(MAX_TIMEOUT);
        }
      } catch (InterruptedException exc) {
        // ignore
      }
    }
    client.unregisterResponseReceiver(responseReceiver);
    // True only when a matching response came back with ErrorCodes.None; a timeout or an interrupt
    // gives false unless that response already arrived.
    return responseReceiver.isSuccessReceived();
  }

  private void onComplete() {
    deactivate(this);
  }

  /**
   * Gets server logout response synchronously.
   */
  private static class ResponseReceiver extends BroadcastReceiver {

    private LogoutUser.Request mRequest;
    private ErrorCodes mError;

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
      if (LOGOUT_RESPONSE.equals(intent.getAction())) {
        LogoutUser.Response response = LogoutUser.Response.fromIntent(intent);
        // Responses that are missing or do not match the pending request are dropped and leave the
        // waiter asleep.
        if (response == null || !response.matches(mRequest)) {
          Log.w(LOG_TAG, "got an unexpected response, ignore it");
        } else {
          // The stored request is cleared once its response is accepted.
          mRequest = null;
          mError = response.getError();
          if (DEBUG()) {
            Log.d(LOG_TAG, "got response with error code: " + mError.toLogString());
          }
          // Wakes removeAccount, which is waiting on this receiver.
          notify();
        }
      }
    }

    /**
     * Resets mError so a result from an earlier request cannot be reported again.
     */
    public synchronized void onRequestSent(LogoutUser.Request request) {
      mRequest = request;
      mError = null;
    }

    public synchronized boolean isSuccessReceived() {
      return mError == ErrorCodes.None;
    }
  }

  /**
   * Redirects received broadcasts to this service
   */
  public static class Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Turns the broadcast into an explicit service intent with the same action and extras, so
      // handleIntent sees the original action.
      intent.setClass(context, MotoAccountRemovalService.class);
      context.startService(intent);
    }
  }

}

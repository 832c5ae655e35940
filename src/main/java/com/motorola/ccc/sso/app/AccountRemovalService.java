/*
 * Logs the account out on the server in the background, retrying across later broadcasts. activate
 * enables this service and its receiver and broadcasts REMOVE_ACCOUNT, which resets progress and
 * marks removal as activated. Progress lives in prefs under removal:activated, removal:tryCount
 * and removal:requestSent, so it survives between intents. Except for a disconnected connectivity
 * event or a successful logout, each intent ends by completing or attempting a request. Completion
 * clears that state and disables both components.
 */
package com.motorola.ccc.sso.app;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.blur.service.blur.accountsetup.client.IUserAccountSetupWSClient;
import com.motorola.blur.service.blur.accountsetup.client.UserAccountSetupWSClientFactory;

public class AccountRemovalService extends MotorolaAccountService {

    private static final String LOG_TAG = "MotAcct.AccountRemoval";

    protected static void activate(Context context) {
        // Both components are enabled before broadcasting so the receiver is able to take the
        // REMOVE_ACCOUNT broadcast.
        setEnabled(context, true);

        Intent intent = new Intent("com.motorola.ccc.sso.action.REMOVE_ACCOUNT");
        BSUtils.sendBroadcast(context, intent);
    }

    private static void setEnabled(Context context, boolean enable) {
        setEnabled(context, AccountRemovalReceiver.class, enable);
        setEnabled(context, AccountRemovalService.class, enable);
    }

    public AccountRemovalService() {
        super(AccountRemovalService.class.getSimpleName());
    }

    @Override
    protected String getTag() {
        return LOG_TAG;
    }

    @Override
    protected void handleIntent(Intent intent) {

        String action = intent.getAction();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "got " + action);

        if ("com.motorola.ccc.sso.action.REMOVE_ACCOUNT".equals(action)) {
            // A new activation discards the count and pending flag of any earlier run, so retries
            // start again from zero.
            resetState();
            MotorolaAccountUtility.Prefs.setValue(this, "removal:activated", true);
        } else if ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) {
            // Clears the pending flag so the step below may send a fresh request instead of
            // waiting for an answer to one sent earlier.
            MotorolaAccountUtility.Prefs.setValue(this, "removal:requestSent", false);
        } else if ("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
            boolean connected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
            // A disconnected event returns without any attempt, while a connected one falls
            // through to try removal.
            if (!connected) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "no connection, postpone");
                return;
            }
        } else if ("com.motorola.blur.service.blur.accountsetup.logout.resp".equals(action)) {
            // Any logout response clears the pending flag; a non-zero code is logged and falls
            // through so another counted attempt can be made.
            MotorolaAccountUtility.Prefs.setValue(this, "removal:requestSent", false);
            UserLogoutWS.Response response = new UserLogoutWS.Response(intent);
            int code = response.getStatusCode();
            if (code == 0) {
                onComplete();
                return;
            }

            Log.e(LOG_TAG, "error code: " + code);
        }

        AccountManager accountManager = AccountManager.get(this);
        // When the account is already gone or removal was never activated, the service finishes
        // and disables itself instead of sending a request.
        if (!MotorolaAccountUtility.Utils.accountExists(accountManager)
                || !MotorolaAccountUtility.Prefs.getValue(this, "removal:activated", false)) {
            onComplete();
        } else {
            removeAccount();
        }
    }

    private void removeAccount() {

        if (!MotorolaAccountUtility.Utils.isNetworkConnected(this)) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "no connection, postpone");
        }
        else if (MotorolaAccountUtility.Prefs.getValue(this, "removal:requestSent", false)) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "still waiting for response");
        } else {
            // The count is stored only after a send, so the sixth call reaching here gets 6,
            // exceeds 5 and completes, allowing at most five requests per activation.
            int count = MotorolaAccountUtility.Prefs.getValue(this, "removal:tryCount", 0);
            count++;

            if (count > 5) {
                Log.e(LOG_TAG, "max number of retries exceeded");
                onComplete();
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "request remove account");

                IUserAccountSetupWSClient client = UserAccountSetupWSClientFactory.getClient(this);
                client.logoutUser();

                MotorolaAccountUtility.Prefs.setValue(this, "removal:tryCount", count);
                // Marks a request as outstanding so later intents wait for its response rather
                // than sending another.
                MotorolaAccountUtility.Prefs.setValue(this, "removal:requestSent", true);
            }
        }
    }

    private void resetState() {
        MotorolaAccountUtility.Prefs.removeValue(this, "removal:activated");
        MotorolaAccountUtility.Prefs.removeValue(this, "removal:tryCount");
        MotorolaAccountUtility.Prefs.removeValue(this, "removal:requestSent");
    }

    private void onComplete() {
        resetState();
        // Disabled components no longer receive broadcasts until activate enables them again.
        setEnabled(this, false);
    }
}

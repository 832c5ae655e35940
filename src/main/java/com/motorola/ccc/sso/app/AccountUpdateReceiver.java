/*
 * Reacts to account lifecycle broadcasts and to the services-started broadcast. When an account
 * was added or updated, or services started, it looks up the account and enables
 * GoogleAccountWatcherService if that account's provider is GOOGLE. On account removal it clears
 * all values held through MotorolaAccountUtility.Prefs.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.ccc.cce.CCEUtils;

public class AccountUpdateReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "MotAcct.AccountUpdate";

    @Override
    public void onReceive(Context context, Intent intent) {
        // All handling is skipped when CCEUtils.isCCEIndigo is true.
        if (!CCEUtils.isCCEIndigo(context)) {
            String action = intent.getAction();
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "got " + action);

            if ("com.motorola.ccc.sso.action.ACCOUNT_ADDED".equals(action)
                    || "com.motorola.ccc.sso.action.ACCOUNT_UPDATED".equals(action)
                    || "com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) {

                AccountManager accountManager = AccountManager.get(context);
                Account account = MotorolaAccountUtility.Utils.getAccount(accountManager);

                // An absent or non-Google account leaves GoogleAccountWatcherService as it was,
                // since nothing here disables it.
                boolean exists = account != null;
                if (exists && MotorolaAccountUtility.Utils.getAccountProvider(accountManager, account)
                        == MotorolaAccountUtility.Utils.Provider.GOOGLE) {
                    GoogleAccountWatcherService.setEnabled(context, true);
                }
            } else if ("com.motorola.ccc.sso.action.ACCOUNT_REMOVED".equals(action)) {
                MotorolaAccountUtility.Prefs.clearAll(context);
            }
        }
    }
}

/*
 * Background handler that keeps the account's Google authentication state current. On boot it sets
 * the account's Google token expiration time to 0, so the token counts as expired. On account-list
 * changes, validation requests, connectivity broadcasts and services-started broadcasts, it calls
 * AccountHelper.validateAccountAuthState and logs the outcome. A preference flag, read by
 * GoogleAccountWatcherReceiver, records whether connectivity broadcasts should reach it.
 * setEnabled switches the two receivers and this service on or off together.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.accounts.AccountHelper;

public class GoogleAccountWatcherService extends MotorolaAccountService {
	
	protected static void setEnabled(Context context, boolean isEnabled) {
		setEnabled(context, GoogleAccountWatcherSystemReceiver.class, isEnabled);
		setEnabled(context, GoogleAccountWatcherReceiver.class, isEnabled);
		setEnabled(context, GoogleAccountWatcherService.class, isEnabled);
	}
	
	protected static void startWaitingForNetwork(Context context) {
		// Only the key's presence matters: stopWaitingForNetwork removes it, and
		// isWaitingForNetwork returns false when it is absent.
		MotorolaAccountUtility.Prefs.setValue(context, "auth:waitingForNetwork", true); //$NON-NLS-1$
	}

	protected static void stopWaitingForNetwork(Context context) {
		MotorolaAccountUtility.Prefs.removeValue(context, "auth:waitingForNetwork"); //$NON-NLS-1$
	}

	protected static boolean isWaitingForNetwork(Context context) {
		return MotorolaAccountUtility.Prefs.getValue(context, "auth:waitingForNetwork", false); //$NON-NLS-1$
	}
	
	public GoogleAccountWatcherService() {
		super(GoogleAccountWatcherService.class.getSimpleName());
	}
	
	@Override
	protected String getTag() {
		return "MotAcct.GoogAccWatcher"; //$NON-NLS-1$
	}
	
	@Override
	protected void handleIntent(Intent intent) {
		String action = intent.getAction();
		if(Log.isLoggable(getTag(), Log.DEBUG)) Log.d(getTag(), "got " + action); //$NON-NLS-1$
		
		AccountManager account_manager = AccountManager.get(this);
		
		// Nothing is done on boot when there is no account.
		if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Account acc = MotorolaAccountUtility.Utils.getAccount(account_manager);
			if(acc != null) {
				if(Log.isLoggable(getTag(), Log.DEBUG)) Log.d(getTag(), "force token expiration"); //$NON-NLS-1$
				MotorolaAccountUtility.Utils.setAccountGoogleAuthTokenExpirationTime(account_manager, acc, 0L);
			}
		}
		else if(	AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)
				|| 	"com.motorola.ccc.sso.action.ACCOUNT_VALIDATION_REQUESTED".equals(action) //$NON-NLS-1$
				|| 	"com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action) //$NON-NLS-1$
				|| 	"com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) //$NON-NLS-1$
		{
			boolean authenticated = AccountHelper.validateAccountAuthState(this);
			// The outcome is only logged; this service takes no further step on it.
			Log.i(getTag(), "account is authenticated: " + authenticated); //$NON-NLS-1$
		}
	}
}

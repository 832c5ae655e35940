/*
 * Holds the application's current MotoAccount in static state, tied to a login kept in shared
 * preferences under "app:login". init must run first to capture the application context. set
 * stores an account and its login, restore rebuilds the account from the stored login by asking
 * MotoAccountManager, and reset clears both. When the account turns out to be missing, the stored
 * login is dropped and the manager is told through onAppAccountRemoved. The read-only accessors
 * swallow the not-initialized case and return false or null.
 */
package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.util.StringUtils;

public final class AppMotoAccount {

	private static Context sContext;
	private static MotoAccount sAccount;

	private static boolean DEBUG() {
		return Log.isLoggable("AppMotAcct", Log.DEBUG);
	}

	public static class NotInitializedException extends RuntimeException {
		private NotInitializedException(String msg) {
			super(msg);
		}
	}

	/**
	 * Throws NotInitializedException when init has not yet stored a context.
	 */
	private static void assertNotInitialized() throws NotInitializedException {
		if (sContext == null) {
			throw new NotInitializedException(
					"init() must be called before using this method");
		}
	}

	/**
	 * Also throws when init ran but neither set nor a successful restore has supplied an account.
	 */
	private static synchronized MotoAccount getAccount()
			throws NotInitializedException {
		assertNotInitialized();
		if (sAccount == null) {
			throw new NotInitializedException("account is null");
		}
		return sAccount;
	}

	public synchronized static void init(Context context) {
		init(context, null);
	}

	/**
	 * The application context is kept instead of the caller's, so the static field does not hold a
	 * shorter-lived context. A null or empty login leaves any stored login untouched. A non-empty
	 * login replaces it but loads no account until restore runs.
	 */
	public synchronized static void init(Context context, String login) {
		Context appContext = (context != null) ? context.getApplicationContext() : null;
		Utils.Assert
				.assertArgNotNull(appContext, "app context is null");
		sContext = appContext;
		if (!TextUtils.isEmpty(login)) {
			Utils.Prefs.setValue(sContext, "app:login", login);
			if (DEBUG()) {
				Log.d("AppMotAcct",
						"login changed: " + StringUtils.obfuscate(login));
			}
		}
	}

	public synchronized static void set(MotoAccount account)
			throws NotInitializedException {
		assertNotInitialized();
		Utils.Assert.assertArgNotNull(account, "account is null");
		sAccount = account;
		Utils.Prefs.setValue(sContext, "app:login", sAccount.login);
		if (DEBUG()) {
			Log.d("AppMotAcct",
					"stored: " + StringUtils.obfuscate(sAccount.login));
		}
	}

	public synchronized static boolean restore() throws NotInitializedException {
		assertNotInitialized();
		boolean restored = false;
		final String login = Utils.Prefs.getValue(sContext,
				"app:login", null);
		if (TextUtils.isEmpty(login)) {
			if (DEBUG()) {
				Log.d("AppMotAcct", "not stored");
			}
		} else {
			MotoAccountManager manager = MotoAccountManager
					.get(sContext);
			final MotoAccount account = manager.getAccount();
			// The match ignores case, so a stored login that differs from the account's only in
			// letter case still restores.
			if (account != null
					&& login.equalsIgnoreCase(account.login)) {
				sAccount = account;
				restored = true;
				Log.i("AppMotAcct",
						"restored: "
								+ StringUtils.obfuscate(sAccount.login));
			} else {
				handleAccountNotFound();
			}
		}
		return restored;
	}

	public synchronized static void reset() throws NotInitializedException {
		assertNotInitialized();
		sAccount = null;
		Utils.Prefs.removeValue(sContext, "app:login");
		if (DEBUG()) {
			Log.d("AppMotAcct", "cleared");
		}
	}

	/**
	 * Clears the in-memory account. Only if a login was stored does it remove that login and
	 * report it to the manager, so a second call sends no second notification.
	 */
	private synchronized static void handleAccountNotFound() {
		final Context context = sContext;
		if (context == null) {
			throw new IllegalStateException("context must not be null");
		}
		sAccount = null;
		final String login = Utils.Prefs.getValue(context,
				"app:login", null);
		if (!TextUtils.isEmpty(login)) {
			Utils.Prefs.removeValue(context, "app:login");
			Log.i("AppMotAcct",
					"removed: " + StringUtils.obfuscate(login));
			MotoAccountManager manager = MotoAccountManager.get(context);
			manager.onAppAccountRemoved(login);
		}
	}

	public static boolean exists() {
		try {
			final MotoAccount account = getAccount();
			// An account that no longer exists goes through the same cleanup as one the getters
			// report missing.
			if (!account.exists()) {
				throw new AccountNotFoundException();
			}
			return true;
		} catch (AccountNotFoundException ex) {
			handleAccountNotFound();
		} catch (NotInitializedException ex) {
			/* ignore */
		}
		return false;
	}

	public static String getLogin() {
		try {
			MotoAccount account = getAccount();
			return account.getLogin();
		} catch (AccountNotFoundException ex) {
			handleAccountNotFound();
		} catch (NotInitializedException ex) {
			/* ignore */
		}
		return null;
	}

	public static String getUserName() {
		try {
			MotoAccount account = getAccount();
			return account.getUserName();
		} catch (AccountNotFoundException ex) {
			handleAccountNotFound();
		} catch (NotInitializedException ex) {
			/* ignore */
		}
		return null;
	}

}

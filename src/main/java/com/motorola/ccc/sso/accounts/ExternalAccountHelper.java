/*
 * Implements MotoAccountHelper by reading account data through MotoAccountExternalApi rather than
 * owning an account. The API version read at construction picks the protocol, and every external
 * reply refreshes it through updateApiVersion. The current login is fetched again on every query
 * instead of being cached. Below version 2, provider-token keys are renamed to their Google
 * access-token equivalents and writes go through a lazily created SystemAccountHelper. At version
 * 2 and above, reads check the login in the reply itself and writes go through the external API.
 */
package com.motorola.ccc.sso.accounts;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

class ExternalAccountHelper implements MotoAccountHelper {

	private final Context mContext;
	/**
	 * 0 means no provider was reachable; values below 2 select the older key names and login
	 * check.
	 */
	private int mApiVersion;
	private SystemAccountHelper mSystemAccountHelper;

	private static boolean DEBUG() {
		return Log.isLoggable("MotAcctManagerExt", Log.DEBUG);
	}

	protected ExternalAccountHelper(Context context) {
		mContext = context;
		try {
			mApiVersion = MotoAccountExternalApi.getApiVersion(mContext);
		} catch (Exception ex) {
			mApiVersion = 0;
		}
		Log.i("MotAcctManagerExt", "using API version: " + mApiVersion);
		if (DEBUG()) {
			Log.d("MotAcctManagerExt", "initialized");
		}
	}

	@Override
	public AccountAccess whatAccountAccess() {
		return AccountAccess.External;
	}

	@Override
	public void setAccountChangeCallbacks(AccountChangeCallbacks callbacks) {
		/* no change callbacks in external API mode */
	}

	@Override
	public synchronized boolean accountExists() {
		// Each call queries the external provider; an absent or empty login counts as no account.
		return !TextUtils.isEmpty(getAccountLoginLocked());
	}

	@Override
	public synchronized void checkAccount() {
		/* nothing to check in external API mode */
	}

	@Override
	public synchronized MotoAccount getAccount(MotoAccountManager manager) {
		Utils.Assert.assertArgNotNull(manager, "manager is null");
		final String login = getAccountLoginLocked();
		if (TextUtils.isEmpty(login)) {
			return null;
		}
		return new MotoAccount(login, manager);
	}

	@Override
	public boolean createAccount(MotoAccount.AccountData accountData) {
		throw new UnsupportedOperationException(
				"account creation is not supported");
	}

	@Override
	public boolean removeAccount() {
		throw new UnsupportedOperationException(
				"account removal is not supported");
	}

	@Override
	public synchronized String getAccountData(String login, String keyFQN)
			throws AccountNotFoundException {
		Utils.Assert.assertArgNotEmpty(login, "login is empty");
		String localKeyFQN = keyFQN;
		// For example, at version 1 a request for MOTOID_PROVIDER_AUTH_TOKEN fetches
		// MOTOID_GOOGLE_ACCESS_TOKEN and returns that value.
		if (mApiVersion < 2) {
			if ("com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN".equals(localKeyFQN)) {
				localKeyFQN = "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN";
			} else if ("com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME"
					.equals(localKeyFQN)) {
				localKeyFQN = "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME";
			}
			Bundle result = MotoAccountExternalApi.getAccountData(mContext,
					localKeyFQN);
			updateApiVersion(result);
			String data = getStringOrNull(result, localKeyFQN);
			// When the fetched key is the email itself, the value doubles as the login check;
			// otherwise the current login is fetched in a second call.
			if ("com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL".equals(localKeyFQN)) {
				if (!login.equalsIgnoreCase(data)) {
					throw new AccountNotFoundException();
				}
			} else {
				if (!login.equalsIgnoreCase(getAccountLoginLocked())) {
					throw new AccountNotFoundException();
				}
			}
			return data;
		} else {
			Bundle result = MotoAccountExternalApi.getAccountData(mContext,
					localKeyFQN);
			updateApiVersion(result);
			// The reply may report a version below 2 after all, and then the login check falls
			// back to a separate email query.
			if (mApiVersion < 2) {
				Log.w("MotAcctManagerExt", "API version unexpectedly changed");
				if (!login.equalsIgnoreCase(getAccountLoginLocked())) {
					throw new AccountNotFoundException();
				}
			} else {
				if (!login.equalsIgnoreCase(getStringOrNull(result,
						"login"))) {
					throw new AccountNotFoundException();
				}
			}
			return getStringOrNull(result, localKeyFQN);
		}
	}

	@Override
	public synchronized void setAccountData(String login, String keyFQN,
			String value) throws AccountNotFoundException {
		Utils.Assert.assertArgNotEmpty(login, "login is empty");
		// At version 0 the write is only logged and the method returns without error; this branch
		// makes no provider call, so the version is not refreshed here.
		if (mApiVersion == 0) {
			Log.e("MotAcctManagerExt", "external API provider is not available");
		} else if (mApiVersion < 2) {
			// Older providers accept only keys that MotoAccount marks as unprotected. Only the
			// expiration key is renamed here, whereas reads also rename the token key.
			if (!MotoAccount.isUnprotectedKey(keyFQN)) {
				throw new IllegalStateException("account modification is not allowed");
			}
			String localKeyFQN = keyFQN;
			if ("com.motorola.blur.service.bsutils.MOTOID_PROVIDER_AUTH_TOKEN_EXPIRATION_TIME".equals(keyFQN)) {
				localKeyFQN = "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME";
			}
			SystemAccountHelper helper = getSystemAccountHelper();
			helper.setAccountData(login, localKeyFQN, value);
		} else {
			Bundle result = MotoAccountExternalApi.setAccountData(mContext,
					login, keyFQN, value);
			updateApiVersion(result);
			MotoAccountExternalApi.ApiError error = MotoAccountExternalApi.getApiError(result);
			// Any error other than None, whatever its cause, is reported as
			// AccountNotFoundException.
			if (error != MotoAccountExternalApi.ApiError.None) {
				throw new AccountNotFoundException();
			}
		}
	}

	private synchronized SystemAccountHelper getSystemAccountHelper() {
		if (mSystemAccountHelper == null) {
			mSystemAccountHelper = new SystemAccountHelper(mContext);
		}
		return mSystemAccountHelper;
	}

	private synchronized void updateApiVersion(Bundle result) {
		int current = MotoAccountExternalApi.getApiVersion(result);
		if (mApiVersion != current) {
			mApiVersion = current;
			Log.i("MotAcctManagerExt", "using API version: " + mApiVersion);
		}
	}

	/**
	 * Every caller shown is synchronized, so this runs with the instance lock held.
	 */
	private String getAccountLoginLocked() {
		Bundle result = MotoAccountExternalApi.getAccountData(mContext,
				"com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
		updateApiVersion(result);
		return getStringOrNull(result, "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
	}

	private static String getStringOrNull(Bundle bundle, String fqn) {
		return MotoAccountExternalApi.getStringOrNull(bundle, fqn);
	}

}

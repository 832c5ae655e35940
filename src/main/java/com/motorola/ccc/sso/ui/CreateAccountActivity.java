/*
 * Drives adding an account. It reads the provider and login from the launching intent and refuses
 * when an account already exists, unless skipAccountCheck is set. It then picks a provider and,
 * for Google on API 23 or later, asks for the accounts permission before starting the provider's
 * login screen or the multi-provider picker. A successful login may be followed by a privacy
 * consent screen before the activity finishes. Any AccountAuthenticatorResponse taken from the
 * intent is answered with onError(ERROR_CODE_CANCELED) and dropped when the activity finishes or
 * receives a new intent.
 */
package com.motorola.ccc.sso.ui;

import android.Manifest;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.accounts.ProviderAuthenticator;
import com.motorola.ccc.sso.accounts.Utils;
import com.motorola.ccc.util.StringUtils;

import java.util.Iterator;
import java.util.Set;

public class CreateAccountActivity extends MotoAccountActivity {

	private String mLogin = null;
	private Provider mProvider = null;

	private static final int REQUEST_LOGIN = 0;
	private static final int REQUEST_PRIVACY_CONSENT = 1;
	/**
	 * Package-visible request code; a result for it simply finishes the activity.
	 */
	static final int REQUEST_CANCELED = 100;

	/**
	 * Shares the value 1 with REQUEST_PRIVACY_CONSENT without clashing, because permission results
	 * arrive through onRequestPermissionsResult rather than onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_CODE = 1;

	/**
	 * Checked on every call rather than cached, so it follows the current log level for TAG.
	 */
	private static boolean DEBUG() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	private static final String TAG = "MotAcct.CreateAccount";

	@Override
	protected String logTag() {
		return TAG;
	}

	private AccountAuthenticatorResponse mAuthenticatorResponse = null;
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		if (DEBUG()) { Log.d(TAG, "started"); }

		// prevent activity entry animation
		setTransitionAnimationsEnabled(false);

		handleNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent aIntent) {
		super.onNewIntent(aIntent);

		// account authenticator response needs to receive result if intent received again
		sendAuthResponse();

		// Replaced before handling, because startUserLogin copies extras from getIntent() and must
		// see the new ones.
		setIntent(aIntent);

		if (DEBUG()) { Log.d(TAG, "re-started"); }

		handleNewIntent(aIntent);
	}

	@Override
	protected void overrideDefaultTheme() {
		setSuppressedUiMode(getBoolExtra(getIntent(), "suppressUI", false));
	}

	/**
	 * Rewrites a "googleId" extra as provider Google plus "login", and drops a login that has no
	 * provider. mProvider is not reset when the new intent has no provider, so a provider from an
	 * earlier intent carries over.
	 */
	private void handleNewIntent(Intent aIntent) {
		boolean skipAccountCheck = false;

		if (aIntent != null) {
			mAuthenticatorResponse = aIntent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
			if (DEBUG()) { Log.d(TAG, "authenticator response provided: " + (mAuthenticatorResponse != null)); }

			// Keeps the googleId value before the extra is rewritten; it is null when absent.
			// startAccountCreation uses it after the permission is granted.
			mLogin = aIntent.getStringExtra("googleId");
			skipAccountCheck = aIntent.getBooleanExtra("skipAccountCheck", skipAccountCheck);

			if (aIntent.hasExtra("googleId")) {
				aIntent.putExtra("provider", Provider.Google.toString());
				aIntent.putExtra("login", aIntent.getStringExtra("googleId"));
				aIntent.removeExtra("googleId");
			}

			if (aIntent.hasExtra("provider")) {
				mProvider = Provider.fromString(aIntent.getStringExtra("provider"));
			} else {
				// clear login as it cannot be used without provider
				aIntent.removeExtra("login");
			}

			if (DEBUG()) {
				final String login = aIntent.getStringExtra("login");
				Log.d(TAG, "provider: " + mProvider + ", login: " + StringUtils.obfuscate(login));
			}
		}

		if (!skipAccountCheck && accountExists()) {
			Log.w(TAG, "account already exists, only one allowed at a time");

			showErrorDialog(R.string.motoid_already_exists_dialog_title,
					getString(R.string.motoid_already_exists_dialog_text),
					true);
			return;
		}

		final MotoAccountManager am = getMotoAccountManager();
		final Set<Provider> providers = am.getSupportedProviders();
		if (providers.isEmpty()) {
			Log.w(TAG, "no supported provider found");

			onCancel();
			return;
		}

		// With no provider requested and exactly one supported, that one is used. With several,
		// mProvider stays null and the multi-provider picker is shown.
		if (mProvider == null && providers.size() == 1) {
			final Iterator<Provider> i = providers.iterator();
			mProvider = i.hasNext() ? i.next() : null;
		}

		if (mProvider != null) {
			if (!providers.contains(mProvider)) {
				Log.w(TAG, mProvider + " provider is not supported");

				onCancel();
				return;
			} else if(Build.VERSION.SDK_INT >= 23 && mProvider == Provider.Google) {
				//if we have already been granted the permission then moving ahead with Moto Id creation
				if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS_PRIVILEGED)
						!= PackageManager.PERMISSION_GRANTED) {
					// Holding GET_ACCOUNTS_PRIVILEGED skips the request entirely. Otherwise, after
					// a permission request, this returns and the flow resumes in
					// onRequestPermissionsResult.
					if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
							!= PackageManager.PERMISSION_GRANTED) {
						if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
							showContactsPermissionRationale(CreateAccountActivity.this);
						} else {
							requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST_CODE);
						}
						return;
					} else {
						if (DEBUG()) { Log.d(TAG, "Permission available.Continuing with Id creation"); }
					}
				}
			}

			final ProviderAuthenticator pa = am.getProviderAuthenticator(mProvider);
			if (pa != null) {
				// This is the rewritten extra, so it equals the googleId when one was given.
				final String login = aIntent.getStringExtra("login");
				final Intent loginIntent = pa.newAccountLoginIntent(login);
				// A null login intent falls through to the multi-provider picker below.
				if (loginIntent != null) {
					startUserLogin(loginIntent);

					return;
				}
			}
		}

		// Entry animations were disabled in onCreate; they are re-enabled only for the picker
		// path.
		setTransitionAnimationsEnabled(true);

		startUserLogin(new Intent(this, MultiProviderLoginActivity.class));
	}

	private void startUserLogin(Intent aLoginIntent) {
		// pass parent intent so that UI mode is preserved
		final Intent parentIntent = getIntent();
		if (parentIntent != null) { aLoginIntent.putExtras(parentIntent); }

		startActivityForResult(aLoginIntent, REQUEST_LOGIN);
	}

	private void startUserPrivacyConsent() {
		final Intent intent = new Intent(this, PrivacyConsentActivity.class);
		startActivityForResult(intent, REQUEST_PRIVACY_CONSENT);
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		if (DEBUG()) { Log.d(TAG, "got result=" + aResultCode + ", request=" + aRequestCode); }

		switch (aRequestCode) {
			case REQUEST_LOGIN:
				// Success needs RESULT_OK and an account that exists; if the account is missing,
				// the result is downgraded to RESULT_CANCELED. A login mismatch is only logged.
				final boolean success = aResultCode == RESULT_OK;
				boolean startPrivacyActivity = false;

				if (success) {
					final MotoAccount account = getAccount();
					if (account != null) {
						final String login = getLogin(account);
						final String resultLogin = getStringExtra(aData, "login");
						if (login != null && !login.equalsIgnoreCase(resultLogin)) {
							Log.w(TAG, "existing account doesn't match login in result");
						}

						// Consent is shown only for the proxy app, an email-format login, and
						// unsuppressed UI. The result is set first, so the consent screen's
						// outcome does not change what the caller receives.
						startPrivacyActivity = CCEUtils.amIProxyApp(this)
								&& Utils.Format.isEmail(login)
								&& !isSuppressedUiMode();
					} else {
						Log.e(TAG, "result is successful but account doesn't exist");
						aResultCode = RESULT_CANCELED;
					}
				}

				setResult(aResultCode);
				if (startPrivacyActivity) {
					startUserPrivacyConsent();
				} else {
					finish();
				}

				break;
			case REQUEST_PRIVACY_CONSENT:
				finish();
				break;
			case REQUEST_CANCELED:
				finish();
				break;
			// Unknown request codes cancel the flow through onCancel.
			default:
				onCancel();
				break;
		}
	}

	/**
	 * Resumes after the permission is granted, using mLogin rather than the intent's "login"
	 * extra. Unlike handleNewIntent, it finishes instead of falling back to the picker when there
	 * is no authenticator or login intent.
	 */
	private void startAccountCreation()
	{
		final MotoAccountManager am = getMotoAccountManager();

		final ProviderAuthenticator pa = am.getProviderAuthenticator(mProvider);
		if (pa != null) {
			final Intent loginIntent = pa.newAccountLoginIntent(mLogin);
			if (loginIntent != null) {
				startUserLogin(loginIntent);
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
		switch (aRequestCode) {
			case PERMISSION_REQUEST_CODE: {
				// results are empty when the request was interrupted
				if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (DEBUG()) { Log.d(TAG, "Permission Granted. Continue with account creation"); }
					startAccountCreation();
				} else if (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
					// A denied request with a false rationale flag is passed to
					// showGoToSettingsDialog rather than finishing directly.
					showGoToSettingsDialog(CreateAccountActivity.this);
				} else {
					finish();
				}
				break;
			}
			default: {
				Log.e(TAG, "Error: Invalid RequestCode");
				break;
			}
		}
	}

	/**
	 * Nulling the field ensures each response is answered at most once, even though both finish()
	 * and onNewIntent call this.
	 */
	private void sendAuthResponse() {
		if (mAuthenticatorResponse != null) {
			mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");

			mAuthenticatorResponse = null;
		}
	}

	@Override
	public void finish() {
		// Any response still held is answered as canceled, whatever result was set, before the
		// activity finishes.
		sendAuthResponse();

		super.finish();
	}

}

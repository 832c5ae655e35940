/*
 * Signs the user in to the account service with a Google account: choose or receive an email, get
 * a Google token through GoogleAuthActivity, then log in with that token. onCreate uses the
 * "login" extra when present and otherwise opens the account chooser. onGoogleAccountSelected then
 * either succeeds at once, logs out the existing account first, or starts authorization. The
 * chooser and GoogleAuthActivity report back through onActivityResult under two request codes, and
 * server replies arrive through the inherited login and logout response callbacks. mEmail and
 * mToken carry state across these steps.
 */
package com.motorola.ccc.sso.ui.google;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.sso.accounts.GoogleAuthenticator;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.client.LoginUser;
import com.motorola.ccc.sso.client.LogoutUser;
import com.motorola.ccc.sso.ui.LoginActivity;
import com.motorola.ccc.util.StringUtils;

public class GoogleLoginActivity extends LoginActivity {
    private static final String LOG_TAG = "MotAcct.GoogleLogin";

    private static final String INTENT_EXTRA_LOGIN = "login";
    private static final String INTENT_EXTRA_TOKEN = "token";

    private static final int REQUEST_CODE_SELECT_ACCOUNT = 0;
    private static final int REQUEST_CODE_AUTHORIZE = 1;

    /**
     * Set when an expired credential or token triggers a fresh Google authorization. It is never
     * reset, so a second such error in the same activity shows a dialog instead.
     */
    private boolean mIsRetrying = false;

    private String mEmail;
    private String mToken;

    private static boolean DEBUG() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    @Override
    protected String logTag() {
        return LOG_TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG()) {
            Log.d(LOG_TAG, "started");
        }

        setTransitionAnimationsEnabled(false);

        mEmail = getStringExtra(getIntent(), INTENT_EXTRA_LOGIN);

        // If the Google provider is unsupported, the activity cancels before any chooser or
        // request.
        if (isProviderSupported(Provider.Google)) {
            if (TextUtils.isEmpty(mEmail)) {
                startGoogleAccountPicker();
            } else {
                if (DEBUG()) {
                    Log.d(LOG_TAG, "preselected email: " + StringUtils.obfuscate(mEmail));
                }
                // A null intent tells onGoogleAccountSelected to keep the preselected mEmail
                // instead of reading KEY_ACCOUNT_NAME.
                onGoogleAccountSelected(null);
            }
        } else {
            Log.w(LOG_TAG, Provider.Google + " provider is not supported");
            onCancel();
        }
    }

    @Override
    protected void overrideDefaultTheme() {
        setSuppressedUiMode(getBoolExtra(getIntent(), "suppressUI", false));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG()) {
            Log.d(LOG_TAG, "got result=" + resultCode
                    + ", request=" + requestCode
                    + ", data=" + data
            );
        }

        switch (requestCode) {
            case REQUEST_CODE_SELECT_ACCOUNT:
                if (resultCode == RESULT_OK) {
                    onGoogleAccountSelected(data);
                } else {
                    onCancel();
                }
                break;

            case REQUEST_CODE_AUTHORIZE:
                if (resultCode == RESULT_OK) {
                    onGoogleAuthResult(data);
                } else {
                    onCancel();
                }
                break;

            default:
                onCancel();
        }
    }

    private void startGoogleAccountPicker() {
        // Preselects the current account's login in the chooser.
        final String selectedAccount = getLogin(getAccount());
        final Intent intent = GoogleAuthenticator.get(this).newChooseAccountIntent(selectedAccount);
        startActivityForResult(intent, REQUEST_CODE_SELECT_ACCOUNT);
    }

    private void onGoogleAccountSelected(Intent intent) {
        if (intent != null) {
            // mEmail is replaced only when the chooser returned data.
            mEmail = getStringExtra(intent, AccountManager.KEY_ACCOUNT_NAME);
        }

        if (!TextUtils.isEmpty(mEmail)) {
            // If an account already exists and the user is logged in with this email via Google,
            // the flow finishes at once. If an account exists for anyone else, it is logged out
            // first, and onLogoutResponseReceived then starts Google auth. If there is no account,
            // auth starts directly.
            if (accountExists()) {
                if (isUserLoggedIn(mEmail, Provider.Google)) {
                    onSuccess(mEmail);

                } else {
                    showProgressDialog();
                    logoutUser();
                }
            } else {
                showProgressDialog();
                startGoogleAuth();
            }
        } else {
            showErrorDialog(ErrorCodes.ProviderAuthError, true);
        }
    }

    private void startGoogleAuth() {
        final Intent intent = new Intent(this, GoogleAuthActivity.class);
        intent.putExtra(INTENT_EXTRA_LOGIN, mEmail);
        // mToken is null on the first attempt. On the retry it holds the token the server
        // rejected, which GoogleAuthActivity passes on to getAuthToken.
        intent.putExtra(INTENT_EXTRA_TOKEN, mToken);
        intent.putExtra("suppressUI", isSuppressedUiMode());
        startActivityForResult(intent, REQUEST_CODE_AUTHORIZE);
    }

    private void onGoogleAuthResult(Intent intent) {
        mEmail = getStringExtra(intent, INTENT_EXTRA_LOGIN);
        mToken = getStringExtra(intent, INTENT_EXTRA_TOKEN);

        // Both values must be non-empty; GoogleAuthActivity returns them only from its onSuccess.
        if (!TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(mToken)) {
            loginUser(mEmail, mToken, Provider.Google);

        } else {
            showErrorDialog(ErrorCodes.NullPointerError, true);
        }
    }

    @Override
    protected void onNewRequestCancelled() {
        showErrorDialog(ErrorCodes.InternalError, true);
    }

    @Override
    protected void onRequestSendingError() {
        showErrorDialog(ErrorCodes.InternalError, true);
    }

    @Override
    protected void onLoginResponseReceived(LoginUser.Response response) {
        final ErrorCodes err = getResponseError(response);
        switch (err) {
            case None:
                onSuccess(response.getLogin());
                break;

            case InvalidCredsError:
            case InvalidTokenError:
                // retry Google auth once if creds/token has expired
                if (!mIsRetrying) {
                    mIsRetrying = true;
                    startGoogleAuth();
                    break;
                }

            // Reached directly for other errors. It is also reached by fall-through from the
            // credential cases once the single retry has been used.
            default:
                showErrorDialog(err, true);
        }
    }

    @Override
    protected void onLogoutResponseReceived(LogoutUser.Response response) {
        final ErrorCodes err = getResponseError(response);
        switch (err) {
            case None:
                // Authorization starts only after the previous account is logged out; a logout
                // error ends the flow with a dialog.
                startGoogleAuth();
                break;

            default:
                showErrorDialog(err, true);
        }
    }
}

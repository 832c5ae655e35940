/*
 * Signs the device into a Motorola account with a Google account. The email comes from the
 * googleId extra or the system chooser. A stored account for a different email is logged out
 * first. A Google token then comes from GoogleAuthActivity, and the web service client is asked to
 * log in, creating an account when the service reports none. Steps chain through onActivityResult
 * for the two child activities and onResponseReceive for the login and logout broadcasts. mEmail,
 * mToken and mName carry state between steps, and each server request is preceded by
 * startWaitingForResponse so a missing reply ends in onResponseTimeout.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.app.MotorolaAccountUtility.Utils;

import java.util.Locale;

public class SelectAccountActivity extends MotorolaAccountActivity {

    /**
     * Request codes that tell the account chooser result apart from the GoogleAuthActivity result
     * in onActivityResult.
     */
    private static final int REQUEST_GET_GOOGLE_ACCOUNT = 1;
    private static final int REQUEST_GET_GOOGLE_TOKEN = 2;

    /**
     * Filled step by step: mEmail from the intent or chooser, then mEmail and mToken from
     * GoogleAuthActivity, and mName from the service reply when no account exists yet.
     */
    private String mName = null;
    private String mEmail = null;
    private String mToken = null;

    @Override
    protected String logTag() {
        return "MotAcct.SelectAccount";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(logTag(), Log.DEBUG)) {
            Log.d(logTag(), "started");
        }

        // check whether there is a preselected email
        Intent intent = getIntent();
        if (intent != null) {
            mEmail = intent.getStringExtra("googleId");
            // In suppressed UI mode back presses are ignored, and the flag is forwarded to
            // GoogleAuthActivity.
            setSuppressedUiMode(intent.getBooleanExtra("suppressUI", false));
        }

        // onResponseReceive handles only the new-session and logout replies, so the filter lists
        // exactly these two actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.newsession.resp");
        intentFilter.addAction("com.motorola.blur.service.blur.accountsetup.logout.resp");
        enableResponseReceiver(intentFilter);

        if (TextUtils.isEmpty(mEmail)) {
            launchGoogleAccountPicker();
        }
        else {
            if (Log.isLoggable(logTag(), Log.DEBUG)) {
                Log.d(logTag(), "preselected email: " + Utils.obfuscate(mEmail));
            }
            // Passing null makes onGoogleAccountSelected keep the preselected mEmail instead of
            // reading a chooser result.
            onGoogleAccountSelected(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.isLoggable(logTag(), Log.DEBUG)) {
            Log.d(logTag(), "got result=" + resultCode + ", request=" + requestCode + ", data=" + data);
        }

        // Any result other than RESULT_OK, and any unexpected request code, goes to onCancel.
        switch (requestCode) {
        case REQUEST_GET_GOOGLE_ACCOUNT :
            if (resultCode == RESULT_OK) {
                onGoogleAccountSelected(data);
            }
            else {
                onCancel();
            }
            break;
        case REQUEST_GET_GOOGLE_TOKEN:
            if (resultCode == RESULT_OK) {
                onGoogleAuthResult(data);
            }
            else {
                onCancel();
            }
            break;
        default:
            onCancel();
            break;
        }
    }

    private void launchGoogleAccountPicker() {
        // Stays null when no account is stored or no Google account matches its email, so the
        // chooser then opens with nothing preselected.
        Account googleAccount = null;

        Account blurAccount = Utils.getAccount(getAccountManager());
        if (blurAccount != null) {
            String currentEmail = Utils.getAccountEmail(getAccountManager(), blurAccount);

            googleAccount = Utils.getGoogleAccount(getAccountManager(), currentEmail);
        }

        // The chooser lists only accounts of type com.google, and with alwaysPromptForAccount true
        // it is shown even when just one such account exists.
        Intent intent = AccountManager.newChooseAccountIntent(googleAccount, null,
                new String[]{"com.google"},
                true,
                null, null, null, null);
        startActivityForResult(intent, REQUEST_GET_GOOGLE_ACCOUNT);
    }

    private void onGoogleAccountSelected(Intent data) {
        if (data != null) {
            mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        }

        // An empty email means neither the intent nor the chooser supplied one, and this screen
        // offers no retry.
        if (TextUtils.isEmpty(mEmail)) {
            showTerminalErrorDialog();
        }
        else {
            showProgressDialog();
            // A false result means no account is stored, so authentication starts at once;
            // otherwise the flow has either finished or resumes after the logout reply.
            if (!logoutUserOrFinish()) {
                launchGoogleAuth();
            }
        }
    }

    private void launchGoogleAuth() {
        Intent intent = new Intent(this, GoogleAuthActivity.class);
        intent.putExtra("email", mEmail);
        // mToken is null on the first attempt; after an invalid-credentials reply it holds the
        // token the service rejected.
        intent.putExtra("token", mToken);
        intent.putExtra("suppressUI", isSuppressedUiMode());
        startActivityForResult(intent, REQUEST_GET_GOOGLE_TOKEN);
    }

    private void onGoogleAuthResult(Intent data) {
        // Both values are replaced by what GoogleAuthActivity returns, so the email may differ
        // from the one sent in.
        mEmail = data != null ? data.getStringExtra("email") : null;
        mToken = data != null ? data.getStringExtra("token") : null;

        if (TextUtils.isEmpty(mEmail) || TextUtils.isEmpty(mToken)) {
            showTerminalErrorDialog();
        }
        else {
            loginUser();
        }
    }

    private void loginUser() {
        if (Log.isLoggable(logTag(), Log.DEBUG)) {
            Log.d(logTag(), "request login user with email: " + Utils.obfuscate(mEmail));
        }
        startWaitingForResponse();
        // The null profile and account info make this a login of an existing account; the
        // new-session reply decides the next step.
        getAccountWSClient().loginUser(mEmail, mToken, Utils.Provider.GOOGLE.toString(), null, null, false);
    }

    private void loginNewUser() {
        // Creating an account still needs a password, so a random one is generated and checked
        // against the password rules before use.
        String password = Utils.generateRandomPassword();
        if (!Utils.isPasswordValid(password)) {
            showTerminalErrorDialog();
        }
        else {
            if (Log.isLoggable(logTag(), Log.DEBUG)) {
                Log.d(logTag(), "request login new user with email: " + Utils.obfuscate(mEmail));
            }
            startWaitingForResponse();
            // Same call as loginUser but with a profile (name from the service reply, default
            // locale) and a CREATE action, so the service creates the account.
            getAccountWSClient().loginUser(mEmail, mToken, Utils.Provider.GOOGLE.toString(),
                    MotoAccount.UserProfile.newBuilder().setUserName(mName).setLanguage(Locale.getDefault().toString()).build(),
                    MotoAccount.AccountInfo.newBuilder().setPassword(password).setAction(MotoAccount.AccountInfo.Action.CREATE).build(),
                    false);
        }
    }

    /**
     * Returns true whenever a stored account exists. If it already belongs to mEmail (compared
     * ignoring letter case), the activity finishes. Otherwise a logout is requested, and its reply
     * resumes the flow.
     */
    private boolean logoutUserOrFinish() {
        boolean result = false;
        Account account = Utils.getAccount(getAccountManager());
        if (account != null) {
            result = true;

            String blurUser = Utils.getAccountEmail(getAccountManager(), account);
            if (!TextUtils.isEmpty(blurUser) && blurUser.equalsIgnoreCase(mEmail)) {
                onSuccess();
            }
            else {
                if (Log.isLoggable(logTag(), Log.DEBUG)) {
                    Log.d(logTag(), "request logout user");
                }
                startWaitingForResponse();
                getAccountWSClient().logoutUser();
            }
        }
        return result;
    }

    @Override
    protected void onResponseReceive(Intent intent) {
        String action = intent.getAction();
        if (Log.isLoggable(logTag(), Log.DEBUG)) {
            Log.d(logTag(), "got response " +  action);
        }

        if ("com.motorola.blur.service.blur.accountsetup.newsession.resp".equals(action)) {

            NewUserSessionWS.Response resp = new NewUserSessionWS.Response(intent);

            int statusCode = resp.getStatusCode();
            // Status 0 means logged in. Invalid credentials rerun GoogleAuthActivity with the old
            // token. Account not found retries as a new user, using the name from the reply extra.
            // Any other status shows an error.
            if (statusCode == 0) {
                onSuccess();
            }
            else if (statusCode == ErrorTranslator.ErrorCodes.InvalidCredsError.toValue()) {
                launchGoogleAuth();
            }
            else if (statusCode == ErrorTranslator.ErrorCodes.AccountNotFound.toValue()) {
                mName = resp.getExtra();
                loginNewUser();
            }
            else {
                showErrorDialog(statusCode, true);
            }
        }
        else if ("com.motorola.blur.service.blur.accountsetup.logout.resp".equals(action)) {

            UserLogoutWS.Response resp = new UserLogoutWS.Response(intent);

            int statusCode = resp.getStatusCode();
            // The old account must be gone before the new email is authenticated, so
            // authentication starts only after a successful logout.
            if (statusCode == 0) {
                launchGoogleAuth();
            }
            else {
                showErrorDialog(statusCode, true);
            }
        }
    }

    @Override
    protected void onResponseTimeout() {
        Log.e(logTag(), "service is not available at the moment");
        showErrorDialog(R.string.service_unavailable_title, getString(R.string.service_unavailable_text), true);
    }

    private void onSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back presses are dropped in suppressed UI mode, so the user cannot leave the flow there.
        if (!isSuppressedUiMode()) {
            super.onBackPressed();
        }
    }

    private void showTerminalErrorDialog() {
        showErrorDialog(R.string.error_title, getString(R.string.error_try_again), true);
    }
}

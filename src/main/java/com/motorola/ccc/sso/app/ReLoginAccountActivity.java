/*
 * Checks whether the stored account still has both tokens and a non-expired flag. If not, it
 * launches GoogleAuthActivity with the stored email and waits for its result. A successful result
 * broadcasts an account-validation request, and the screen finishes whatever the result. When no
 * re-login is needed, or no account exists, onCancel from MotorolaAccountActivity runs instead. A
 * new intent arriving while it runs finishes this instance and starts a fresh one, so the check
 * runs again.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;

public class ReLoginAccountActivity extends MotorolaAccountActivity {

    /**
     * needRelogin sets this only when re-login is needed, and launchGoogleAuth passes it as the
     * "email" extra.
     */
    private String mEmail = null;

    @Override
    protected String logTag() {
        return "MotAcct.ReLoginAccount";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(logTag(), Log.DEBUG)) {
            Log.d(logTag(), "started");
        }

        if (needRelogin()) {
            launchGoogleAuth();
        } else {
            onCancel();
        }
    }

    /**
     * Finishing and then starting a new instance makes onCreate run the re-login check again,
     * rather than reusing the state of the current attempt.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Log.isLoggable(logTag(), Log.DEBUG)) {
            Log.d(logTag(), "re-starting");
        }

        if (!isFinishing()) {
            // close current and re-start
            finish();
        }
        final Intent reLoginIntent =
                new Intent(this, ReLoginAccountActivity.class);
        startActivity(reLoginIntent);
    }

    /**
     * Re-login is needed when the stored Google token is empty, when the account token is empty,
     * or when the expired flag reads true; a missing account returns false, so onCreate cancels.
     */
    private boolean needRelogin() {
        boolean needLogin = false;
        final AccountManager accountManager = AccountManager.get(this);
        final Account account = MotorolaAccountUtility.Utils.getAccount(accountManager);
        if (account == null) {
            Log.e(logTag(), "account not found");
        } else if (TextUtils.isEmpty(MotorolaAccountUtility.Utils.getAccountGoogleAuthToken(accountManager, account)) ||
                TextUtils.isEmpty(MotorolaAccountUtility.Utils.getAccountAuthToken(accountManager, account)) ||
                MotorolaAccountUtility.Utils.isAccountAuthTokenExpired(accountManager, account)) {
            mEmail = MotorolaAccountUtility.Utils.getAccountEmail(accountManager, account);
            needLogin = true;
        } else {
            Log.i(logTag(), "user already logged in");
        }
        return needLogin;
    }

    private void launchGoogleAuth() {
        showProgressDialog();
        final Intent intent = new Intent(this, GoogleAuthActivity.class);
        intent.putExtra("email", mEmail);
        // Request code 2 must match the case handled in onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int reqCode, int result, Intent data) {
        if (Log.isLoggable(logTag(), Log.DEBUG)) {
            Log.d(logTag(), "got result=" + result + ", request=" + reqCode + ", data=" + data);
        }

        // For code 2, any result other than RESULT_OK, including cancellation, finishes without
        // broadcasting; other codes also just finish.
        switch (reqCode) {
            case 2:
                if (RESULT_OK == result) {
                    BSUtils.sendBroadcast(this,
                            new Intent("com.motorola.ccc.sso.action.ACCOUNT_VALIDATION_REQUESTED"));
                }

                finish();
                break;
            default:
                finish();
        }
    }
}

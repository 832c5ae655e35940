/*
 * Obtains a Google OAuth2 access token for a given email and hands it back to the caller as the
 * activity result. onCreate reads the "login" and optional "token" extras and calls
 * requestGoogleAuthToken, which asks GoogleAuthenticator for a token and passes a
 * GoogleAuthCallback. The callback turns the AccountManagerFuture into a Bundle, recording
 * cancellation or failure under an "Error" key, and passes that Bundle to onGoogleAuthResult if
 * the activity is still alive. If the result carries a user-interaction intent, that intent is
 * launched with REQUEST_CODE_AUTHORIZE, and a RESULT_OK return requests the token again. A token
 * for the matching account ends in onSuccess.
 */
package com.motorola.ccc.sso.ui.google;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.GoogleAuthenticator;
import com.motorola.ccc.sso.ui.MotoAccountActivity;
import com.motorola.ccc.util.DataConnectivity;
import com.motorola.ccc.util.StringUtils;

import java.lang.ref.WeakReference;

public class GoogleAuthActivity extends MotoAccountActivity {
    private static final String LOG_TAG = "MotAcct.GoogleAuth";

    private static final String INTENT_EXTRA_LOGIN = "login";
    private static final String INTENT_EXTRA_TOKEN = "token";

    private static final String GOOGLE_AUTH_TYPE = "oauth2:" +
            "https://www.googleapis.com/auth/userinfo.email " +
            "https://www.googleapis.com/auth/userinfo.profile";
    private static final int REQUEST_CODE_AUTHORIZE = 0;

    private String mEmail;
    /**
     * Starts as the caller's "token" extra and is passed to getAuthToken. It is then overwritten
     * by whatever the result bundle holds under KEY_AUTHTOKEN, so it can be null.
     */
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

        final Intent intent = getIntent();
        mEmail = getStringExtra(intent, INTENT_EXTRA_LOGIN);
        mToken = getStringExtra(intent, INTENT_EXTRA_TOKEN);

        requestGoogleAuthToken();
    }

    @Override
    protected void overrideDefaultTheme() {
        // Defaults to false; GoogleLoginActivity sets this extra from its own suppressed UI mode
        // so both screens behave alike.
        setSuppressedUiMode(getBoolExtra(getIntent(), "suppressUI", false));
    }

    private void requestGoogleAuthToken() {
        // The checks run in order: connectivity, then a non-empty email, then whether the account
        // exists (reported by AccountNotFoundException). Each failure shows its own error code.
        if (DataConnectivity.isConnected(this)) {
            if (!TextUtils.isEmpty(mEmail)) {
                if (DEBUG()) {
                    Log.d(LOG_TAG, "request token for auth account: " + StringUtils.obfuscate(mEmail));
                }

                final GoogleAuthenticator authenticator = GoogleAuthenticator.get(this);
                final GoogleAuthCallback callback =  new GoogleAuthCallback(this);

                try {
                    // The result arrives asynchronously in GoogleAuthCallback.run. On a repeat
                    // call after authorization, mToken holds the empty KEY_AUTHTOKEN value from
                    // the previous result.
                    authenticator.getAuthToken(mEmail, callback, mToken);
                } catch (AccountNotFoundException e) {
                    Log.e(LOG_TAG, "no google account found");
                    showErrorDialog(ErrorCodes.ProviderAuthError, true);
                }
            } else {
                Log.e(LOG_TAG, "no email provided");
                showErrorDialog(ErrorCodes.NullPointerError, true);
            }
        } else {
            showErrorDialog(ErrorCodes.RadioDownError, true);
        }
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
            // After the user completes the interaction launched from onGoogleAuthResult, RESULT_OK
            // reruns the whole request, including the connectivity and email checks.
            case REQUEST_CODE_AUTHORIZE:
                if (resultCode == RESULT_OK) {
                    requestGoogleAuthToken();
                } else {
                    Log.i(LOG_TAG, "user canceled");
                    onCancel();
                }
                break;

            default:
                // Any request code this class did not issue cancels the flow.
                onCancel();
        }
    }

    private void onGoogleAuthResult(Bundle result) {
        if (DEBUG()) {
            Log.d(LOG_TAG, "got result for auth type: " + GOOGLE_AUTH_TYPE);
        }

        // The cases are: non-empty token, then verify the account; empty token with an interaction
        // intent, then launch it; an "Error" value, then handle it; anything else or a null
        // bundle, then cancel. Example: the callback's cancel bundle holds Error="Cancel" and no
        // intent, so it reaches onCancel, while Error="UnknownError" shows the ProviderAuthError
        // dialog.
        if (result != null) {
            mToken = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (TextUtils.isEmpty(mToken)) {
                final String err = result.getString("Error");

                final String errCode = result.getString("errorCode");
                if (errCode != null) {
                    Log.e(LOG_TAG, "error code: " + errCode);
                }

                final String errMsg = result.getString("errorMessage");
                if (errMsg != null) {
                    Log.e(LOG_TAG, "error message: " + errMsg);
                }

                final Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null) {
                    Log.i(LOG_TAG, "user interaction required");
                    // Replaces whatever flags the supplied intent carried, such as
                    // FLAG_ACTIVITY_NEW_TASK. That flag would keep the result from returning to
                    // onActivityResult.
                    intent.setFlags(0);
                    startActivityForResult(intent, REQUEST_CODE_AUTHORIZE);
                } else if (err != null) {
                    Log.e(LOG_TAG, "error: " + err);
                    if ("UnknownError".equals(err)) {
                        showErrorDialog(ErrorCodes.ProviderAuthError, true);
                    } else {
                        onCancel();
                    }
                } else {
                    onCancel();
                }
            } else {
                // "authAccount" is the key AccountManager uses for the account name. The
                // case-insensitive compare lets a token for the same address written with
                // different capitalisation count as a match.
                final String authAccount = result.getString("authAccount");
                if (!TextUtils.isEmpty(authAccount) && authAccount.equalsIgnoreCase(mEmail)) {
                    onSuccess();
                } else {
                    Log.e(LOG_TAG, "result for unexpected auth account: " + authAccount);
                    onCancel();
                }

            }
        } else {
            Log.e(LOG_TAG, "result is empty");

            onCancel();
        }
    }

    /**
     * Uses the same "login" and "token" keys that GoogleLoginActivity reads back in its
     * onGoogleAuthResult.
     */
    private void onSuccess() {
        final Intent result = new Intent();
        result.putExtra(INTENT_EXTRA_LOGIN, mEmail);
        result.putExtra(INTENT_EXTRA_TOKEN, mToken);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * A static nested class that holds only a weak reference, so a pending AccountManager request
     * does not keep a closed activity in memory.
     */
    static class GoogleAuthCallback implements AccountManagerCallback<Bundle> {
        private WeakReference<GoogleAuthActivity> mActivity;

        private GoogleAuthCallback(GoogleAuthActivity activity) {
            mActivity = new WeakReference<GoogleAuthActivity>(activity);
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            Bundle result;
            try {
                // run is invoked once the future is done. Failures other than cancellation, such
                // as authenticator or I/O exceptions, all collapse into "UnknownError".
                result = future.getResult();
            } catch (OperationCanceledException e) {
                result = new Bundle();
                result.putString("Error", "Cancel");
            } catch (Exception e) {
                Log.e(LOG_TAG, "got " + e);
                result = new Bundle();
                result.putString("Error", "UnknownError");
            }

            final GoogleAuthActivity activity = mActivity.get();
            // isDestroyed catches an activity that is destroyed but not yet garbage-collected, so
            // the result is not delivered to it.
            if (activity != null && !activity.isDestroyed()) {
                activity.onGoogleAuthResult(result);
            } else {
                Log.w(LOG_TAG, "callback called when activity has been already finished");
            }
            // Clearing after the first delivery means any later run call finds no activity and
            // only logs.
            mActivity.clear();
        }
    }
}

/*
 * Re-authentication screen that checks the stored account's cached tokens. If they are not valid,
 * it starts password confirmation for a Motorola account or the provider's auth screen for others,
 * and shows progress while that runs. When that child returns, it may ask the account manager to
 * revalidate, then it finishes. When nothing is started for a result, it finishes at once.
 */
package com.motorola.ccc.sso.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.accounts.ProviderAuthenticator;
import com.motorola.ccc.sso.ui.motorola.ConfirmPasswordActivity;

public class ReLoginActivity extends MotoAccountActivity {

    private static final String LOG_TAG = "MotAcct.ReLogin";

    private static boolean DEBUG() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    @Override
    protected String logTag() {
        return LOG_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG()) Log.d(LOG_TAG, "started");

        // True only when a child activity was started for a result; every other path returns false
        // and the screen closes.
        if (startUserInteraction()) {
            showProgressDialog();
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (DEBUG()) Log.d(LOG_TAG, "re-starting");

        // A new intent ends this instance and starts a fresh one, so the token check runs again
        // from the start.
        if (!isFinishing()) {
            finish();
        }
        startActivity(new Intent(this, ReLoginActivity.class));
    }

    private boolean startUserInteraction() {
        boolean started = false;
        try {
            MotoAccount account = getAccount();
            if (account == null) {
                throw new AccountNotFoundException();
            }
            String login = account.getLogin();
            MotoAccount.Provider provider = account.getProvider();
            if (TextUtils.isEmpty(login) || provider == null) {
                Log.w(LOG_TAG, "login or provider is unknown");
                return false;
            }
            boolean authenticated;
            // A Motorola account needs only a valid Motorola token. Other providers also need a
            // valid provider token.
            if (provider == MotoAccount.Provider.Motorola) {
                authenticated = account.isCachedMotoAuthTokenValid();
            } else {
                authenticated = account.isCachedMotoAuthTokenValid()
                        && account.isCachedProviderAuthTokenValid();
            }
            Log.i(LOG_TAG, "account authenticated: " + authenticated);
            if (!authenticated) {
                if (provider == MotoAccount.Provider.Motorola) {
                    Intent confirmPassword = new Intent(this, ConfirmPasswordActivity.class);
                    // Starts password confirmation with the "hideUpButton" extra set to true.
                    confirmPassword.putExtra("hideUpButton", true);
                    startActivityForResult(confirmPassword, 0);
                    return true;
                } else {
                    MotoAccountManager mgr = MotoAccountManager.get(this);
                    ProviderAuthenticator auth = mgr.getProviderAuthenticator(provider);
                    if (auth != null) {
                        Intent intent = auth.newAccountAuthIntent(login);
                        if (intent != null) {
                            startActivityForResult(intent, 1);
                            return true;
                        }
                    }
                    // With no authenticator or intent, the method falls through to the
                    // verification check.
                    Log.e(LOG_TAG, provider + " provider support is not implemented");
                }
            }
            // Reached when tokens are valid or no provider auth intent exists. Account settings
            // for an unverified account are started without a result, so this screen still
            // finishes.
            boolean verified = account.isVerified();
            Log.i(LOG_TAG, "account verified: " + verified);
            if (!verified) {
                Intent settings = getMotoAccountManager().newAccountSettingsIntent();
                startActivity(settings);
            }
        } catch (AccountNotFoundException e) {
            Log.w(LOG_TAG, e.getMessage());
        }
        return started;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (DEBUG()) {
            Log.d(LOG_TAG, "got result=" + result + ", request=" + request +
                  ", data=" + data);
        }
        // Retries when password confirmation was not OK, and always after provider auth, whatever
        // the result. Either way the screen finishes.
        boolean retry = false;
        switch (request) {
            case 0:
                retry = (result != RESULT_OK);
                break;
            case 1:
                retry = true;
                break;
        }
        if (retry) {
            getMotoAccountManager().requestAccountAuthValidation();
        }
        finish();
    }

}

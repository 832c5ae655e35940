/*
 * Asks the user to re-enter the current account's password, with the email shown read-only, and
 * signs in with it. The sign-in button runs loginUser. It cancels when the account has no login,
 * shows an inline error for an empty password, and otherwise sends the request through the
 * inherited loginUser(email, password). Success comes either from onLoginResponseReceived or from
 * onAccountAuthChanged when the listener reports this email as authenticated; both call onSuccess.
 * The screen cancels with no account, when needPasswordConfirmation is false on resume, or when an
 * account is created or removed.
 */
package com.motorola.ccc.sso.ui.motorola;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.client.BaseClient;
import com.motorola.ccc.sso.client.LoginUser;
import com.motorola.ccc.sso.ui.LoginActivity;
import com.motorola.ccc.sso.ui.widget.PasswordEditor;
import com.motorola.ccc.util.StringUtils;

public class ConfirmPasswordActivity extends LoginActivity implements View.OnClickListener {
    private static final String LOG_TAG = "MotAcct.RetypePassword";

    private MotoAccount mAccount;
    private PasswordEditor mPasswordEditor;

    private static boolean DEBUG() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    private static boolean VERBOSE() {
        return Log.isLoggable(LOG_TAG, Log.VERBOSE);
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

        mAccount = getAccount();
        if (mAccount != null) {
            enableAccountChangeListener();
            initContentView();
        } else {
            Log.w(LOG_TAG, "found no account");
            onCancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // leave if the account does not need password confirmation
        if (!needPasswordConfirmation(mAccount)) {
            onCancel();
        }
    }

    private boolean shouldHideBackButton() {
        // Defaults to false; when the caller passes true, the custom back button is turned off.
        return getBoolExtra(getIntent(), "hideUpButton", false);
    }

    private void initContentView() {
        setContentView(R.layout.motoid_confirm_password);

        setCustomBackButtonEnabled(!shouldHideBackButton());

        final EditText emailEditor = (EditText) findViewById(R.id.email);
        emailEditor.setText(getEmail());
        // The field only displays the login; loginUser always reads getEmail() from mAccount,
        // never from this editor.
        emailEditor.setEnabled(false);

        mPasswordEditor = (PasswordEditor) findViewById(R.id.password_editor);
    }

    private void resetFocus() {
        findViewById(R.id.confirm_password_layout).requestFocus();
    }

    @Override
    public void onClick(View view) {
        hideKeyboard();
        resetFocus();

        final int id = view.getId();
        if (id == R.id.forgot_password_button) {
            startPasswordReset();
        } else if (id == R.id.sign_in_button) {
            loginUser();
        }
    }

    private void startPasswordReset() {
        startActivity(new Intent(this, ResetPasswordActivity.class));
    }

    private String getEmail() {
        return getLogin(mAccount);
    }

    private String getPassword() {
        return mPasswordEditor.getPassword();
    }

    private boolean validatePassword(String password) {
        boolean ok = true;
        if (TextUtils.isEmpty(password)) {
            ok = false;
            mPasswordEditor.setError(getString(R.string.motoid_inline_error_empty_password));
        }
        return ok;
    }

    private void loginUser() {
        final String email = getEmail();
        final String password = getPassword();

        // An account without a login cancels the screen instead of showing an inline error.
        if (TextUtils.isEmpty(email)) {
            onCancel();

        } else if (validatePassword(password)) {
            loginUser(email, password);
        }
    }

    @Override
    protected void onRequestSent(BaseClient.Request request) {
        showProgressDialog();
    }

    @Override
    protected void onLoginResponseReceived(LoginUser.Response response) {
        dismissProgressDialog();

        final ErrorCodes err = getResponseError(response);
        switch (err) {
            case None:
                onSuccess(response.getLogin());
                break;

            // A missing account, bad credentials and bad parameters all show the same
            // wrong-password message inline.
            case AccountNotFound:
            case InvalidCredsError:
            case InvalidParamsError:
                mPasswordEditor.setError(getString(R.string.motoid_inline_error_wrong_password));
                break;

            case NotAllowedError:
                // If confirmation is no longer needed, the screen cancels. Otherwise this case
                // falls through to the default error dialog.
                if (!needPasswordConfirmation(mAccount)) {
                    onCancel();
                    break;
                }

            default:
                showErrorDialog(err);
        }
    }

    @Override
    public void onAccountCreated(String name) {
        if (VERBOSE()) {
            Log.v(LOG_TAG, "account created: " + StringUtils.obfuscate(name));
        }
        onCancel();
    }

    @Override
    public void onAccountRemoved(String name) {
        if (VERBOSE()) {
            Log.v(LOG_TAG, "account removed: " + StringUtils.obfuscate(name));
        }
        onCancel();
    }

    @Override
    public void onAccountAuthChanged(String name, boolean isAuthenticated) {
        if (VERBOSE()) {
            Log.v(LOG_TAG, "account auth changed: " + isAuthenticated);
        }

        // success once the current account has been authenticated
        if ((name != null) && name.equalsIgnoreCase(getEmail()) && isAuthenticated) {
            // Events for other accounts, or where authentication was lost, are ignored. The name
            // from the event is passed on and may differ in case from getEmail().
            onSuccess(name);
        }
    }

}

/*
 * Lets the signed-in user change their account password from a form with a current-password editor
 * and a new-password editor. onClick routes the change button to changePassword, which validates
 * both fields locally and only then sends the request through the inherited two-argument
 * changePassword. The reply comes back in onLoginResponseReceived, which shows each server error
 * on the matching editor or in a dialog. The screen cancels when there is no account at creation,
 * when canChangePassword fails on resume, or when the listener reports an account being created or
 * removed.
 */
package com.motorola.ccc.sso.ui.motorola;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccount.Provider;
import com.motorola.ccc.sso.accounts.Utils.Validation;
import com.motorola.ccc.sso.client.BaseClient;
import com.motorola.ccc.sso.client.ChangePassword;
import com.motorola.ccc.sso.ui.LoginActivity;
import com.motorola.ccc.sso.ui.widget.PasswordEditor;
import com.motorola.ccc.util.StringUtils;

public class ChangePasswordActivity extends LoginActivity implements View.OnClickListener {
    private static final String LOG_TAG = "MotAcct.ChangePassword";

    /**
     * Set once in onCreate. canChangePassword reads it on every resume and on a NotAllowedError
     * reply.
     */
    private MotoAccount mAccount;
    private PasswordEditor mPasswordEditor;
    private PasswordEditor mNewPasswordEditor;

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
            // Enables the onAccountCreated and onAccountRemoved callbacks below, each of which
            // closes the screen.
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

        // leave if the password can no longer be changed
        if (!canChangePassword()) {
            onCancel();
        }
    }

    private void initContentView() {
        setContentView(R.layout.motoid_change_password);

        // don't hide the back button on this screen
        setCustomBackButtonEnabled(true);

        mPasswordEditor = (PasswordEditor) findViewById(R.id.current_password_editor);
        mPasswordEditor.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Editing the current password clears the new-password error, because the "same as
                // current" error depends on both fields.
                mNewPasswordEditor.resetError();
            }
        });

        mNewPasswordEditor = (PasswordEditor) findViewById(R.id.new_password_editor);
        mNewPasswordEditor.setOuterHint(
                getString(R.string.motoid_min_characters_hint, 6));
    }

    private void resetFocus() {
        findViewById(R.id.change_password_layout).requestFocus();
    }

    @Override
    public void onClick(View view) {
        // Closes the keyboard and moves focus to the layout before acting on the tap; taps on
        // other views are ignored.
        hideKeyboard();
        resetFocus();

        final int id = view.getId();
        if (id == R.id.forgot_password_button) {
            startPasswordReset();
        } else if (id == R.id.change_password_button) {
            changePassword();
        }
    }

    private void startPasswordReset() {
        startActivity(new Intent(this, ResetPasswordActivity.class));
    }

    /**
     * Returns if we can still change password.
     */
    private boolean canChangePassword() {
        // False makes onResume cancel. It also decides the dialog flag when the server answers
        // NotAllowedError.
        return getProvider(mAccount) == Provider.Motorola && isVerified(mAccount);
    }

    private String getPassword() {
        return mPasswordEditor.getPassword();
    }

    private String getNewPassword() {
        return mNewPasswordEditor.getPassword();
    }

    private boolean validatePassword(String password) {
        boolean ok = true;
        if (TextUtils.isEmpty(password)) {
            ok = false;
            mPasswordEditor.setError(
                    getString(R.string.motoid_inline_error_empty_current_password));
        }
        return ok;
    }

    private boolean validateNewPassword(String newPassword, String currentPassword) {
        boolean ok = true;

        final Validation.Result result = Validation.validatePassword(newPassword, this);
        if (result.status != Validation.Status.Ok) {
            ok = false;

            // An Empty status gets a local message; every other failed status shows the
            // validator's own error text.
            final String errMsg = (result.status == Validation.Status.Empty)
                    ? getString(R.string.motoid_inline_error_empty_new_password)
                    : result.error;
            mNewPasswordEditor.setError(errMsg);

        } else if (TextUtils.equals(newPassword, currentPassword)) {
            ok = false;
            mNewPasswordEditor.setError(
                    getString(R.string.motoid_inline_error_new_password_same_as_current));
        }

        return ok;
    }

    private void changePassword() {
        final String password = getPassword();
        final String newPassword = getNewPassword();

        // The non-short-circuit & runs both validators, so both editors can show their errors at
        // once. Example: an empty current password plus a too-short new one marks both fields,
        // where && would have stopped after the first.
        if (validatePassword(password) & validateNewPassword(newPassword, password)) {
            changePassword(password, newPassword);
        }
    }

    @Override
    protected void onRequestSent(BaseClient.Request request) {
        // The progress dialog opens when the request is sent and is dismissed first thing in the
        // response handler.
        showProgressDialog();
    }

    @Override
    protected void onLoginResponseReceived(ChangePassword.Response response) {
        dismissProgressDialog();

        final ErrorCodes err = getResponseError(response);
        switch (err) {
            case None:
                onSuccess();
                break;

            case InvalidCredsError:
                // A wrong current password shows inline on that field; the screen stays open for
                // another try.
                mPasswordEditor.setError(getString(R.string.motoid_inline_error_wrong_password));
                break;

            case InvalidParamsError:
                mNewPasswordEditor.setError(getString(R.string.motoid_error_invalid_input_params_nocode));
                break;

            case NotAllowedError:
                // Passes true only when the account no longer meets canChangePassword, the same
                // condition that makes onResume cancel.
                showErrorDialog(err, !canChangePassword());
                break;

            default:
                showErrorDialog(err);
        }
    }

    private void onSuccess() {
        // RESULT_OK is recorded before the confirmation dialog appears; the dialog's OK button has
        // no listener of its own.
        setResult(RESULT_OK);
        showCustomDialog(new AlertDialog.Builder(this)
                        .setTitle(R.string.motoid_password_changed_dialog_title)
                        .setMessage(getString(R.string.motoid_password_changed_dialog_text))
                        .setPositiveButton(R.string.ok, null),
                true);
    }

    @Override
    public void onAccountCreated(String name) {
        if (VERBOSE()) {
            Log.v(LOG_TAG, "account created: " + StringUtils.obfuscate(name));
        }
        // Any change in the set of accounts makes mAccount unreliable, so the screen cancels.
        onCancel();
    }

    @Override
    public void onAccountRemoved(String name) {
        if (VERBOSE()) {
            Log.v(LOG_TAG, "account removed: " + StringUtils.obfuscate(name));
        }
        onCancel();
    }
}

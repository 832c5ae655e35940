/*
 * Sign-up screen that collects a name, an email and a password, and creates an account through the
 * LoginActivity base class. onCreate calls onCancel and stops when the Motorola provider is
 * unsupported; otherwise it builds the form with the email prefilled from the "login" extra. The
 * sign-up click validates all three fields. If an account already exists, it first logs out, and
 * onLogoutResponseReceived retries createUser once no account remains. onLoginResponseReceived
 * turns the create result into an inline field error, an error dialog, another logout, or a
 * success dialog that returns the login with RESULT_OK.
 */
package com.motorola.ccc.sso.ui.motorola;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.Utils;
import com.motorola.ccc.sso.client.BaseClient;
import com.motorola.ccc.sso.client.CreateUser;
import com.motorola.ccc.sso.client.LogoutUser;
import com.motorola.ccc.sso.ui.LoginActivity;
import com.motorola.ccc.sso.ui.widget.PasswordEditor;

public class SignUpActivity extends LoginActivity implements View.OnClickListener {

    private static boolean DEBUG() {
        return Log.isLoggable("MotAcct.SignUp",Log.DEBUG);
    }

    @Override
    protected String logTag() {
        return "MotAcct.SignUp";
    }

    private EditText mNameEditor;
    private EditText mEmailEditor;
    /**
     * The password is read through the widget's getPassword and is not trimmed like the name and
     * email. Its errors go through the widget's own setError.
     */
    private PasswordEditor mPasswordEditor;

    private TextView mNameError;
    private TextView mEmailError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG()) Log.d(logTag(), "started");

        if (!isProviderSupported(MotoAccount.Provider.Motorola)) {
            Log.w(logTag(), MotoAccount.Provider.Motorola + " provider is not supported");
            onCancel();
            return;
        }

        initContentView();
    }

    private void initContentView() {

        setContentView(R.layout.motoid_sign_up);

        setCustomBackButtonEnabled(true);

        mNameError = (TextView)findViewById(R.id.name_error);
        mEmailError = (TextView)findViewById(R.id.email_error);

        mNameEditor = (EditText)findViewById(R.id.name);
        // The name is capped at 100 characters and the email at 128. Extra input is dropped by the
        // filters.
        mNameEditor.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(100)
        });

        mEmailEditor = (EditText)findViewById(R.id.email);
        mEmailEditor.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(128)
        });

        replaceText(mEmailEditor, getStringExtra(getIntent(), "login"));

        mPasswordEditor = (PasswordEditor)findViewById(R.id.password_editor);
        // The number 6 fills only the hint text shown with the password editor.
        mPasswordEditor.setOuterHint(getString(R.string.motoid_min_characters_hint, Integer.valueOf(6)));

        TextWatcher listener = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty
            }

            @Override
            public void afterTextChanged(Editable s) {

                // One watcher serves both fields, so the edited field is found by comparing the
                // Editable's hashCode with each field's text. Name is tested first, so when both
                // hashes match, only the name error is cleared.
                int hash = s.hashCode();
                if (mNameEditor.getText().hashCode() == hash) {
                    hideNameError();
                }
                else if (mEmailEditor.getText().hashCode() == hash) {
                    hideEmailError();
                }
            }
        };

        // The password editor is not attached to this watcher, so its error is not cleared by
        // typing here.
        mNameEditor.addTextChangedListener(listener);
        mEmailEditor.addTextChangedListener(listener);
    }

    private void resetFocus() {
        findViewById(R.id.sign_up_layout).requestFocus();
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        resetFocus();
        if (v.getId() == R.id.sign_up_button) {
            createUser();
        }
    }

    private void showNameError(String msg) {
        mNameError.setText(msg);
    }

    private void hideNameError() {
        showNameError(null);
    }

    private void showEmailError(String msg) {
        mEmailError.setText(msg);
    }

    private void hideEmailError() {
        showEmailError(null);
    }

    private String getName() {
        return getTrimmedText(mNameEditor);
    }

    private String getEmail() {
        return getTrimmedText(mEmailEditor);
    }

    private String getPassword() {
        return mPasswordEditor.getPassword();
    }

    private boolean validateName(String name) {
        Utils.Validation.Result result = Utils.Validation.validateName(name, this);
        if (result.status != Utils.Validation.Status.Ok) {
            showNameError(result.error);
            return false;
        }
        return true;
    }

    private boolean validateEmail(String email) {
        Utils.Validation.Result result = Utils.Validation.validateEmail(email, this);
        if (result.status != Utils.Validation.Status.Ok) {
            showEmailError(result.error);
            return false;
        }
        return true;
    }

    private boolean validatePassword(String pwd) {
        Utils.Validation.Result result = Utils.Validation.validatePassword(pwd, this);
        if (result.status != Utils.Validation.Status.Ok) {
            mPasswordEditor.setError(result.error);
            return false;
        }
        return true;
    }

    private void createUser() {
        String name = getName();
        String email = getEmail();
        String pwd = getPassword();

        // Non-short-circuit AND so that every field shows its error
        if (validateName(name) & validateEmail(email) & validatePassword(pwd)) {

            // Logging out comes first. onLogoutResponseReceived then calls createUser() again,
            // which rereads and revalidates the fields before creating.
            if (accountExists()) {
                logoutUser();
            }
            else {
                // This is the three-argument overload from the base class. The progress dialog
                // appears from onRequestSent, not here.
                createUser(name, email, pwd);
            }
        }
    }

    @Override
    protected void onRequestSent(BaseClient.Request request) {
        // Runs for create and logout requests alike, and each response handler dismisses the
        // dialog first.
        showProgressDialog();
    }

    @Override
    protected void onLoginResponseReceived(CreateUser.Response response) {
        dismissProgressDialog();

        ErrorTranslator.ErrorCodes code = getResponseError(response);

        switch(code) {

            case None:
                onSuccess(response.getLogin());
                break;

            // Server-reported conflicts on the email or name go inline under that field rather
            // than into a dialog.
            case AlreadyExists:
                showEmailError(getString(R.string.motoid_inline_error_email_already_taken));
                break;

            case InvalidNameFormatError:
                showNameError(getString(R.string.motoid_inline_error_bad_name_format));
                break;
                
            case InvalidParamsError:
                showErrorDialog(getString(R.string.motoid_error_invalid_input_params_nocode));
                break;
                
            case NotAllowedError:
                // The request is rejected while a user is logged in;
                // in this case log the user out and retry
                if (accountExists()) {
                    logoutUser();
                    break;
                }
                // With no account present, NotAllowedError gets the generic dialog for its code.
                showErrorDialog(code);
                break;

            default:
                showErrorDialog(code);
                break;
        }
    }

    @Override
    protected void onLogoutResponseReceived(LogoutUser.Response response) {
        dismissProgressDialog();

        ErrorTranslator.ErrorCodes code = getResponseError(response);

        switch(code) {
            case None:
                // After logging out, retry creating the user.
                // If an account still exists, report an error instead of looping.
                if (accountExists()) {
                    showErrorDialog(ErrorTranslator.ErrorCodes.InternalError);
                }
                else {
                    // The current field values are read and validated again rather than reusing
                    // the ones sent before the logout.
                    createUser();
                }
                break;
            default:
                showErrorDialog(code);
                break;
        }
    }

    @Override
    protected void onSuccess(String login) {

        // A successful response with an empty login fails this assertion before any result is set.
        Utils.Assert.assertArgNotEmpty(login, "email is empty");

        Intent intent = new Intent();
        intent.putExtra("login", login);
        // The result carries the login as the "login" extra and is set before the completion
        // dialog, whose text is rendered as HTML.
        setResult(RESULT_OK, intent);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.motoid_sign_up_complete_dialog_title)
            .setMessage(Html.fromHtml(getString(R.string.motoid_sign_up_complete_dialog_text, login)))
            .setPositiveButton(R.string.ok, null);
        showCustomDialog(builder, true);
    }

}

/*
 * Screen that asks for an email address and requests a password-reset email for it. onCreate calls
 * onCancel and stops when the Motorola provider is unsupported. Otherwise it registers for the
 * reset-password response action and builds the form. A click on the send button trims and
 * validates the email, then starts a request through the user auth client and keeps it in
 * mRequest. onResponseReceived dismisses the progress dialog and maps the response to an error
 * code. It then shows either a result dialog, after setting RESULT_OK with the login, or an error
 * dialog, and clears mRequest.
 */
package com.motorola.ccc.sso.ui.motorola;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.Utils;
import com.motorola.ccc.sso.client.ResetPassword;
import com.motorola.ccc.sso.ui.MotoAccountActivity;

public class ResetPasswordActivity extends MotoAccountActivity implements View.OnClickListener {

    /**
     * Checked on each call, so debug logging follows the current level of the
     * "MotAcct.ResetPassword" tag at that moment.
     */
    private static boolean DEBUG() {
        return Log.isLoggable("MotAcct.ResetPassword",Log.DEBUG);
    }

    @Override
    protected String logTag() {
        return "MotAcct.ResetPassword";
    }

    private EditText mEmailEditor;
    private TextView mEmailError;

    /**
     * Last reset request sent. It is set in sendEmail, passed to hasPendingRequest to refuse a
     * second send, and set back to null when a reset-password response arrives.
     */
    private ResetPassword.Request mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG()) Log.d(logTag(), "started");

        // Returning here skips registering the receiver and setting the layout, so no views or
        // listeners exist afterwards.
        if (!isProviderSupported(MotoAccount.Provider.Motorola)) {
            Log.w(logTag(), MotoAccount.Provider.Motorola + " provider is not supported");
            onCancel();
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.ccc.sso.client.reset.password.response");

        // Registered before the layout is built and before any request can be sent, so the reply
        // broadcast can reach onResponseReceived.
        enableResponseReceiver(filter);

        initContentView();
    }

    private void initContentView() {

        setContentView(R.layout.motoid_reset_password);

        setCustomBackButtonEnabled(true);

        mEmailError = (TextView)findViewById(R.id.email_error);

        mEmailEditor = (EditText)findViewById(R.id.email);
        // The filter drops characters beyond 128, whether typed or pasted.
        mEmailEditor.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(128)
        });

        // The "login" intent extra wins. Only when it is null or empty does the current account's
        // login fill the field.
        String login = getStringExtra(getIntent(), "login");
        if (TextUtils.isEmpty(login)) {
            login = getLogin(getAccount());
        }
        replaceText(mEmailEditor, login);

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
                // Any edit clears the message left by validateEmail, so a stale error is not shown
                // beside changed text.
                hideEmailError();
            }
        };

        mEmailEditor.addTextChangedListener(listener);
    }

    private void resetFocus() {
        findViewById(R.id.reset_password_layout).requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Keyboard hiding and the focus move happen on every click, before the button id is
        // checked.
        hideKeyboard();
        resetFocus();
        if (v.getId() == R.id.send_email_button) {
            sendEmail();
        }
    }

    private void showEmailError(String msg) {
        mEmailError.setText(msg);
    }

    private void hideEmailError() {
        // Setting null text empties the error view, which is how the error is hidden.
        showEmailError(null);
    }

    private String getEmail() {
        return getTrimmedText(mEmailEditor);
    }

    private boolean validateEmail(String email) {
        Utils.Validation.Result result = Utils.Validation.validateEmail(email, this);
        // Any status other than Ok shows the validator's message under the field and stops the
        // send before any request is made.
        if (result.status != Utils.Validation.Status.Ok) {
            showEmailError(result.error);
            return false;
        }
        return true;
    }

    private void sendEmail() {
        String login = getEmail();
        if (validateEmail(login)) {

            // A repeated click while the earlier request is pending only logs a warning: no new
            // request and no dialog.
            if (hasPendingRequest(mRequest)) {
                Log.w(logTag(), "still waiting for a previous request to be processed");
            }
            else {
                if (DEBUG()) Log.d(logTag(), "request to send password reset email");

                mRequest = getUserAuthClient().resetPassword(login);
                // A null request is reported as an internal error. Otherwise the progress dialog
                // stays up until onResponseReceived dismisses it.
                if (mRequest != null) {
                    showProgressDialog();
                    addPendingRequest(mRequest);
                }
                else {
                    onRequestSendingError();
                }
            }
        }
    }

    private void onRequestSendingError() {
        showErrorDialog(ErrorTranslator.ErrorCodes.InternalError);
    }

    @Override
    protected void onResponseReceived(Intent intent) {
        String action = intent.getAction();
        if (DEBUG()) Log.d(logTag(), "got response " + action);
        // Dismissed before the action is checked, so any delivered response clears the progress
        // dialog.
        dismissProgressDialog();

        if ("com.motorola.ccc.sso.client.reset.password.response".equals(action)) {
            ResetPassword.Response response = ResetPassword.Response.fromIntent(intent);
            ErrorTranslator.ErrorCodes code = getResponseError(response);

            switch(code) {

                // InvalidParamsError is handled like None, so the user sees the email-sent dialog
                // in both cases.
                case None:
                case InvalidParamsError:
                    onSuccess(response.getLogin(), true);
                    break;

                // An unverified account still counts as success but shows the
                // verification-required text instead.
                case AccountUnverifiedError:
                    onSuccess(response.getLogin(), false);
                    break;

                default:
                    showErrorDialog(code);
            }

            mRequest = null;
        }
    }

    /**
     * RESULT_OK with the email as the "login" extra is set before the dialog appears. emailSent
     * picks which string resource the email is formatted into, and the result is rendered as HTML.
     */
    private void onSuccess(String email, boolean emailSent) {
        Intent intent = new Intent();
        intent.putExtra("login", email);
        setResult(RESULT_OK, intent);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(Html.fromHtml(getString(
                emailSent ?
                    R.string.motoid_password_reset_email_sent_dialog_text :
                    R.string.motoid_verification_required_dialog_text, email)))
            .setPositiveButton(R.string.ok, null);
        showCustomDialog(builder, true);
    }

}

/*
 * Sign-in screen that shows a Motorola email/password panel and a Google sign-in panel, each only
 * when its provider is supported. Taps go to password reset, sign-up, Motorola login or provider
 * login. Reset, sign-up and provider login are started for a result with request codes 0, 1 and 2,
 * and onActivityResult routes on those codes. Motorola login first validates both fields. It then
 * either accepts an account that is already signed in, logs out a different one, or sends a login
 * request. The base class calls back when a request is sent and when a login or logout response
 * arrives, and these callbacks drive the progress dialog and error display.
 */
package com.motorola.ccc.sso.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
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
import com.motorola.ccc.sso.accounts.ProviderAuthenticator;
import com.motorola.ccc.sso.accounts.Utils;
import com.motorola.ccc.sso.client.BaseClient;
import com.motorola.ccc.sso.client.LoginUser;
import com.motorola.ccc.sso.client.LogoutUser;
import com.motorola.ccc.sso.ui.motorola.ResetPasswordActivity;
import com.motorola.ccc.sso.ui.motorola.SignUpActivity;
import com.motorola.ccc.sso.ui.widget.PasswordEditor;

import java.util.HashMap;
import java.util.Map;

public class MultiProviderLoginActivity extends LoginActivity implements View.OnClickListener {

    private static final String LOG_TAG = "MotAcct.MultiLogin";

    /**
     * Maps third-party button view ids to providers. onClick checks this map after the Motorola
     * buttons, so a new third-party button also needs an entry here.
     */
    private static final Map<Integer, MotoAccount.Provider> s3rdPartyMap =
            new HashMap<Integer, MotoAccount.Provider>() {{
                put(R.id.google_sign_in_button, MotoAccount.Provider.Google);
            }};

    private TextView mError;
    private TextView mEmailError;
    private EditText mEmailEditor;
    private PasswordEditor mPasswordEditor;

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

        if (DEBUG()) Log.d(LOG_TAG, "started");

        initContentView();
    }

    private void initContentView() {
        setContentView(R.layout.motoid_sign_in);

        setCustomBackButtonEnabled(true);

        boolean isMotorolaSupported = isProviderSupported(MotoAccount.Provider.Motorola);
        boolean is3rdPartySupported = isProviderSupported(MotoAccount.Provider.Google);

        View motoSignInPanel = findViewById(R.id.moto_sign_in_panel);
        View motoSignUpPanel = findViewById(R.id.moto_sign_up_panel);
        View thirdPartySignInPrompt = findViewById(R.id.third_party_sign_in_prompt);
        View thirdPartySignInPanel = findViewById(R.id.third_party_sign_in_panel);

        motoSignInPanel.setVisibility(isMotorolaSupported ? View.VISIBLE : View.GONE);
        motoSignUpPanel.setVisibility(isMotorolaSupported ? View.VISIBLE : View.GONE);

        // The prompt shows only when both kinds of sign-in are offered; a Google-only screen shows
        // the panel without it.
        thirdPartySignInPrompt.setVisibility(
                (isMotorolaSupported && is3rdPartySupported) ? View.VISIBLE : View.GONE);
        thirdPartySignInPanel.setVisibility(is3rdPartySupported ? View.VISIBLE : View.GONE);

        mError = (TextView)findViewById(R.id.moto_sign_in_error);

        mEmailError = (TextView)findViewById(R.id.email_error);
        mEmailEditor = (EditText)findViewById(R.id.email);
        // Limits typed email input to 128 characters.
        InputFilter[] inputFilters = new InputFilter[] { new InputFilter.LengthFilter(128) };
        mEmailEditor.setFilters(inputFilters);
        // Prefills the email from the launching intent's "login" extra when it is non-empty.
        String email = getStringExtra(getIntent(), "login");
        if (!TextUtils.isEmpty(email)) {
            mEmailEditor.setText(email);
        }

        mPasswordEditor = (PasswordEditor)findViewById(R.id.password_editor);
        // The watcher is attached only when the Motorola panel is visible, because only that
        // panel's fields can show errors.
        if (isMotorolaSupported) {
            TextWatcher listener = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // One listener serves both the email and password fields. The email error is
                    // cleared only when the edited text hashes the same as the email field's text.
                    // Any edit in either field clears the general error.
                    if (mEmailEditor.getText().hashCode() == s.hashCode()) {
                        hideEmailError();
                    }
                    hideError();
                }
            };
            mEmailEditor.addTextChangedListener(listener);
            mPasswordEditor.setTextChangedListener(listener);
        }
    }

    private void resetFocus() {
        View signInLayout = findViewById(R.id.sign_in_layout);
        signInLayout.requestFocus();
    }

    @Override
    public void onClick(View view) {
        // Closes the keyboard and moves focus to the layout before handling any button.
        hideKeyboard();
        resetFocus();
        int id = view.getId();
        if (id == R.id.forgot_password_button) {
            startPasswordReset();
        }
        if (id == R.id.moto_sign_in_button) {
            loginUser();
        } else if (id == R.id.moto_sign_up_button) {
            startMotoSignUp();
        } else if (s3rdPartyMap.containsKey(id)) {
            start3rdPartyLogin(s3rdPartyMap.get(id));
        }
    }

    private void startPasswordReset() {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        // Passes the email only if it validates; otherwise the extra is null and the next screen
        // gets no prefill.
        intent.putExtra("login", getValidEmail());
        startActivityForResult(intent, 0);
    }

    private void startMotoSignUp() {
        Intent intent = new Intent(this, SignUpActivity.class);
        intent.putExtra("login", getValidEmail());
        startActivityForResult(intent, 1);
    }

    /**
     * On M and later, Google login needs GET_ACCOUNTS_PRIVILEGED or else GET_ACCOUNTS. If neither
     * is granted, this method shows a rationale or requests GET_ACCOUNTS with code 1 and stops.
     * onRequestPermissionsResult calls it again once the permission is granted. Otherwise it asks
     * the provider's authenticator for a login intent and starts it with code 2. Nothing happens
     * if no authenticator is returned.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void start3rdPartyLogin(MotoAccount.Provider provider) {
        //Check if app has the necessary permissions to proceed.
        //permissions are mandatory only for Google as provider in our case
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && provider == MotoAccount.Provider.Google
            && checkSelfPermission
                    (Manifest.permission.GET_ACCOUNTS_PRIVILEGED) != PackageManager.PERMISSION_GRANTED) {
            //permission is not granted at all.Need to Request Permission
            if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale
                        (Manifest.permission.GET_ACCOUNTS)) {
                    showContactsPermissionRationale(this);
                } else {
                    // No explanation needed, we can request the permission.
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                            1);
                }
                // Login continues only from the permission callback, never in this call.
                return;
            }
            //permission is already granted.
            else {
                if (DEBUG()) Log.d(LOG_TAG, "Permission available.Continuing with Id creation");
            }
        }
        ProviderAuthenticator auth = getMotoAccountManager().getProviderAuthenticator(provider);
        if (auth != null) {
            Intent intent = auth.newAccountLoginIntent(null);
            if (intent != null) {
                startActivityForResult(intent, 2);
            } else {
                Log.w(LOG_TAG, provider + " provider is not supported");
            }
        }
    }

    /**
     * Request code 0 is password reset, which may return a corrected email. Codes 1 and 2 are
     * sign-up and provider login, which complete sign-in with the returned login. Code 100 just
     * closes this screen.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (DEBUG()) Log.d(LOG_TAG, "got result=" + result + ", request=" + request);
        switch (request) {
            case 0:
                if (result == Activity.RESULT_OK) {
                    String email = getStringExtra(data, "login");
                    // The password is cleared only when the returned email is non-empty and
                    // replaceText reports that the field was changed.
                    if (!TextUtils.isEmpty(email) && replaceText(mEmailEditor, email)) {
                        mPasswordEditor.resetPassword();
                    }
                }
                break;

            case 1:
            case 2:
                if (result == Activity.RESULT_OK) {
                    onSuccess(getStringExtra(data, "login"));
                }
                break;

            case 100:
                finish();
                break;
        }
    }

    //call back for permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Code 1 matches the GET_ACCOUNTS request above. If the permission is denied and no
        // rationale should be shown, as after "don't ask again", the user is sent to a settings
        // dialog. Otherwise the screen finishes.
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    start3rdPartyLogin(MotoAccount.Provider.Google);
                }else{
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                        showGoToSettingsDialog(this);
                    }else {
                        finish();
                    }
                }
                break;
            default:
                Log.e(LOG_TAG, "Error: Invalid request Code");
        }
    }

    /**
     * Does nothing when the text is unchanged. A non-empty error replaces the sign-in prompt, and
     * a null or empty one restores it. INVISIBLE rather than GONE keeps the layout from shifting.
     */
    private void showError(String error) {
        if (!TextUtils.equals(mError.getText(), error)) {
            boolean hasError = !TextUtils.isEmpty(error);
            mError.setText(error);
            mError.setVisibility(hasError ? View.VISIBLE : View.INVISIBLE);

            TextView title = (TextView) findViewById(R.id.moto_sign_in_prompt);
            title.setVisibility(hasError ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void hideError() {
        showError(null);
    }

    private void showEmailError(String error) {
        // Only sets the text, so passing null clears the email error without touching its
        // visibility.
        mEmailError.setText(error);
    }

    private void hideEmailError() {
        showEmailError(null);
    }

    private String getEmail() {
        return getTrimmedText(mEmailEditor);
    }

    private String getPassword() {
        return mPasswordEditor.getPassword();
    }

    /**
     * Returns null when validation fails, so reset and sign-up never receive a bad address.
     */
    private String getValidEmail() {
        String email = getEmail();
        if (Utils.Validation.validateEmail(email, this).status != Utils.Validation.Status.Ok) {
            email = null;
        }
        return email;
    }

    private boolean validateEmail(String email) {
        Utils.Validation.Result result = Utils.Validation.validateEmail(email, this);
        if (result.status != Utils.Validation.Status.Ok) {
            showEmailError(result.error);
            return false;
        }
        return true;
    }

    private boolean validatePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            String error = getString(R.string.motoid_inline_error_empty_password);
            mPasswordEditor.setError(error);
            return false;
        }
        return true;
    }

    private void loginUser() {
        String email = getEmail();
        String password = getPassword();
        // The non-short-circuit & runs both validators, so email and password errors can appear
        // together.
        if (validateEmail(email) & validatePassword(password)) {
            // If an account already exists and the same email is signed in with Motorola, sign-in
            // succeeds at once. Otherwise that account is logged out, and onLogoutResponseReceived
            // calls loginUser again.
            if (accountExists()) {
                if (isUserLoggedIn(email, MotoAccount.Provider.Motorola)) {
                    onSuccess(email);
                } else {
                    logoutUser();
                }
            } else {
                loginUser(email, password);
            }
        }
    }

    @Override
    protected void onRequestSent(BaseClient.Request request) {
        showProgressDialog();
    }

    /**
     * Dismisses the dialog shown in onRequestSent. Account-not-found, bad-parameter and
     * bad-credential errors become the inline wrong-credentials message. Other errors get a
     * dialog.
     */
    @Override
    protected void onLoginResponseReceived(LoginUser.Response response) {
        dismissProgressDialog();
        ErrorTranslator.ErrorCodes error = getResponseError(response);

        switch (error) {
            case None:
                onSuccess(response.getLogin());
                break;

            case AccountNotFound:
            case InvalidParamsError:
            case InvalidCredsError:
                showError(getString(R.string.motoid_inline_error_wrong_credentials));
                break;

            // Handled like the existing-account check in loginUser: accept the signed-in user or
            // log out first. With no account, the error dialog is shown.
            case NotAllowedError:
                if (accountExists()) {
                    String email = getEmail();
                    if (isUserLoggedIn(email, MotoAccount.Provider.Motorola)) {
                        onSuccess(email);
                    } else {
                        logoutUser();
                    }
                } else {
                    showErrorDialog(error);
                }
                break;

            default:
                showErrorDialog(error);
        }
    }

    @Override
    protected void onLogoutResponseReceived(LogoutUser.Response response) {
        dismissProgressDialog();
        ErrorTranslator.ErrorCodes error = getResponseError(response);

        switch (error) {
            case None:
                // If the account still exists after a successful logout, an internal error is
                // shown instead of calling loginUser. That call would only log out again.
                if (accountExists()) {
                    showErrorDialog(ErrorTranslator.ErrorCodes.InternalError);
                } else {
                    loginUser();
                }
                break;
            default:
                showErrorDialog(error);
        }
    }
}

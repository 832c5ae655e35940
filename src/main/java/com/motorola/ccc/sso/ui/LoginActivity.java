/*
 * Base screen for account actions that sends one auth request at a time and routes the matching
 * broadcast reply to subclass hooks. onCreate registers a receiver for four response actions. Each
 * request method (createUser, both loginUser forms, logoutUser, changePassword) is refused while
 * mRequest is still pending; otherwise it gets a request from the auth client and stores it
 * through onSendingRequest. onResponseReceived turns the intent into a typed response, accepts it
 * only when it is valid and matches mRequest, calls the matching hook, and then clears mRequest so
 * the next request can go out. Subclasses override the empty hooks and call onSuccess to hand the
 * login back to their caller.
 */
package com.motorola.ccc.sso.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.Utils;
import com.motorola.ccc.sso.client.BaseClient;
import com.motorola.ccc.sso.client.ChangePassword;
import com.motorola.ccc.sso.client.CreateUser;
import com.motorola.ccc.sso.client.LoginUser;
import com.motorola.ccc.sso.client.LogoutUser;
import com.motorola.ccc.util.StringUtils;

public abstract class LoginActivity extends MotoAccountActivity {

    /**
     * Checked on every call, so debug logging can be turned on or off per tag while the app runs.
     */
    private static boolean DEBUG(String logTag) {
        return Log.isLoggable(logTag, Log.DEBUG);
    }

    /**
     * The only request whose reply is accepted. onSendingRequest sets it, and it is cleared once a
     * matching reply is handled; replies that don't match leave it unchanged.
     */
    private BaseClient.Request mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These four actions are the four branches of onResponseReceived, so a reply with any
        // other action never reaches this activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.ccc.sso.client.create.response");
        intentFilter.addAction("com.motorola.ccc.sso.client.login.response");
        intentFilter.addAction("com.motorola.ccc.sso.client.change.password.response");
        intentFilter.addAction("com.motorola.ccc.sso.client.logout.response");
        enableResponseReceiver(intentFilter);
    }

    /**
     * True only when login is non-empty, provider is non-null and both equal the current account's
     * values; the login match ignores case, so "A@x" matches "a@x".
     */
    protected boolean isUserLoggedIn(String login, MotoAccount.Provider provider) {
        boolean loggedIn = false;
        if (!TextUtils.isEmpty(login) && provider != null) {
            MotoAccount account = getAccount();
            if (login.equalsIgnoreCase(getLogin(account))
                    && provider == getProvider(account)) {
                loggedIn = true;
            }
        }
        return loggedIn;
    }

    // Client
    protected void createUser(String userName, String login, String password) {
        if (DEBUG(logTag())) {
            Log.d(logTag(), "request to create user: " + StringUtils.obfuscate(login));
        }
        // A second request made while one is pending is dropped, not queued: the caller only gets
        // onNewRequestCancelled, and the same rule holds in every request method below.
        if (hasPendingRequest()) {
            onNewRequestCancelled();
        } else {
            BaseClient.Request request = getUserAuthClient().createUser(userName, login, password);
            onSendingRequest(request);
        }
    }

    // Client
    protected void loginUser(String login, String password) {
        if (DEBUG(logTag())) {
            Log.d(logTag(), "request to login user: " + StringUtils.obfuscate(login));
        }
        if (hasPendingRequest()) {
            onNewRequestCancelled();
        } else {
            BaseClient.Request request = getUserAuthClient().loginUser(login, password);
            onSendingRequest(request);
        }
    }

    // Client
    protected void loginUser(String login, String providerAuthToken, MotoAccount.Provider provider) {
        if (DEBUG(logTag())) {
            Log.d(logTag(), "request to login user: " + StringUtils.obfuscate(login));
        }
        if (hasPendingRequest()) {
            onNewRequestCancelled();
        } else {
            BaseClient.Request request = getUserAuthClient().loginUser(login, providerAuthToken, provider);
            onSendingRequest(request);
        }
    }

    // Client
    protected void logoutUser() {
        if (DEBUG(logTag())) {
            Log.d(logTag(), "request to logout user");
        }
        if (hasPendingRequest()) {
            onNewRequestCancelled();
        } else {
            BaseClient.Request request = getUserAuthClient().logoutUser();
            onSendingRequest(request);
        }
    }

    // Client
    protected void changePassword(String password, String newPassword) {
        if (DEBUG(logTag())) {
            Log.d(logTag(), "request to change user password");
        }
        if (hasPendingRequest()) {
            onNewRequestCancelled();
        } else {
            BaseClient.Request request = getUserAuthClient().changePassword(password, newPassword);
            onSendingRequest(request);
        }
    }

    protected boolean hasPendingRequest() {
        return hasPendingRequest(mRequest);
    }

    /**
     * The request is stored even when null, so a failed send replaces the previous one. A null
     * result means nothing was sent, so an internal-error dialog is shown instead of calling
     * onRequestSent.
     */
    private void onSendingRequest(BaseClient.Request request) {
        mRequest = request;
        if (mRequest != null) {
            addPendingRequest(mRequest);
            onRequestSent(mRequest);
        } else {
            onRequestSendingError();
        }
    }

    protected void onNewRequestCancelled() {
        Log.w(logTag(), "new request cancelled, since other request is in progress");
    }

    protected void onRequestSendingError() {
        showErrorDialog(ErrorTranslator.ErrorCodes.InternalError);
    }

    protected void onRequestSent(BaseClient.Request request) {
        // to be overridden
    }

    /**
     * Create, login and change-password replies all use the name onLoginResponseReceived; the
     * static type of the response picks the overload.
     */
    protected void onLoginResponseReceived(CreateUser.Response response) {
        // to be overridden
    }

    protected void onLoginResponseReceived(LoginUser.Response response) {
        // to be overridden
    }

    protected void onLoginResponseReceived(ChangePassword.Response response) {
        // to be overridden
    }

    protected void onLogoutResponseReceived(LogoutUser.Response response) {
        // to be overridden
    }

    @Override
    // Client
    protected void onResponseReceived(Intent intent) {
        String action = intent.getAction();
        if (DEBUG(logTag())) {
            Log.d(logTag(), "got response " + action);
        }
        // Stays false when the action is unknown, the response is invalid, or the response belongs
        // to another request. In those cases mRequest is kept and still waits for its own reply.
        boolean processed = false;
        if ("com.motorola.ccc.sso.client.create.response".equals(action)) {
            CreateUser.Response response = CreateUser.Response.fromIntent(intent);
            if (BaseClient.Response.isValid(response) && response.matches(mRequest)) {
                onLoginResponseReceived(response);
                processed = true;
            }
        } else if ("com.motorola.ccc.sso.client.login.response".equals(action)) {
            LoginUser.Response response = LoginUser.Response.fromIntent(intent);
            if (BaseClient.Response.isValid(response) && response.matches(mRequest)) {
                onLoginResponseReceived(response);
                processed = true;
            }
        } else if ("com.motorola.ccc.sso.client.change.password.response".equals(action)) {
            ChangePassword.Response response = ChangePassword.Response.fromIntent(intent);
            if (BaseClient.Response.isValid(response) && response.matches(mRequest)) {
                onLoginResponseReceived(response);
                processed = true;
            }
        } else if ("com.motorola.ccc.sso.client.logout.response".equals(action)) {
            LogoutUser.Response response = LogoutUser.Response.fromIntent(intent);
            if (BaseClient.Response.isValid(response) && response.matches(mRequest)) {
                onLogoutResponseReceived(response);
                processed = true;
            }
        }
        if (processed) {
            mRequest = null;
        } else {
            Log.w(logTag(), "response was not processed");
        }
    }

    // MotoAccountActivity
    @Override
    public void onBackPressed() {
        // In suppressed UI mode the back press is swallowed, so the screen can't be left while
        // that mode is on.
        if (!isSuppressedUiMode()) { // ignore "back" press
            super.onBackPressed();
        }
    }

    /**
     * Asserts that login is non-empty, then returns RESULT_OK with the login under the "login"
     * extra and finishes, so the caller reads it back by that key.
     */
    protected void onSuccess(String login) {
        Utils.Assert.assertArgNotEmpty(login, "login is empty");
        Intent data = new Intent();
        data.putExtra("login", login);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

}

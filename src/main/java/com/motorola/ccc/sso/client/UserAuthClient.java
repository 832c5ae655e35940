/*
 * Client-side entry point that builds SSO requests, broadcasts them to the user auth service, and
 * lets callers listen for and send responses. Each request method creates the matching request
 * object and hands it to sendServiceRequest. It returns the object only if it passed validation
 * and was broadcast, otherwise null. Requests travel wrapped inside one service intent; responses
 * travel as their own intents through BSUtils local broadcasts, which registerResponseReceiver
 * subscribes to. The stored Context is used for every broadcast and receiver registration.
 */
package com.motorola.ccc.sso.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.MotoAccount;

public class UserAuthClient {
    private static final String LOG_TAG = "UserAuthClient";

    /**
     * Checked on every call, so changing the log level at runtime takes effect without a restart.
     */
    private static boolean VERBOSE() { return Log.isLoggable(LOG_TAG, Log.VERBOSE); }

    private Context mContext;

    public UserAuthClient(Context ctx) {
        mContext = ctx;
    }

    /*********************** Requests *************************/

    public CreateUser.Request createUser(String name, String login, String password) {
        CreateUser.Request request = new CreateUser.Request(name, login, password);
        // The request comes back only when it was sent; null means it failed validation and
        // nothing was broadcast. Every request method below follows the same pattern.
        request = sendServiceRequest(request) ? request : null;
        return request;
    }

    public LoginUser.Request loginUser(String login, String password) {
        LoginUser.Request request = new LoginUser.Request(login, password);
        request = sendServiceRequest(request) ? request : null;
        return request;
    }

    /**
     * Overload that takes a login hint, a token and a provider instead of a password; all three go
     * into LoginUser.Request.
     */
    public LoginUser.Request loginUser(String loginHint, String token, MotoAccount.Provider provider) {
        LoginUser.Request request = new LoginUser.Request(loginHint, token, provider);
        request = sendServiceRequest(request) ? request : null;
        return request;
    }

    public LogoutUser.Request logoutUser() {
        LogoutUser.Request request = new LogoutUser.Request();
        request = sendServiceRequest(request) ? request : null;
        return request;
    }

    public SyncUserInfo.Request syncUserInfo() {
        SyncUserInfo.Request request = new SyncUserInfo.Request();
        request = sendServiceRequest(request) ? request : null;
        return request;
    }

    public VerifyUser.Request verifyUser() {
        VerifyUser.Request request = new VerifyUser.Request();
        request = sendServiceRequest(request) ? request : null;
        return request;
    }

    public ResetPassword.Request resetPassword(String login) {
        ResetPassword.Request request = new ResetPassword.Request(login);
        request = sendServiceRequest(request) ? request : null;
        return request;
    }

    public ChangePassword.Request changePassword(String currentPassword, String newPassword) {
        ChangePassword.Request request = new ChangePassword.Request(currentPassword, newPassword);
        request = sendServiceRequest(request) ? request : null;
        return request;
    }

    /**
     * Returns true once the broadcast call returns; it does not wait for or learn anything from
     * the service.
     */
    private boolean sendServiceRequest(BaseClient.Request request) {
        boolean result = false;

        if (BaseClient.Request.isValid(request)) {
            Intent intent = new Intent("com.motorola.ccc.sso.action.USER_AUTH_SERVICE_REQUEST");
            // The request's own intent is nested as the requestIntent extra under a fixed service
            // action, so one action carries every request type.
            intent.putExtra("requestIntent", request.toIntent());
            // Proxy apps send the broadcast guarded by the blur service permission
            if (CCEUtils.amIProxyApp(mContext)) {
                String permission = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
                BSUtils.sendPrivateBroadcast(mContext, intent, permission);
            } else {
                BSUtils.sendPrivateBroadcast(mContext, intent);
            }
            result = true;

            if (VERBOSE()) {
                Log.v(LOG_TAG, request + " sent");
            }
        } else {
            // Invalid requests are logged and dropped; the caller gets false, and the public
            // method returns null.
            Log.e(LOG_TAG, request + " is invalid, sending dropped");
        }

        return result;
    }

    public void registerResponseReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Pairs with sendServiceResponse, which uses BSUtils.sendLocalBroadcast; the filter should
        // match the response actions the caller awaits.
        BSUtils.registerLocalReceiver(mContext, receiver, filter);
    }

    /**
     * Pass the same receiver instance that was given to registerResponseReceiver.
     */
    public void unregisterResponseReceiver(BroadcastReceiver receiver) {
        BSUtils.unregisterLocalReceiver(mContext, receiver);
    }

    /*********************** Responses *************************/

    public boolean sendServiceResponse(BaseClient.Response response) {
        return UserAuthClient.sendServiceResponse(mContext, response);
    }

    /**
     * Static form, so a reply can be sent with any Context without a UserAuthClient; returns false
     * and logs if the response fails isValid().
     */
    public static boolean sendServiceResponse(Context context, BaseClient.Response response) {
        boolean result = false;

        if (BaseClient.Response.isValid(response)) {
            BSUtils.sendLocalBroadcast(context, response.toIntent());
            result = true;

            if (VERBOSE()) {
                Log.v(LOG_TAG, response + " sent");
            }
        } else {
            Log.e(LOG_TAG, response + " is invalid, sending dropped");
        }

        return result;
    }
}

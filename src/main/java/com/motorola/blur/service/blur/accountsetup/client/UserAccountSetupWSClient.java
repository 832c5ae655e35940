package com.motorola.blur.service.blur.accountsetup.client;

import android.content.Context;
import android.content.Intent;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.accountsetup.NewUserSessionWS;
import com.motorola.blur.service.blur.accountsetup.UserLogoutWS;
import com.motorola.blur.service.blur.CCEUtils;

public class UserAccountSetupWSClient implements IUserAccountSetupWSClient {
    protected Context mCtx;

    /**
     * Starts the blur services before any request is sent. setPackage makes the service intent
     * explicit, which Android 5.0 and later require for startService.
     */
    protected UserAccountSetupWSClient(Context ctx) {
        mCtx = ctx;

        // Make sure the blur services are running
        Intent myIntent = new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
        myIntent.setPackage("com.motorola.ccc.cce");
        mCtx.startService(myIntent);
    }

    @Override
    public ErrorCodes loginUser(String login, String token,
            String provider, MotoAccount.UserProfile userProfile, MotoAccount.AccountInfo extraAccountInfo, boolean restoreDevice) {
        
        // Login, token and provider are required. Profile and account info may be null. No
        // password is ever passed from here.
        if (login != null && token != null && provider != null) {
            NewUserSessionWS.Request req = new NewUserSessionWS.Request(login, null, token, provider, userProfile, extraAccountInfo, restoreDevice);
            Intent intent = req.getIntent();
            sendBroadcast(intent);
            // Only confirms the broadcast was sent; the session result arrives separately.
            return ErrorCodes.None;
        }
        else { // Invalid input params
            return ErrorCodes.InvalidParamsError; 
        }
    }

    @Override
    public ErrorCodes logoutUser() {
        UserLogoutWS.Request req = new UserLogoutWS.Request();
        Intent intent = req.getIntent();
        sendBroadcast(intent);
        return ErrorCodes.None;
    }

    /**
     * Handle the broadcast of request intent
     * 1. Set the target package of the intent as the blur service package
     * 2. Require the receiver to hold the blur service permission
     */
    private void sendBroadcast(Intent intent) {
        CCEUtils.sendIntent(intent, mCtx);
    }
}

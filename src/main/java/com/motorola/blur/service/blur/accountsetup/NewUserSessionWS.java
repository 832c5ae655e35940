/*
 * Packs a new-session request into a broadcast Intent and unpacks the status, user token and extra
 * text from the reply Intent. Request holds the login, credentials, provider, profile, account
 * info and restore flag, and getIntent writes them as extras under fixed keys. Response reads the
 * reply extras once, in its constructor. The same "usertoken" key carries the auth token outward
 * in the request and the user token back in the response.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

/**
 * Web service for creating a new user session.
 */
public class NewUserSessionWS {

    /*
     * Request
     * -------
     * login: user's login
     * provider: the account type e.g. Google or Home
     * token: auth token from the account type
     * profile: detailed info about the user
     * account info: additional account properties
     * restore flag: restore device from Motorola servers
     * 
     * Response
     * --------
     * error code
     * extra
     * user id
     * user token
     */

    public static class Request {
        private String mLogin;
        private String mPassword;
        private boolean mRestoreFlag;
        private String mProvider;
        private String mToken;
        private MotoAccount.UserProfile mUserProfile;
        private MotoAccount.AccountInfo mAccountInfo;
        
        /**
         * Values are stored as given and only read back in getIntent; nothing in the class changes
         * them afterward.
         */
        public Request(String login, String password, String token, String provider,
                MotoAccount.UserProfile profile, MotoAccount.AccountInfo accInfo, boolean restoreFlag) {
            mLogin = login;
            mPassword = password;
            mRestoreFlag = restoreFlag;
            mProvider =  provider;
            mToken = token;
            mUserProfile = profile;
            mAccountInfo = accInfo;
        }
        
        public Intent getIntent() {
            Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.newsession.req");
            // Login and the restore flag are always written, even when login is null. The other
            // values are added only when non-null, so a receiver has to test whether those extras
            // are present rather than expect null extras.
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.login", mLogin);
            myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.restore", mRestoreFlag);
            
            if (mPassword != null) {
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.password", mPassword);
            }
            if (mToken != null) {
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.usertoken", mToken);
            }
            if (mProvider != null) {
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.provider", mProvider);
            }
            
            if (mUserProfile != null) {
                // Profile and account info travel as serialized byte arrays, so the receiver has
                // to parse them back with the matching message types.
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.userprofile", mUserProfile.toByteArray());
            }
            
            if (mAccountInfo != null) {
                myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.accountinfo", mAccountInfo.toByteArray());
            }
            
            return myIntent;
        }
        
    }
    
    public static class Response {
        private int mStatusCode = 0;
        private String mExtra = null;
        private String mUserId = null;
        private String mUserToken = null;
        
        public Response(Intent resultIntent) {
            // When the reply carries no status code, the value of ErrorCodes.UnknownError is used
            // (0x14, which is 20). A reply without a status therefore reads as UnknownError rather
            // than as the field's initial 0.
            mStatusCode =
                resultIntent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode",
                    ErrorCodes.UnknownError.toValue());
            
            expand(resultIntent);
        }
        
        /**
         * Each optional extra replaces the null default only when it is present, so the getters
         * return null for anything the reply omitted. This method is called from the constructor,
         * so an override in a subclass runs before that subclass's own field initializers.
         */
        protected void expand(Intent resultIntent) {
            if (resultIntent.hasExtra("com.motorola.blur.service.blur.accountsetup.userid")) {
                mUserId = resultIntent.getStringExtra("com.motorola.blur.service.blur.accountsetup.userid");
            }
            if (resultIntent.hasExtra("com.motorola.blur.service.blur.accountsetup.usertoken")) {
                mUserToken = resultIntent.getStringExtra("com.motorola.blur.service.blur.accountsetup.usertoken");
            }
            if (resultIntent.hasExtra("com.motorola.blur.service.blur.accountsetup.extrainfo")) {
                mExtra = resultIntent.getStringExtra("com.motorola.blur.service.blur.accountsetup.extrainfo");
            }
        }
        
        public Object getUserToken() {
            return mUserToken;
        }

        public int getStatusCode() {
            return mStatusCode;
        }
        
        public String getExtra() {
            return mExtra;
        }
        
    }

}

/*
 * Extends the login message pair with a user name for account creation. The request reuses the
 * login's password-based constructor and adds a "userName" extra. The response reuses the login
 * response's login and auth-token fields and differs only in its action string. A valid request
 * needs everything a password login needs, plus a non-empty user name.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.sso.accounts.Utils.Assert;

public class CreateUser {
    public static class Request extends LoginUser.Request {

        public static Request fromIntent(Intent intent) {
            Request request = null;
            if ("com.motorola.ccc.sso.client.create.request".equals(intent.getAction())) {
                request = new Request(intent);
                if (!request.isValid()) {
                    request = null;
                }
            }
            
            return request;
        }

        private String mUserName;

        /**
         * Always goes through the password constructor, so the provider is the password provider
         * and the login passes through StringUtils.toLowerCase.
         */
        protected Request(String userName, String login, String password) {
            super(login, password);

            mUserName = userName;
        }

        private Request(Intent intent) {
            super(intent);

            mUserName = intent.getStringExtra("userName");
        }

        @Override
        public boolean isValid() {
            return super.isValid() && !TextUtils.isEmpty(mUserName);
        }

        @Override
        protected Intent toIntent() {
            Intent intent = super.toIntent();
            intent.putExtra("userName", mUserName);

            return intent;
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.create.request";
        }

        public String getUserName() {
            return mUserName;
        }
        
        @Override
        public Response createResponse(ErrorCodes error) {
            // Routes through the token form with a null token. A failure code therefore passes,
            // while ErrorCodes.None fails the token assertion.
            return createResponse(error, null);
        }

        @Override
        public Response createResponse(ErrorCodes error, String motoAuthToken) {
            // A success response without a token would fail isValid on the receiving side, so
            // creation throws IllegalArgumentException instead.
            if (error == ErrorCodes.None) {
                Assert.assertArgNotEmpty(motoAuthToken, "motoAuthToken must not be empty if error is " + error);
            }

            return new Response(this, error, motoAuthToken);
        }

    }

    public static class Response extends LoginUser.Response {
        public static Response fromIntent(Intent intent) {
            Response response = null;
            if ("com.motorola.ccc.sso.client.create.response".equals(intent.getAction())) {
                response = new Response(intent);
                if (!response.isValid()) {
                    response = null;
                }
            }
            
            return response;
        }

        private Response(Request request, ErrorCodes error, String motoAuthToken) {
            super(request, error, motoAuthToken);
        }

        private Response(Intent intent) {
            super(intent);
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.create.response";
        }
    }
}

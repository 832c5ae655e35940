/*
 * Carries a password reset for one login. The request holds only the login beside its id, and the
 * response echoes the login back with the error code. Both sides require a non-empty login to be
 * valid, so even a failed response must carry it. The code-side response constructor copies it
 * from the request, and fromIntent drops any Intent missing it.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.util.StringUtils;

public class ResetPassword {
    
    public static class Request extends BaseClient.Request {

        public static Request fromIntent(Intent intent) {
            Request request = null;
            if ("com.motorola.ccc.sso.client.reset.password.request".equals(intent.getAction())) {
                request = new Request(intent);
                if (!request.isValid()) {
                    request = null;
                }
            }
            
            return request;
        }

        private String mLogin;
        
        protected Request(String login) {
            super(generateNewId());

            // The login passes through StringUtils.toLowerCase here; the Intent constructor keeps
            // the received text unchanged.
            mLogin = StringUtils.toLowerCase(login);
        }

        protected Request(Intent intent) {
            super(intent);

            mLogin = intent.getStringExtra("login");
        }

        @Override
        public boolean isValid() {
            return super.isValid() && !TextUtils.isEmpty(mLogin);
        }

        @Override
        protected Intent toIntent() {
            Intent intent = super.toIntent();

            intent.putExtra("login", mLogin);

            return intent;
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.reset.password.request";
        }

        public String getLogin() {
            return mLogin;
        }

        @Override
        public Response createResponse(ErrorCodes error) {
            return new Response(this, error);
        }
    }
    
    public static class Response extends BaseClient.Response {
        public static Response fromIntent(Intent intent) {
            Response response = null;
            if ("com.motorola.ccc.sso.client.reset.password.response".equals(intent.getAction())) {
                response = new Response(intent);
                if (!response.isValid()) {
                    response = null;
                }
            }
            
            return response;
        }

        private String mLogin;

        private Response(Request request, ErrorCodes error) {
            super(request, error);

            // Copied from the request so the reply names the same login even on failure, which its
            // isValid requires.
            mLogin = request.mLogin;
        }

        private Response(Intent intent) {
            super(intent);

            mLogin = intent.getStringExtra("login");
        }

        @Override
        public boolean isValid() {
            // Unlike LoginUser.Response, the login is required whatever the error code.
            return super.isValid() && !TextUtils.isEmpty(mLogin);
        }

        @Override
        public Intent toIntent() {
            Intent intent = super.toIntent();
            intent.putExtra("login", getLogin());
            
            return intent;
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.reset.password.response";
        }

        public String getLogin() {
            return mLogin;
        }
    }
}

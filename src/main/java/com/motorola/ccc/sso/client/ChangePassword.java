/*
 * Carries a password change. The request holds the current and new password in "password" and
 * "newPassword" extras beside the request id, and the response carries only the id and error code
 * from BaseClient. fromIntent on each side returns null unless the action matches and the rebuilt
 * object is valid, so receivers get either a complete message or nothing.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

public class ChangePassword {

    public static class Request extends BaseClient.Request {

        public static Request fromIntent(Intent intent) {
            Request request = null;
            // The action is checked first so an unrelated Intent is never parsed; a matching
            // Intent missing either password or the id still yields null.
            if ("com.motorola.ccc.sso.client.change.password.request".equals(intent.getAction())) {
                request = new Request(intent);
                if (!request.isValid()) {
                    request = null;
                }
            }
            
            return request;
        }

        private String mPassword;
        private String mNewPassword;

        protected Request(String password, String newPassword) {
            super(generateNewId());

            mPassword = password;
            mNewPassword = newPassword;
        }

        protected Request(Intent intent) {
            super(intent);

            mPassword = intent.getStringExtra("password");
            mNewPassword = intent.getStringExtra("newPassword");
        }

        @Override
        public boolean isValid() {
            // Both passwords must be non-empty; they are not compared with each other here.
            return super.isValid() && !TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(mNewPassword);
        }

        @Override
        protected Intent toIntent() {
            Intent intent = super.toIntent();
            intent.putExtra("password", mPassword);
            intent.putExtra("newPassword", mNewPassword);

            return intent;
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.change.password.request";
        }

        public String getPassword() {
            return mPassword;
        }

        public String getNewPassword() {
            return mNewPassword;
        }

        /**
         * The response takes this request's id, so its matches() is true for this request.
         */
        @Override
        public Response createResponse(ErrorCodes error) {
            return new Response(this, error);
        }
    }

    public static class Response extends BaseClient.Response {
        public static Response fromIntent(Intent intent) {
            Response response = null;
            if ("com.motorola.ccc.sso.client.change.password.response".equals(intent.getAction())) {
                response = new Response(intent);
                if (!response.isValid()) {
                    response = null;
                }
            }
            
            return response;
        }

        private Response(Request request, ErrorCodes error) {
            super(request, error);
        }

        private Response(Intent intent) {
            super(intent);
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.change.password.response";
        }
    }
}

/*
 * Defines the request and response pair for verifying the current user, each carried as an Intent
 * with its own action string. fromIntent rebuilds either side and returns null on a wrong action
 * or a failed validation. A successful response must carry a non-empty login. createResponse
 * checks this on creation, and isValid checks it again after an Intent round trip.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.ccc.sso.accounts.Utils;

public class VerifyUser {
    public static class Request extends BaseClient.Request {

        public static Request fromIntent(Intent intent) {
            Request req = null;
            if ("com.motorola.ccc.sso.client.verify.request".equals(intent.getAction())) {
                req = new Request(intent);
                if (!req.isValid()) {
                    req = null;
                }
            }
            return req;
        }

        protected Request() {
            super(generateNewId());
        }

        private Request(Intent intent) {
            super(intent);
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.verify.request";
        }

        @Override
        public Response createResponse(ErrorTranslator.ErrorCodes error) {
            // Passes a null login, so this form only works for errors; with ErrorCodes.None the
            // login assertion below fails.
            return createResponse(error, null);
        }

        public Response createResponse(ErrorTranslator.ErrorCodes error, String login) {
            if (error == ErrorTranslator.ErrorCodes.None) {
                // Example: error None with login "" fails with the message "login must not be
                // empty if error is None".
                Utils.Assert.assertArgNotEmpty(login, "login must not be empty if error is " + error);
            }
            return new Response(this, error, login);
        }
    }

    public static class Response extends BaseClient.Response {
        private static final String KEY_LOGIN = "login";

        // Success
        private String mLogin;

        public static Response fromIntent(Intent intent) {
            Response resp = null;
            if ("com.motorola.ccc.sso.client.verify.response".equals(intent.getAction())) {
                resp = new Response(intent);
                resp = resp.isValid() ? resp : null;
            }
            return resp;
        }

        private Response(Request req, ErrorTranslator.ErrorCodes error, String login) {
            super(req, error);
            // Unlike SyncUserInfo, the login is stored whatever the outcome, so an error response
            // still carries a login if one was passed.
            mLogin = login;
        }

        private Response(Intent intent) {
            super(intent);
            // An absent extra gives null, which isValid rejects only when the response reports
            // success.
            mLogin = intent.getStringExtra(KEY_LOGIN);
        }

        @Override
        public boolean isValid() {
            // Example: a success with login "" is invalid; an error response with a null login is
            // valid if the base checks pass.
            return isSuccess() ? (super.isValid() && !TextUtils.isEmpty(mLogin))
                    : super.isValid();
        }

        @Override
        public Intent toIntent() {
            Intent intent = super.toIntent();
            intent.putExtra(KEY_LOGIN, mLogin);
            return intent;
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.verify.response";
        }

        public String getLogin() {
            return mLogin;
        }
    }
}

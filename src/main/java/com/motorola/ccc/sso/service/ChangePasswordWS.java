/*
 * Builds the change-password web service call and reads its result. The Request checks its four
 * arguments, puts the login and both passwords in a JSON body, and sets itself up as a signed
 * OAuth POST with no retries. The user id goes only into the query string, not the body. Response
 * parses the body with WSResponseParser on first access and caches the result for the error and
 * token getters.
 */
package com.motorola.ccc.sso.service;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.ccc.sso.accounts.Utils;

import org.json.JSONException;
import org.json.JSONObject;

class ChangePasswordWS {
    private static final String LOG_TAG = "UserAuth";

    private static boolean DEBUG() { return Log.isLoggable(LOG_TAG + ".ChangePwdWS", Log.DEBUG); }

    static class Request extends BaseWS.Request {
        private String mLogin;
        private String mUserId;
        private String mPassword;
        private String mNewPassword;

        protected Request(String login, String userId, String password, String newPassword) {
            try {
                Utils.Assert.assertArgNotEmpty(login, "login is empty");
                Utils.Assert.assertArgNotEmpty(userId, "userId is empty");
                Utils.Assert.assertArgNotEmpty(password, "password is empty");
                Utils.Assert.assertArgNotEmpty(newPassword, "new password is empty");
            } catch (IllegalArgumentException e) {
                // Any empty argument logs and returns early, leaving every field null and the
                // request invalid.
                Log.e(LOG_TAG + ".ChangePwdWS", "Request: " + e.getMessage());
                return;
            }

            mLogin = login;
            mUserId = userId;
            mPassword = password;
            mNewPassword = newPassword;

            // Built only after the fields are set, since getPayload reads them.
            String payload = getPayload();

            // A null payload from a JSON error skips all setup, so the request stays invalid.
            if (!TextUtils.isEmpty(payload)) {
                // No retries
                mMaxRetries = 0;
                // HTTP Type
                mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
                // Data
                mData = payload.getBytes();
                // OAuth
                mUseOAuth = true;
                // Sign the request payload with app secret
                mSignPayloadWithAppSecret = true;
                // This request should NOT require a provisioned device
                mRequireProvisionedDevice = false;
                // Request is valid
                setValid(true);
            }
        }

        private String getPayload() {
            JSONObject payloadJson = new JSONObject();

            try {
                payloadJson.put("login", mLogin);
                payloadJson.put("password", mPassword);
                payloadJson.put("newPassword", mNewPassword);
            } catch (JSONException e) {
                // Returning null makes the constructor skip configuration rather than send a
                // partial body.
                Log.e(LOG_TAG + ".ChangePwdWS", "Request: failed to construct: " + e);
                return null;
            }

            // Example: login a, password p, new password q give the object
            // {"login":"a","password":"p","newPassword":"q"} (key order is not guaranteed).
            return payloadJson.toString();
        }

        public String getUserId() {
            return mUserId;
        }

        @Override
        protected String getRootUrl() {
            return "/v2/gui/password/change.json";
        }

        /**
         * Example: base B, appId "a b" and user id 42 give
         * B/v2/gui/password/change.json?appid=a%20b&userid=42; both query values pass through
         * Uri.encode.
         */
        @Override
        public String getUrl(String serverBaseUrl, String appId, String gsmId,
                String userLoadBalancerValue) {
            // Build the URL
            StringBuilder url = new StringBuilder(serverBaseUrl);
            url.append(getRootUrl());
            url.append("?appid=").append(Uri.encode(appId));
            url.append("&userid=").append(Uri.encode(mUserId));

            // Gated by the tag "UserAuth.ChangePwdWS" at DEBUG level.
            if (DEBUG()) {
                Log.d(LOG_TAG + ".ChangePwdWS", "Request: url = " + url.toString());
            }

            return url.toString();
        }

        @Override
        public MMApiWSResponse createResponse(int responseCode, byte[] data) {
            // The request passes itself in, so the response can hand it back through getRequest().
            return new Response(responseCode, data, this);
        }
    }

    static class Response extends BaseWS.Response {
        private WSResponseParser.SessionData mParsedData;

        private Response(int responseCode, byte[] data, Request request) {
            super(responseCode, data, request);
        }

        @Override
        protected String logTag() {
            return LOG_TAG + ".ChangePwdWS";
        }

        /**
         * Parsing happens on the first getter call, not in the constructor; the result is cached,
         * and a null result is parsed again on the next call.
         */
        private WSResponseParser.SessionData getParsedData() {
            if (mParsedData == null) {
                mParsedData = WSResponseParser.parse(this);
            }
            return mParsedData;
        }

        // Error
        public ErrorTranslator.ErrorCodes getProcessedError() {
            return getParsedData().error;
        }

        // Success
        public String getMotoAuthToken() {
            return getParsedData().motoAuthToken;
        }
    }
}

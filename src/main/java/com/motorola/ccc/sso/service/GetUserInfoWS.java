/*
 * Builds the call that fetches a user's profile by id, then reads the name and verification state
 * from the reply. The Request needs a user id and a session token and sends no body. It is a GET
 * authenticated with that token as a user token. Response parses the body lazily into UserData on
 * first use and serves every getter from that cached result.
 */
package com.motorola.ccc.sso.service;

import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.Utils;

class GetUserInfoWS {
    private static final String LOG_TAG = "UserAuth";

    private static boolean DEBUG() { return Log.isLoggable(LOG_TAG + ".GetUserInfoWS", Log.DEBUG); }

    static class Request extends BaseWS.Request {
        private String mUserId;

        /**
         * Both arguments must be non-empty; otherwise it logs and returns with the request invalid
         * and no token set.
         */
        protected Request(String userId, String authToken) {
            try {
                Utils.Assert.assertArgNotEmpty(userId, "userId is empty");
                Utils.Assert.assertArgNotEmpty(authToken, "token is empty");
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG + ".GetUserInfoWS", "Request: " + e.getMessage());
                return;
            }

            // The auth token is not kept in a field of this class; it goes only into the inherited
            // session token below.
            mUserId = userId;

            // No retries
            mMaxRetries = 0;
            // HTTP Type
            mHttpRequestType = MMApiWSRequest.HttpRequestType.GET;
            // OAuth
            mUseOAuth = true;
            // Authenticate using session token
            mSessionToken = authToken;
            // The flags come from MMApiWSRequest: the token is typed as a user token, and user
            // session validation is skipped for this call.
            mTokenType = MMApiWSRequest.TokenType.USER;
            mSkipUserSessionValidation = true;
            // This request should NOT require a provisioned device
            mRequireProvisionedDevice = false;
            // Request is valid
            setValid(true);
        }

        public String getUserId() {
            return mUserId;
        }

        @Override
        protected String getRootUrl() {
            return "/v2/gui/user.json";
        }

        @Override
        public String getUrl(String serverBaseUrl, String appId,
                String deviceId, String loadBalancerValue) {
            // Build the URL
            StringBuilder url = new StringBuilder(serverBaseUrl);
            url.append(getRootUrl());
            // The user id becomes a path segment as given, without Uri.encode, unlike appId.
            // Example: base B, user 42 and appId "app" give B/v2/gui/user.json/42?appid=app.
            url.append("/" + mUserId);
            url.append("?appid=").append(Uri.encode(appId));

            if (DEBUG()) {
                Log.d(LOG_TAG + ".GetUserInfoWS", "Request: url = " + url.toString());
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
        private WSResponseParser.UserData mParsedData;

        private Response(int responseCode, byte[] data, Request request) {
            super(responseCode, data, request);
        }

        @Override
        protected String logTag() {
            return LOG_TAG + ".GetUserInfoWS";
        }

        /**
         * Parsing happens on the first getter call; the result is cached, and a null result is
         * parsed again on the next call.
         */
        private WSResponseParser.UserData getParsedData() {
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
        public String getUserName() {
            return getParsedData().userName;
        }

        // Success
        public boolean isVerified() {
            // False for any status other than Verified, including a null status.
            return getParsedData().verificationStatus == MotoAccount.VerificationStatus.Verified;
        }
    }
}

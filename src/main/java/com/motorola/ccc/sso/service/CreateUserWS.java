/*
 * Builds the create-user web service call for two kinds of sign-up: a password sign-up with the
 * Motorola provider, or one backed by another provider's auth token. It also reads the new session
 * from the reply. Both protected constructors funnel into one private constructor that validates
 * per provider, stores the fields, builds a JSON body and configures a signed OAuth POST with no
 * retries. Response lazily parses the body into SessionExtendedData and exposes the user id,
 * token, name and verification state.
 */
package com.motorola.ccc.sso.service;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.Utils;

import org.json.JSONException;
import org.json.JSONObject;

class CreateUserWS {
    private static final String LOG_TAG = "UserAuth";

    private static boolean DEBUG() { return Log.isLoggable(LOG_TAG + ".CreateUserWS", Log.DEBUG); }

    static class Request extends BaseWS.Request {
        private static String MY_URL = "/v2/gui/user.json";

        private String mLogin;
        private String mUserName;
        private String mPassword;
        private String mProviderAuthToken;
        private MotoAccount.Provider mProvider;
        private String mDeviceId;

        protected Request(String name, String login, String password, String deviceId) {
            // Password path: the provider is fixed to Motorola and no token is sent.
            this(name, login, password, null, MotoAccount.Provider.Motorola, deviceId);
        }

        protected Request(String login, String providerAuthToken, MotoAccount.Provider provider, String deviceId) {
            // Token path: name and password are null, so passing Motorola here fails the name
            // check and leaves the request invalid.
            this(null, login, null, providerAuthToken, provider, deviceId);
        }

        private Request(String name, String login, String password, String providerAuthToken, MotoAccount.Provider provider, String deviceId) {
            // Rules: the login must be non-empty and the provider non-null in every case. Motorola
            // needs a name and a password; any other provider needs the token. deviceId is not
            // checked. On failure it logs and returns with the request invalid.
            try {
                Utils.Assert.assertArgNotEmpty(login, "login is empty");
                Utils.Assert.assertArgNotNull(provider, "provider is null");
                if (provider == MotoAccount.Provider.Motorola) {
                    Utils.Assert.assertArgNotEmpty(name, "user name is empty");
                    Utils.Assert.assertArgNotEmpty(password, "password is empty");
                } else {
                    Utils.Assert.assertArgNotEmpty(providerAuthToken, "token is empty");
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG + ".CreateUserWS", "Request: " + e.getMessage());
                return;
            }

            mLogin = login;
            mUserName = name;
            mPassword = password;
            mProviderAuthToken = providerAuthToken;
            mProvider = provider;
            mDeviceId = deviceId;

            // Built only after every field is set, since getPayload reads them; a null result
            // leaves the request invalid.
            String payload = getPayload();

            if (!TextUtils.isEmpty(payload)) {
                // No retries
                mMaxRetries = 0;
                // HTTP Type
                mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
                // Data
                mData = payload.getBytes();
                // OAuth
                mUseOAuth = true;
                mSignPayloadWithAppSecret = true; // Sign the request payload with app secret
                // This request should NOT require a provisioned device
                mRequireProvisionedDevice = false;
                // Request is valid
                setValid(true);
            }
        }

        /**
         * Example: a Motorola sign-up gives keys email, userName, password, sendVerifyEmail,
         * providerType and deviceId; a token sign-up gives email, token, oauthType, providerType
         * and deviceId.
         */
        private String getPayload() {
            JSONObject payloadJson = new JSONObject();

            try {
                payloadJson.put("email", mLogin);
                if (mProvider == MotoAccount.Provider.Motorola) {
                    payloadJson.put("userName", mUserName);
                    payloadJson.put("password", mPassword);
                    // Sent as the string "true", not as a JSON boolean.
                    payloadJson.put("sendVerifyEmail", Boolean.toString(true));
                } else {
                    payloadJson.put("token", mProviderAuthToken);
                    payloadJson.put("oauthType", "oauth2");
                }
                // The enum object itself is stored, so JSONObject writes it out through its string
                // form.
                payloadJson.put("providerType", mProvider);
                // With a null deviceId, org.json's put removes the key, so the field is left out
                // of the body.
                payloadJson.put("deviceId", mDeviceId);
            } catch (JSONException e) {
                Log.e(LOG_TAG + ".CreateUserWS", "Request: failed to construct: " + e);
                return null;
            }

            return payloadJson.toString();
        }

        public String getLogin() {
            return mLogin;
        }

        @Override
        protected String getRootUrl() {
            return MY_URL;
        }

        /**
         * Example: base B and appId "app" give B/v2/gui/user.json?appid=app. The device id reaches
         * the server through the payload, not the query.
         */
        @Override
        public String getUrl(String serverBaseUrl, String appId,
                String deviceId, String loadBalancerValue) {
            // Build the URL
            StringBuilder url = new StringBuilder(serverBaseUrl);
            url.append(getRootUrl());
            url.append("?appid=").append(Uri.encode(appId));

            if (DEBUG()) {
                Log.d(LOG_TAG + ".CreateUserWS", "Request: url = " + url.toString());
            }

            return url.toString();
        }

        @Override
        public MMApiWSResponse createResponse(int responseCode, byte[] data) {
            return new Response(responseCode, data, this);
        }
    }

    static class Response extends BaseWS.Response {
        private WSResponseParser.SessionExtendedData mParsedData;

        private Response(int responseCode, byte[] data, Request request) {
            super(responseCode, data, request);
        }

        @Override
        protected String logTag() {
            return LOG_TAG + ".CreateUserWS";
        }

        /**
         * Parsed on first use and cached; a null result is parsed again on the next call.
         */
        private WSResponseParser.SessionExtendedData getParsedData() {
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
        public String getUserId() {
            return getParsedData().userId;
        }

        // Success
        public String getMotoAuthToken() {
            return getParsedData().motoAuthToken;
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

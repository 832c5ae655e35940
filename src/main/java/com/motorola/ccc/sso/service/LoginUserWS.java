/*
 * Builds the login web-service call and reads back its session result. The Request constructor
 * checks the credentials, stores them, turns them into a JSON body and marks itself valid only
 * when every step succeeds. The transport calls getUrl to get the endpoint and createResponse to
 * wrap the reply. Response parses the reply once, on the first getter call, and then reads the
 * user id, token, name, verification state and error from that cached result.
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

class LoginUserWS {
	private static boolean DEBUG() {
        return Log.isLoggable("UserAuth.LoginUserWS", Log.DEBUG);
	}

	static class Request extends BaseWS.Request {
		private String mLogin;
		private String mPassword;
		private String mProviderAuthToken;
		private MotoAccount.Provider mProvider;
		private String mDeviceId;

		protected Request(final String login, final String password,
                          final String deviceId) {
			this(login, password, null, MotoAccount.Provider.Motorola, deviceId);
		}

		protected Request(final String login, final String providerAuthToken,
                          final MotoAccount.Provider provider, final String deviceId) {
			this(login, null, providerAuthToken, provider, deviceId);
		}

        /**
         * If any check fails, the constructor logs and returns before setValid(true), so the
         * fields stay unset and the request is never marked valid.
         */
        private Request(final String login, final String password, final String providerAuthToken,
                         final MotoAccount.Provider provider, final String deviceId) {
            try {
                Utils.Assert.assertArgNotEmpty(login, "login is empty");
                Utils.Assert.assertArgNotNull(provider, "provider is null");

                // A Motorola login needs a password, and any other provider needs a token; the
                // unused credential may be null.
                if (provider == MotoAccount.Provider.Motorola) {
                    Utils.Assert.assertArgNotEmpty(password, "password is empty");
                } else {
                    Utils.Assert.assertArgNotEmpty(providerAuthToken, "token is empty");
                }
            } catch (IllegalArgumentException e) {
                Log.e("UserAuth.LoginUserWS", "Request: " + e.getMessage());
                return;
            }

			mLogin = login;
			mPassword = password;
			mProviderAuthToken = providerAuthToken;
			mProvider = provider;
			mDeviceId = deviceId;

			// getPayload reads the fields assigned just above, so those assignments must come
			// first; a null or empty payload leaves the request not valid.
			final String payload = getPayload();
			if (!TextUtils.isEmpty(payload)) {
                // Zero retries means a login POST is sent at most once.
                mMaxRetries = 0;
                mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
                mData = payload.getBytes();
                mUseOAuth = true;
                mSignPayloadWithAppSecret = true;
                mRequireProvisionedDevice = false;
                setValid(true);
			}
		}

		private String getPayload() {
			final JSONObject payloadJson = new JSONObject();
			try {
				payloadJson.put("email", mLogin);

				// For example, a Motorola login produces {"email":…,"password":…}, while another
				// provider produces {"email":…,"token":…,"oauthType":"oauth2"}.
				if (mProvider == MotoAccount.Provider.Motorola) {
					payloadJson.put("password", mPassword);
				} else {
					payloadJson.put("token", mProviderAuthToken);
					payloadJson.put("oauthType", "oauth2");
				}

				payloadJson.put("providerType", mProvider);
				// On Android, JSONObject.put with a null value removes the key, so a null deviceId
				// is left out of the body.
				payloadJson.put("deviceId", mDeviceId);
			} catch (JSONException e) {
                Log.e("UserAuth.LoginUserWS", "Request: failed to construct: " + e);
				return null;
			}
			return payloadJson.toString();
		}

		public String getLogin() {
			return mLogin;
		}

		@Override
		protected String getRootUrl() {
			return "/v1/gui/login.json";
		}

		@Override
		public String getUrl(String selfUrl, String appId, final String userId,
				final String resourceId) {
			final StringBuilder url = new StringBuilder(selfUrl);
			url.append(getRootUrl());

			url.append("?appid=").append(Uri.encode(appId));

			if (DEBUG()) {
                Log.d("UserAuth.LoginUserWS", "Request: url = " + url.toString());
			}
			return url.toString(); 
		}

		@Override
		public MMApiWSResponse createResponse(int code, byte[] rawData) {
            return new Response(code, rawData, this);
		}
	}

	static class Response extends BaseWS.Response {
		private WSResponseParser.SessionExtendedData mParsedData;

		private Response(final int statusCode, final byte[] rawData, final Request request) {
			super(statusCode, rawData, request);
		}

		@Override
		protected String logTag() {
			return "UserAuth.LoginUserWS";
		}

		/**
		 * The reply is parsed on the first getter call and reused by all later getters.
		 */
		private WSResponseParser.SessionExtendedData getParsedData() {
			if (mParsedData == null) {
				mParsedData = WSResponseParser.parse(this);
			}
			return mParsedData;
		}

		public ErrorTranslator.ErrorCodes getProcessedError() {
			return getParsedData().error;
		}

		public String getUserId() {
			return getParsedData().userId;
		}

		public String getMotoAuthToken() {
			return getParsedData().motoAuthToken;
		}

		public String getUserName() {
			return getParsedData().userName;
		}

		public boolean isVerified() {
			// This is true only when the parsed status is exactly Verified.
			return getParsedData().verificationStatus == MotoAccount.VerificationStatus.Verified;
		}
	}
}

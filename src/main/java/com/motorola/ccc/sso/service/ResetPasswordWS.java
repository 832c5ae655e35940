/*
 * Builds the forgot-password call, which posts the login name so the server can start a password
 * reset. The Request constructor rejects an empty login, stores it, builds a one-field JSON body
 * and is marked valid only when both steps succeed. Response parses the server reply lazily and
 * exposes only the translated error.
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

class ResetPasswordWS {
	private static boolean DEBUG() {
        return Log.isLoggable("UserAuth.ResetPwdWS", Log.DEBUG);
	}

	static class Request extends BaseWS.Request {
		private String mLogin;

		/**
		 * An empty login is logged and the constructor returns early, so setValid(true) is never
		 * reached.
		 */
		protected Request(final String login) {
            try {
                Utils.Assert.assertArgNotEmpty(login, "login is empty");
            } catch (IllegalArgumentException e) {
                Log.e("UserAuth.ResetPwdWS", "Request: " + e.getMessage());
                return;
            }

            mLogin = login;

			// This must run after mLogin is set, because getPayload serialises that field.
			final String payload = getPayload();
			if (!TextUtils.isEmpty(payload)) {
                // The POST is not retried and is signed with the app secret; no provisioned device
                // is needed.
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
				// The body is {"login":"<value>"}; the key here is "login", not the "email" key
				// used by the login call.
				payloadJson.put("login", mLogin);
			} catch (JSONException e) {
                Log.e("UserAuth.ResetPwdWS", "Request: failed to construct: " + e);
				return null;
			}
			return payloadJson.toString();
		}

		@Override
		protected String getRootUrl() {
			return "/v2/gui/password/forgot.json";
		}

		@Override
		public String getUrl(String selfUrl, String appId, final String userId,
				final String resourceId) {
			// Only appId goes into the query; for example, appId "x" gives selfUrl +
			// "/v2/gui/password/forgot.json?appid=x".
			final StringBuilder url = new StringBuilder(selfUrl);
			url.append(getRootUrl());

			url.append("?appid=").append(Uri.encode(appId));

			if (DEBUG()) {
                Log.d("UserAuth.ResetPwdWS", "Request: url = " + url.toString());
			}
			return url.toString(); 
		}

		@Override
		public MMApiWSResponse createResponse(int code, byte[] rawData) {
            return new Response(code, rawData, this);
		}
	}

	static class Response extends BaseWS.Response {
		private WSResponseParser.ResponseData mParsedData;

		private Response(final int statusCode, final byte[] rawData, final Request request) {
			super(statusCode, rawData, request);
		}

		@Override
		protected String logTag() {
			return "UserAuth.ResetPwdWS";
		}

		/**
		 * Parsed on the first call and cached for later calls.
		 */
		private WSResponseParser.ResponseData getParsedData() {
			if (mParsedData == null) {
				mParsedData = WSResponseParser.parse(this);
			}
			return mParsedData;
		}

		public ErrorTranslator.ErrorCodes getProcessedError() {
			return getParsedData().error;
		}
	}
}

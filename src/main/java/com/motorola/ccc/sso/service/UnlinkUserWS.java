/*
 * Builds the call that removes the link between a user and a device. The Request takes a user id,
 * a user session token and a device id, puts the two ids into the URL path and sends a body-less
 * DELETE using that token. Response parses the reply lazily and exposes only the translated error.
 */
package com.motorola.ccc.sso.service;

import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.ccc.sso.accounts.Utils;

class UnlinkUserWS {
	private static boolean DEBUG() {
        return Log.isLoggable("UserAuth.UnlinkUserWS", Log.DEBUG);
	}

	static class Request extends BaseWS.Request {
        private String mUserId;
        private String mDeviceId;

		/**
		 * All three arguments must be non-empty; otherwise the error is logged and the request is
		 * never marked valid.
		 */
		protected Request(final String userId, final String token, final String deviceId) {
            try {
                Utils.Assert.assertArgNotEmpty(userId, "userId is empty");
                Utils.Assert.assertArgNotEmpty(token, "token is empty");
                Utils.Assert.assertArgNotEmpty(deviceId, "deviceId is empty");
            } catch (IllegalArgumentException e) {
                Log.e("UserAuth.UnlinkUserWS", "Request: " + e.getMessage());
                return;
            }

            mUserId = userId;
            mDeviceId = deviceId;

            // Up to three retries are allowed, the call authenticates with the caller's user
            // token, session validation is skipped, and the device must be provisioned.
            mMaxRetries = 3;
            mHttpRequestType = MMApiWSRequest.HttpRequestType.DELETE;
            mUseOAuth = true;
            mSessionToken = token;
            mTokenType = MMApiWSRequest.TokenType.USER;
            mSkipUserSessionValidation = true;
            mRequireProvisionedDevice = true;
            setValid(true);
        }

		@Override
		protected String getRootUrl() {
			return "/v1/gui/association.json";
		}

		@Override
		public String getUrl(String selfUrl, String appId, final String userId,
				final String resourceId) {
			// The ids are appended without encoding; for example, device "d1", user "u1" and appId
			// "a" give selfUrl + "/v1/gui/association.json/d1/u1?appid=a".
			final StringBuilder url = new StringBuilder(selfUrl);
			url.append(getRootUrl());
			
			url.append("/" + mDeviceId);
			url.append("/" + mUserId);

			url.append("?appid=").append(Uri.encode(appId));

			if (DEBUG()) {
                Log.d("UserAuth.UnlinkUserWS", "Request: url = " + url.toString());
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
			return "UserAuth.UnlinkUserWS";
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

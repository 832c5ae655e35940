/*
 * Builds the call that posts to the PIN endpoint for one user. The request is authenticated with
 * the given user token and carries the user id in the URL path. Response parses the reply lazily
 * and exposes only the translated error.
 */
package com.motorola.ccc.sso.service;

import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.ccc.sso.accounts.Utils;

class VerifyUserWS {
	private static boolean DEBUG() {
        return Log.isLoggable("UserAuth.VerifyUserWS", Log.DEBUG);
	}

	static class Request extends BaseWS.Request {
        private String mUserId;

        /**
         * Both the user id and the token must be non-empty; otherwise the error is logged and
         * setValid(true) is skipped.
         */
        protected Request(final String userId, final String authToken) {
            try {
                Utils.Assert.assertArgNotEmpty(userId, "userId is empty");
                Utils.Assert.assertArgNotEmpty(authToken, "token is empty");
            } catch (IllegalArgumentException e) {
                Log.e("UserAuth.VerifyUserWS", "Request: " + e.getMessage());
                return;
            }

            mUserId = userId;
            // No mData is set, so this POST is sent with no body of its own and is not retried.
            mMaxRetries = 0;
            mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
            mUseOAuth = true;
            mSessionToken = authToken;
            mTokenType = MMApiWSRequest.TokenType.USER;
            mSkipUserSessionValidation = true;
            mRequireProvisionedDevice = false;
            setValid(true);
        }

		@Override
		protected String getRootUrl() {
			return "/v1/gui/pin.json";
		}

		@Override
		public String getUrl(String selfUrl, String appId, final String userId,
				final String resourceId) {
			// The userId parameter is ignored in favour of mUserId; for example, mUserId "u7" and
			// appId "a" give selfUrl + "/v1/gui/pin.json/u7?appid=a".
			final StringBuilder url = new StringBuilder(selfUrl);
			url.append(getRootUrl());

			url.append("/" + mUserId);

			url.append("?appid=").append(Uri.encode(appId));

			if (DEBUG()) {
                Log.d("UserAuth.VerifyUserWS", "Request: url = " + url.toString());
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
			return "UserAuth.VerifyUserWS";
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

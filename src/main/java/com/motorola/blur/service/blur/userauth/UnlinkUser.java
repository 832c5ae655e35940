/*
 * Removes the server-side link between this device and a login by sending a DELETE to the
 * association path, then broadcasts LOGOUT_RESPONSE to this app's package. unlink first checks
 * that a device id and a stored session token exist. If either is empty, it broadcasts at once
 * without contacting the server. The broadcast carries no extras and is sent the same way whether
 * the DELETE succeeded or failed, so receivers learn only that unlinking finished.
 */
package com.motorola.blur.service.blur.userauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;

public class UnlinkUser implements MMApiWebService.WSRequestCallback {
	private static String LOG_TAG = "UserAuth.UnlinkUser"; 
	private IPlatform mIPlatform;
	private static UnlinkUser sInstance = null;
	private Context mContext;
	
	public static UnlinkUser getInstance() {
		if (null == sInstance) {
			sInstance = new UnlinkUser();
		}
		
		return sInstance;
	}

	private UnlinkUser() {
		mIPlatform = BlurServiceMother.getInstance().getPlatform();
		mContext = mIPlatform.getContext();
	}
	
	public void unlink(String login) {
	    String deviceId = mIPlatform.getConfiguration().getMMApiDeviceID();
	    Log.d(LOG_TAG, "deviceId is " + deviceId);
	    if (TextUtils.isEmpty(deviceId)) {
	        sendResult();
	        return;
	    }
		Request request = new Request(login, deviceId);
		// The token checked here is the one the Request constructor read from stored account data.
		if (TextUtils.isEmpty(request.getSessionToken())) {
		    sendResult();
            return;
		}
		executeRequest(request);
	}

	/*
	 * Create the request for unlinking the user.
	 */
	public static class Request extends MMApiWSRequest {
		private String mLogin;
		private String mDeviceId;

		public Request(String login, String deviceId) {
			super();
			mLogin = login;
			mDeviceId = deviceId;
			mMaxRetries = 3;
			mHttpRequestType = HttpRequestType.DELETE;
			// Unlike the login and create requests, this one uses global provisioning and the user
			// session token.
			mUseGlobalProvisioning = true;
			mUseOAuth = true;
			// Calling UnlinkUser.getInstance() here means a Request can be built only once the
			// platform is available. The token is read from stored account data under the two keys
			// given.
			mSessionToken = AccountHelper.getAccountData(UnlinkUser.getInstance().mContext,
					"com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN",
					"com.motorola.blur.service.bsutils.motorola");
	        mUseUserSession = true;
		}

		@Override
		protected String getRootUrl() {
			return "/v1/gui/association.json";
		}

		@Override
		public String getUrl(String fullUrl, String applicationId, String deviceId, String hashedValue) {
			StringBuilder url = new StringBuilder(fullUrl);

			url.append(getRootUrl());
			url.append("/" + mDeviceId);
			url.append("/" + mLogin);
			url.append("?appid=").append(Uri.encode(applicationId));

			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Request: url = " + url.toString());
			}

			return url.toString();
		}

		@Override
		public boolean isSecure() {
			return true;
		}

		@Override
		public String id() {
			return "";
		}

		@Override
		public MMApiWSResponse createResponse(int httpStatusCode, byte[] data) {
			return new Response(httpStatusCode, data, this);
		}
		
		/**
		 * Lets unlink test for an empty token before anything is sent.
		 */
		public String getSessionToken() {
		    return mSessionToken;
		}
	}

	private void executeRequest(Request request) {
		Log.i(LOG_TAG, "Request: executing...");
		MMApiWebService mMmApiWebService = BlurServiceMother.getInstance().getMMApiWebService();
		mMmApiWebService.initiateWebRequest(request, this);
	}

	/*
	 * Response handling
	 */
	public static class Response extends MMApiWSResponse {
		private String mRespData = "";
		private Request mRequest;

		public Response(int httpStatusCode, byte[] data, Request request) {
			super(httpStatusCode, data);
			Log.i(LOG_TAG, "Response: received statusCode=" + httpStatusCode);
			mRequest = request;
			// The body text is read here only for the debug log.
			if (null != data) {
				mRespData = new String(data);
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "Response: " + mRespData);
				}
			}
		}

		@Override
		public String getAction() {
			return "";
		}
	}

	@Override
	public boolean handleResponse(MMApiWSResponse responseReply) {
		Log.i(LOG_TAG, "Response: processing...");

		Response response = (Response) responseReply;

		ErrorTranslator.ErrorCodes errorCodeValue = response.getError();
		// Errors are only logged and do not change what is broadcast.
		if (errorCodeValue != ErrorTranslator.ErrorCodes.None) {
			Log.w(LOG_TAG, "Response: got error " + errorCodeValue);
		}

	    sendResult();

		return true;
	}
	
	private void sendResult() {
	    // The intent has no extras, and setPackage keeps delivery within this app.
	    Intent outIntent = new Intent("com.motorola.ccc.sso.LOGOUT_RESPONSE");
        outIntent.setPackage( mContext.getPackageName() );
        mContext.sendBroadcast(outIntent);
	}
	
}

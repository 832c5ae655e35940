/*
 * Registers a new account with the server by POSTing a JSON body to the user-creation path, then
 * reports the outcome in a LOGIN_RESPONSE broadcast limited to this app's package. The body holds
 * the email, the access token, a fixed provider and OAuth type, and the device id. create builds
 * the body and passes a Request to the shared web service, with this singleton as the callback.
 * createResponse wraps the status code and body in a Response that keeps a link back to its
 * Request. That link lets handleResponse echo the caller's access token alongside the session id,
 * session token, email and name parsed from the reply.
 */
package com.motorola.blur.service.blur.userauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUser implements MMApiWebService.WSRequestCallback {
	private static String LOG_TAG = "UserAuth.CreateUser"; 
	/**
	 * Path appended to the base URL in getUrl; the nested Request reads it through getRootUrl.
	 */
	private static String MY_URL = "/v1/gui/user.json";
	private IPlatform mIPlatform;
	private static CreateUser sInstance = null;
	private Context mContext;
	
	/**
	 * Builds the one shared instance on the first call, so BlurServiceMother's platform and
	 * context must already be available by then.
	 */
	public static CreateUser getInstance() {
		if (null == sInstance) {
			sInstance = new CreateUser();
		}
		
		return sInstance;
	}

	private CreateUser() {
		mIPlatform = BlurServiceMother.getInstance().getPlatform();
		mContext = mIPlatform.getContext();
	}


	public void create(String login, String accessToken) {
		// create the payload before sending
		JSONObject paysonJson = new JSONObject();
		// A JSONException here is only logged, so the request still goes out with whatever fields
		// were put before the failure.
		try {
			paysonJson.put("email", login);
			paysonJson.put("token", accessToken );
			paysonJson.put("providerType", "GOOGLE"); // fixed value
			paysonJson.put("oauthType", "oauth2"); // fixed value
			paysonJson.put("deviceId", mIPlatform.getConfiguration().getMMApiDeviceID());

		} catch (JSONException e) {
			Log.e(LOG_TAG, "Request: failed to construct: " + e);
		}
		// The login is passed in, but the nested Request keeps only the access token.
		Request request = new Request(login, accessToken, paysonJson.toString());
		executeRequest(request);
	}

	/*
	 * Create the request for sending.
	 */
	public static class Request extends MMApiWSRequest {
		private String mAccessToken;
		
		public Request(String login, String accessToken, String jsonMessage) {
			super();
			mAccessToken = accessToken;
			mMaxRetries = 3;
			mHttpRequestType = HttpRequestType.POST;
			mUseGlobalProvisioning = false;
			mUseOAuth = true;
			mData = jsonMessage.getBytes();
		}

		@Override
		protected String getRootUrl() {
			return CreateUser.MY_URL;        
		}

		@Override
		public String getUrl(String fullUrl, String applicationId, String deviceId, String hashedValue) {
			StringBuilder url = new StringBuilder(fullUrl);

			url.append(getRootUrl());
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
			// Passing this lets handleResponse reach the access token through the Response.
			return new Response(httpStatusCode, data, this);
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
		/**
		 * Stays empty when the body is null, which makes the JSON parse in handleResponse fail and
		 * report UnknownError.
		 */
		private String mRespData = "";
		private Request mRequest;

		public Response(int httpStatusCode, byte[] data, Request request) {
			super(httpStatusCode, data);
			Log.i(LOG_TAG, "Response: received statusCode=" + httpStatusCode);
			mRequest = request;
			if (null != data) {
				mRespData = new String(data);
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					// the body carries the session token, so only its size is logged
					Log.d(LOG_TAG, "Response: " + mRespData.length() + " chars");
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
		String accessToken = response.mRequest.mAccessToken;
		String uid =  "";
		String ssoToken = "";
		String login = "";
		String name = "";
		boolean success = false;

		ErrorTranslator.ErrorCodes errorCodeValue = response.getError();
		// A transport or HTTP error skips parsing, and the broadcast then carries this error code.
		if (errorCodeValue != ErrorTranslator.ErrorCodes.None) {
			Log.w(LOG_TAG, "Response: got error " + errorCodeValue);
		}
		else {
		// request was successful
			try {
				JSONObject responseData = new JSONObject(response.mRespData);
				String errorMessage = responseData.getString("error");
				// The reply's "error" field carries the status: "OK" in any letter case means
				// success, and any other value becomes InternalError.
				if (("OK").equalsIgnoreCase(errorMessage) == true) {
					JSONObject sessionObject = responseData.getJSONObject("session");
					JSONObject userInfoObject = sessionObject.getJSONObject("userInfo");

					uid = sessionObject.getString("userId");
					ssoToken = sessionObject.getString("authToken");

					login = userInfoObject.getString("email");
					name = userInfoObject.getString("name");

					success = true;
				}
				else {
					errorCodeValue = ErrorTranslator.ErrorCodes.InternalError;
				}
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Response: failed to parse: " + e);
				errorCodeValue = ErrorTranslator.ErrorCodes.UnknownError;
			}
		}

		// send response in broadcast intent
		Intent outIntent = new Intent("com.motorola.ccc.sso.LOGIN_RESPONSE");
		if (success) {
			outIntent.putExtra("uid", uid);
			outIntent.putExtra("ssoToken", ssoToken);
			outIntent.putExtra("accessToken", accessToken);
			outIntent.putExtra("login", login );
			outIntent.putExtra("name", name );
			outIntent.putExtra("success", true );
		} else {
			outIntent.putExtra("success", false );
			outIntent.putExtra("errorCode", errorCodeValue.toValue());
		}

		// Restricts delivery to receivers in this app's own package.
		outIntent.setPackage( mContext.getPackageName() );
		mContext.sendBroadcast(outIntent);
		return true;
	}
}

/*
 * Signs a user in by POSTing a JSON body to the login path, then reports the result in a
 * LOGIN_RESPONSE broadcast limited to this app's package. The body holds the email, the access
 * token, a fixed provider and OAuth type, and the device id. login builds the body and hands a
 * Request to the shared web service, with this singleton as the callback. The Response created for
 * that Request keeps a link back to it, so handleResponse can reuse the caller's login and token.
 * A reply of UM_ACCOUNT_NOT_FOUND is passed to CreateUser, whose own handler sends the broadcast.
 * A Forbidden reply with a blocking timeout yields a placeholder account that expires when the
 * timeout ends.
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

public class LoginUser implements MMApiWebService.WSRequestCallback {
	private IPlatform mIPlatform;
	private static LoginUser sInstance = null;
	private Context mContext;

	public static LoginUser getInstance() {
		if(null == sInstance) {
			sInstance = new LoginUser();
		}
		
		return sInstance;
	}

	private LoginUser() {
		mIPlatform = BlurServiceMother.getInstance().getPlatform();
		mContext = mIPlatform.getContext();
	}

	public void login(String login, String accessToken) {
		// create the payload before sending
		JSONObject paysonJson = new JSONObject();
		// Failures here are only logged, and the request still goes out with the fields put so
		// far.
		try {
			paysonJson.put("email", login);
			paysonJson.put("token", accessToken );
			paysonJson.put("providerType", "GOOGLE"); // fixed value
			paysonJson.put("oauthType", "oauth2"); // fixed value
			paysonJson.put("deviceId", mIPlatform.getConfiguration().getMMApiDeviceID());

		} catch (JSONException e) {
			Log.e("UserAuth.LoginUser", "Request: failed to construct: " + e);
		}
		Request request = new Request(login, accessToken, paysonJson.toString());
		executeRequest(request);
	}

	/*
	 * Create the request for sending.
	 */
	public static class Request extends MMApiWSRequest {
		/**
		 * Kept so handleResponse can report the caller's login on rate-limited replies and pass it
		 * on to CreateUser.
		 */
		private String mLogin;
		private String mAccessToken;

		public Request(String login, String accessToken, String jsonMessage) {
			super();
			mLogin = login;
			mAccessToken = accessToken;
			mMaxRetries = 3;
			mHttpRequestType = HttpRequestType.POST;
			mUseGlobalProvisioning = false;
			mUseOAuth = true;
			mData = jsonMessage.getBytes();
		}

		@Override
		protected String getRootUrl() {
			return "/v1/gui/login.json";
		}

		@Override
		public String getUrl(String fullUrl, String applicationId, String deviceId, String hashedValue) {
			StringBuilder url = new StringBuilder(fullUrl);

			url.append(getRootUrl());
			url.append("?appid=").append(Uri.encode(applicationId));

			if (Log.isLoggable("UserAuth.LoginUser", Log.DEBUG)) {
				Log.d("UserAuth.LoginUser", "Request: url = " + url.toString());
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
	}

	private void executeRequest(Request request) {
		Log.i("UserAuth.LoginUser", "Request: executing...");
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
			Log.i("UserAuth.LoginUser", "Response: received statusCode=" + httpStatusCode);
			mRequest = request;
			if (null != data) {
				mRespData = new String(data);
				if (Log.isLoggable("UserAuth.LoginUser", Log.DEBUG)) {
					// the body carries the session token, so only its size is logged
					Log.d("UserAuth.LoginUser", "Response: " + mRespData.length() + " chars");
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
		Log.i("UserAuth.LoginUser", "Response: processing...");

		Response response = (Response) responseReply;
		String login = response.mRequest.mLogin;
		String accessToken = response.mRequest.mAccessToken;
		String uid =  "";
		String ssoToken = "";
		String name = "";
		// Only sent when isFakeUserAccount is set, so -1 never reaches the broadcast.
		long dummyExpirationTime = -1;
        boolean isFakeUserAccount = false;
		boolean success = false;

		ErrorTranslator.ErrorCodes errorCodeValue = response.getError();
		if (errorCodeValue != ErrorTranslator.ErrorCodes.None) {
			Log.w("UserAuth.LoginUser", "Response: got error " + errorCodeValue);
			// A Forbidden reply passes the outer test when the message is RATE_LIMITED or a
			// timeout is given, but the placeholder is made only when the timeout is positive. A
			// RATE_LIMITED reply with a zero timeout therefore ends as a failure broadcast
			// carrying ForbiddenError.
			if (errorCodeValue == ErrorTranslator.ErrorCodes.ForbiddenError) {
				long rateLimitInSecs = response.getBlockingTimeout();
				if ("RATE_LIMITED".equalsIgnoreCase(response.getErrorMsg())
						|| rateLimitInSecs > 0) {
					// Login is only postponed when the server reports a blocking timeout;
					// a placeholder account is handed out until it expires.
					if (rateLimitInSecs > 0) {
						Log.i("UserAuth.LoginUser", "Response: postpone login user for " + rateLimitInSecs + " secs");
						// The 1000l literal keeps the product in long arithmetic; a 30-second
						// timeout gives an expiration 30000 ms after now.
						dummyExpirationTime = System.currentTimeMillis() + (1000l * rateLimitInSecs);
                        // One fixed placeholder serves as both uid and ssoToken for the fake
                        // account.
                        uid = "s0medUMmyvAluE1SusEDhERe";
                        ssoToken = uid;
						name = "";
                        isFakeUserAccount = true;
						success = true;
					}
				}
			}
		}
		else {
		// request was successful
			try {
				JSONObject responseData = new JSONObject(response.mRespData);
				String errorMessage = responseData.getString("error");
				if (("OK").equalsIgnoreCase(errorMessage) == true) {
					JSONObject sessionObject = responseData.getJSONObject("session");
					JSONObject userInfoObject = sessionObject.getJSONObject("userInfo");

					uid = sessionObject.getString("userId");
					ssoToken = sessionObject.getString("authToken");

					// Unlike in CreateUser, the login comes from the "login" field and the name
					// from the nested profile object's userName.
					login = userInfoObject.getString("login");
					name = userInfoObject.getJSONObject("profile").getString("userName");

					success = true;
				} 
				else {
					// The login here is still the one from the request. Returning early skips this
					// method's broadcast, leaving CreateUser's handler to send LOGIN_RESPONSE.
					if ("UM_ACCOUNT_NOT_FOUND".equalsIgnoreCase(errorMessage)) {
						CreateUser.getInstance().create(login, accessToken);
						return true;
					}
					errorCodeValue = ErrorTranslator.ErrorCodes.InternalError;
				}
			} catch (JSONException e) {
				Log.e("UserAuth.LoginUser", "Response: failed to parse: " + e);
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
			if (isFakeUserAccount)
				outIntent.putExtra("dummyExpirationTime", dummyExpirationTime);
			outIntent.putExtra("success", true );
		} else {
			outIntent.putExtra("success", false );
			outIntent.putExtra("errorCode", errorCodeValue.toValue());
		}

		// Limits delivery to receivers in this app's package.
		outIntent.setPackage( mContext.getPackageName() );
		mContext.sendBroadcast(outIntent);
		return true;
	}
}

/*
 * Turns the web service responses for account creation, login, unlink, user info, verification,
 * password reset and password change into plain result objects that carry an ErrorTranslator code.
 * Each parse overload first calls getPayload. It rejects a response that already has an error,
 * then parses the JSON body and maps its "error" string through UMError. The overload then copies
 * the fields it needs and checks them against the request that produced the response. JSON and
 * service exceptions are caught and stored in the error field, and each overload logs the status
 * code and error code at info level.
 */
package com.motorola.ccc.sso.service;

import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.MMApiError;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/class WSResponseParser {

	/**
	 * A string that matches no UMError name, including null or empty, becomes UNKNOWN_ERROR. That
	 * value has no case of its own, so it lands in the default branch, is logged, and yields
	 * ProtocolError. For example, "um_account_locked" matches case-insensitively and gives
	 * AccountLockedError.
	 */
	private static ErrorTranslator.ErrorCodes parseUMError(String error) {
		final ErrorTranslator.ErrorCodes res;

		final UMError umError = UMError.fromString(error);
		switch (umError) {
			case OK:
				res = ErrorTranslator.ErrorCodes.None;
				break;
			case UM_ACCOUNT_EXISTS:
				res = ErrorTranslator.ErrorCodes.AlreadyExists;
				break;
			case UM_ACCOUNT_LOCKED:
				res = ErrorTranslator.ErrorCodes.AccountLockedError;
				break;
			case UM_ACCOUNT_DISABLED:
				res = ErrorTranslator.ErrorCodes.AccountDisabledError;
				break;
			case UM_ACCOUNT_NOT_FOUND:
				res = ErrorTranslator.ErrorCodes.AccountNotFound;
				break;
			case UM_INVALID_ARGUMENTS:
				res = ErrorTranslator.ErrorCodes.InvalidParamsError;
				break;
			case UM_INVALID_NAME:
				res = ErrorTranslator.ErrorCodes.InvalidNameFormatError;
				break;
			case UM_INVALID_SESSION:
				res = ErrorTranslator.ErrorCodes.InvalidTokenError;
				break;
			case UM_ACCOUNT_UNVERIFIED:
				res = ErrorTranslator.ErrorCodes.AccountUnverifiedError;
				break;
			case UM_SERVER_ERROR:
				res = ErrorTranslator.ErrorCodes.InternalServerError;
				break;
			case UM_INVALID_CREDENTIALS:
			// Rejected credentials and denied access are reported as the same code, so callers
			// cannot tell them apart.
			case ACCESS_DENIED:
				res = ErrorTranslator.ErrorCodes.InvalidCredsError;
				break;
			default:
				Log.w("UserAuth", "unknown error: " + error);
				res = ErrorTranslator.ErrorCodes.ProtocolError;
				break;
		}

		return res;
	}

	/**
	 * Returns the parsed body only when both the response's own error and the body's "error" field
	 * mean success; otherwise it throws ServiceException carrying the code. A JSONException is
	 * thrown when the message is not a JSON object or has no string "error" key.
	 */
	private static JSONObject getPayload(BaseWS.Response aResponse)
			throws ServiceException, JSONException {
		final String message = aResponse.getMessage();
		if (Log.isLoggable(aResponse.logTag(), Log.DEBUG)) {
			Log.d(aResponse.logTag(), "Response: " + message);
		}

		ErrorTranslator.ErrorCodes error = aResponse.getError();
		if (error != ErrorTranslator.ErrorCodes.None) {
			// For a 403 whose error message names INVALID_SESSION, the code is replaced by
			// InvalidTokenError; every other error type keeps the response's own code.
			if (aResponse.getStatusCode() == 403) {
				MMApiError.ErrorType errorType = MMApiError.ErrorType.fromName(aResponse.getErrorMsg());
				switch (errorType) {

					case INVALID_SESSION:
						error = ErrorTranslator.ErrorCodes.InvalidTokenError;
						break;

					default:
						break;
				}
			}

			// Thrown before the body is parsed, so the body of an error response is never read.
			throw new ServiceException("response has error", error);
		}

		final JSONObject payload = new JSONObject(message);
		// Success requires the body's "error" to equal "OK" in any letter case; a missing key
		// throws JSONException, which callers report as ProtocolError.
		error = parseUMError(payload.getString("error"));
		if (error != ErrorTranslator.ErrorCodes.None) {
			throw new ServiceException("response has error", error);
		}

		return payload;
	}

	/**
	 * Every parse overload sets error before returning. None means the subclass fields were read
	 * and validated; on failure, any fields read before the failure stay set.
	 */
	protected static class ResponseData {
		public ErrorTranslator.ErrorCodes error;
	}

	protected static class SessionData extends ResponseData {
		public String userId;
		public String motoAuthToken;
	}

	protected static class SessionExtendedData extends SessionData {
		public String login;
		public String userName;
		public MotoAccount.VerificationStatus verificationStatus;
	}

	protected static class UserData extends ResponseData {
		public String userId;
		public String login;
		public String userName;
		public MotoAccount.VerificationStatus verificationStatus;
	}

	/**
	 * Reads userId and authToken from the nested "session" object, but login, userName and
	 * verificationStatus from the top level of the payload.
	 */
	public static SessionExtendedData parse(CreateUserWS.Response aResponse) {
		SessionExtendedData data = new SessionExtendedData();
		try {
			JSONObject payload = getPayload(aResponse);
			JSONObject session = payload.getJSONObject("session");
			data.userId = session.getString("userId");
			data.motoAuthToken = session.getString("authToken");
			data.login = payload.getString("login");
			data.userName = payload.getString("userName");
			data.verificationStatus = MotoAccount.VerificationStatus.fromString(payload.getString("verificationStatus"));

			// The cast requires the response to come from a CreateUserWS.Request; any other
			// request type would throw ClassCastException, which is not caught here.
			final String requestLogin = ((CreateUserWS.Request) aResponse.getRequest()).getLogin();
			// Empty ids, token or login, or a login that differs (ignoring case) from the login
			// sent in the request, are all reported as ProtocolError.
			if (TextUtils.isEmpty(data.userId)
					|| TextUtils.isEmpty(data.motoAuthToken)
					|| TextUtils.isEmpty(data.login)
					|| !StringUtils.equalsIgnoreCase(data.login, requestLogin)) {
				throw new ServiceException("unexpected params", ErrorTranslator.ErrorCodes.ProtocolError);
			}

			data.error = ErrorTranslator.ErrorCodes.None;
		} catch (JSONException e) {
			Log.e(aResponse.logTag(), "Response: failed to parse: " + e);
			data.error = ErrorTranslator.ErrorCodes.ProtocolError;
		} catch (ServiceException e) {
			data.error = e.getError();
		}


		Log.i(aResponse.logTag(), "Response: statusCode=" + aResponse.getStatusCode() + ", errorCode=" + data.error.toLogString());

		return data;
	}

	/**
	 * Applies the same checks as account creation, but the login sits under session.userInfo, and
	 * userName and verificationStatus sit under session.userInfo.profile.
	 */
	public static SessionExtendedData parse(LoginUserWS.Response aResponse) {
		final SessionExtendedData data = new SessionExtendedData();
		try {
			final JSONObject payload = getPayload(aResponse);
			final JSONObject session = payload.getJSONObject("session");
			data.userId = session.getString("userId");
			data.motoAuthToken = session.getString("authToken");
			final JSONObject userInfo = session.getJSONObject("userInfo");
			data.login = userInfo.getString("login");
			final JSONObject profile = userInfo.getJSONObject("profile");
			data.userName = profile.getString("userName");
			data.verificationStatus = MotoAccount.VerificationStatus.fromString(profile.getString("verificationStatus"));

			final String requestLogin = ((LoginUserWS.Request) aResponse.getRequest()).getLogin();
			if (TextUtils.isEmpty(data.userId)
					|| TextUtils.isEmpty(data.motoAuthToken)
					|| TextUtils.isEmpty(data.login)
					|| !StringUtils.equalsIgnoreCase(data.login, requestLogin)) {
				throw new ServiceException("unexpected params", ErrorTranslator.ErrorCodes.ProtocolError);
			}

			data.error = ErrorTranslator.ErrorCodes.None;
		} catch (JSONException e) {
			Log.e(aResponse.logTag(), "Response: failed to parse: " + e);
			data.error = ErrorTranslator.ErrorCodes.ProtocolError;
		} catch (ServiceException e) {
			data.error = e.getError();
		}

		Log.i(aResponse.logTag(), "Response: statusCode=" + aResponse.getStatusCode() + ", errorCode=" + data.error.toLogString());

		return data;
	}

	/**
	 * Succeeds exactly when getPayload does; the body beyond its "error" field is ignored.
	 */
	public static ResponseData parse(UnlinkUserWS.Response aResponse) {
		final ResponseData data = new ResponseData();
		try {
			getPayload(aResponse);
			data.error = ErrorTranslator.ErrorCodes.None;
		} catch (JSONException e) {
			Log.e(aResponse.logTag(), "Response: failed to parse: " + e);
			data.error = ErrorTranslator.ErrorCodes.ProtocolError;
		} catch (ServiceException e) {
			data.error = e.getError();
		}

		Log.i(aResponse.logTag(), "Response: statusCode=" + aResponse.getStatusCode() + ", errorCode=" + data.error.toLogString());

		return data;
	}

	/**
	 * Reads no auth token, and requires only that userId equals the requested id exactly, in a
	 * case-sensitive comparison. Empty login or userName still count as success.
	 */
	public static UserData parse(GetUserInfoWS.Response aResponse) {
		final UserData data = new UserData();
		try {
			final JSONObject payload = getPayload(aResponse);
			final JSONObject session = payload.getJSONObject("session");
			data.userId = session.getString("userId");
			data.login = payload.getString("login");
			data.userName = payload.getString("userName");
			data.verificationStatus = MotoAccount.VerificationStatus.fromString(payload.getString("verificationStatus"));

			final String requestUserId = ((GetUserInfoWS.Request) aResponse.getRequest()).getUserId();
			if (!TextUtils.equals(data.userId, requestUserId)) {
				throw new ServiceException("unexpected params", ErrorTranslator.ErrorCodes.ProtocolError);
			}

			data.error = ErrorTranslator.ErrorCodes.None;
		} catch (JSONException e) {
			Log.e(aResponse.logTag(), "Response: failed to parse: " + e);
			data.error = ErrorTranslator.ErrorCodes.ProtocolError;
		} catch (ServiceException e) {
			data.error = e.getError();
		}

		Log.i(aResponse.logTag(), "Response: statusCode=" + aResponse.getStatusCode() + ", errorCode=" + data.error.toLogString());

		return data;
	}

	/**
	 * Like unlink, only the success of getPayload matters here.
	 */
	public static ResponseData parse(VerifyUserWS.Response aResponse) {
		final ResponseData data = new ResponseData();
		try {
			getPayload(aResponse);
			data.error = ErrorTranslator.ErrorCodes.None;
		} catch (JSONException e) {
			Log.e(aResponse.logTag(), "Response: failed to parse: " + e);
			data.error = ErrorTranslator.ErrorCodes.ProtocolError;
		} catch (ServiceException e) {
			data.error = e.getError();
		}

		Log.i(aResponse.logTag(), "Response: statusCode=" + aResponse.getStatusCode() + ", errorCode=" + data.error.toLogString());

		return data;
	}

	public static ResponseData parse(ResetPasswordWS.Response aResponse) {
		final ResponseData data = new ResponseData();
		try {
			getPayload(aResponse);
			data.error = ErrorTranslator.ErrorCodes.None;
		} catch (JSONException e) {
			Log.e(aResponse.logTag(), "Response: failed to parse: " + e);
			data.error = ErrorTranslator.ErrorCodes.ProtocolError;
		} catch (ServiceException e) {
			data.error = e.getError();
		}

		Log.i(aResponse.logTag(), "Response: statusCode=" + aResponse.getStatusCode() + ", errorCode=" + data.error.toLogString());

		return data;
	}

	/**
	 * The returned session must belong to the requested userId and must carry a non-empty token;
	 * otherwise the result is ProtocolError.
	 */
	public static SessionData parse(ChangePasswordWS.Response aResponse) {
		SessionData data = new SessionData();
		try {
			JSONObject payload = getPayload(aResponse);
			JSONObject session = payload.getJSONObject("session");
			data.userId = session.getString("userId");
			data.motoAuthToken = session.getString("authToken");

			final String requestUserId = ((ChangePasswordWS.Request) aResponse.getRequest()).getUserId();
			if (!TextUtils.equals(data.userId, requestUserId) || TextUtils.isEmpty(data.motoAuthToken)) {
				throw new ServiceException("unexpected params", ErrorTranslator.ErrorCodes.ProtocolError);
			}

			data.error = ErrorTranslator.ErrorCodes.None;
		} catch (JSONException e) {
			Log.e(aResponse.logTag(), "Response: failed to parse: " + e);
			data.error = ErrorTranslator.ErrorCodes.ProtocolError;
		} catch (ServiceException e) {
			data.error = e.getError();
		}

		Log.i(aResponse.logTag(), "Response: statusCode=" + aResponse.getStatusCode() + ", errorCode=" + data.error.toLogString());

		return data;
	}

	/**
	 * The constant names are matched against the server's error strings. UNKNOWN_ERROR is the
	 * fallback when nothing matches.
	 */
	private enum UMError {
		OK,
		UM_ACCOUNT_EXISTS,
		UM_ACCOUNT_LOCKED,
		UM_ACCOUNT_DISABLED,
		UM_ACCOUNT_NOT_FOUND,
		UM_INVALID_ARGUMENTS,
		UM_INVALID_NAME,
		UM_INVALID_CREDENTIALS,
		UM_INVALID_SESSION,
		UM_ACCOUNT_UNVERIFIED,
		UM_SERVER_ERROR,
		ACCESS_DENIED,
		UNKNOWN_ERROR;

		/**
		 * Compares the value case-insensitively against each constant's name in declaration order.
		 * Null or empty input skips the loop and returns UNKNOWN_ERROR.
		 */
		public static UMError fromString(String aValue) {
			if (!TextUtils.isEmpty(aValue)) {
				for (UMError error : values()) {
					if (error.toString().equalsIgnoreCase(aValue)) {
						return error;
					}
				}
			}

			return UMError.UNKNOWN_ERROR;
		}
	}

}

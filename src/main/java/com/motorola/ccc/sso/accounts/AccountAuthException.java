/*
 * Account exceptions that carry an AuthError reason, either given directly or defaulted to
 * UnknownError when only a message is supplied.
 */
package com.motorola.ccc.sso.accounts;

public class AccountAuthException extends AccountException {
	private AuthError error;

	/**
	 * Each constant pairs a readable text, used in the exception message, with a numeric code from
	 * 0 to 9.
	 */
	public enum AuthError {
		UnknownError("Unknown error", 0), RuntimeError("Runtime error", 1), NetworkError(
				"Network error", 2), UserInteractionNeeded(
				"User interaction needed", 3), OperationAborted(
				"Operation aborted", 4), OperationTimeout(
				"Operation timeout", 5), ProviderAccountNotFound(
				"Provider account not found", 6), AppAccountNotFound(
				"Application account not found", 7), AccountNotVerified(
				"Account not verified", 8), ProviderNotSupported(
				"Provider is not supported", 9);

		private String text;

		private int code;

		private AuthError(String altName, int argCode) {
			text = altName;
			code = argCode;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Maps a numeric code back to its constant by linear search; any code outside 0 to 9, such
		 * as 42, yields UnknownError rather than null.
		 */
		public static AuthError fromCode(int code) {
			for (AuthError error : values()) {
				if (error.code == code) {
					return error;
				}
			}
			return UnknownError;
		}
	}

	public AccountAuthException(AuthError error) {
		super("account auth failed: " + error.text);
		this.error = error;
	}

	public AccountAuthException(String msg) {
		super(msg);
		this.error = AuthError.UnknownError;
	}

	public AuthError getError() {
		return error;
	}
}

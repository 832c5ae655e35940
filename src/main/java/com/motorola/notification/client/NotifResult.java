package com.motorola.notification.client;

import java.util.Map;

/**
 * NotifResult carry information about result. Now it is used by registration and sending message.
 * {@link ErrorCode} is used for the error information. {@link ErrorCode#NONE} means the operation is
 * successful.
 * <br> For {@link NotifClient#register(String, String)}, errorCode field can be
 * {#ErrorCode.NONE, #ErrorCode.ACCESS_DENIED, #ErrorCode.RATE_LIMITED, #ErrorCode.UNKNOWN}.
 */
public class NotifResult {
    /**
     * translateErrMsg maps server strings onto these names through valueOf, so renaming a constant
     * changes which messages reach it.
     */
    public enum ErrorCode {
        NONE,
        NO_SSO_ACCOUNT,
        TIMEOUT,
        DECODE_ERROR,
        ENCODE_ERROR,
        UNKNOWN,
        RADIO_DOWN,
        INTERNAL_SERVER_ERROR,
        SERVICE_DOWN,
        OAUTH_SIGNATURE_INVALID,
        INTERNAL_ERROR,
        SERVICE_UNAVAILABLE,
        ACCESS_DENIED,
        RATE_LIMITED,
        FORBIDDEN,
        INVALID_ARGUMENTS,
        MISSING_REQUIRED_FIELDS,
        INVALID_APP_ID,
        INVALID_CRITERIA,
        THROTTLED,
        EXTERNAL_PAYLOAD_COUNT_TOO_LARGE,
        PARTIAL_ERROR
    }

    private final ErrorCode mErrorCode;
    private final String mDetailMsg;
    private final Map<String, String> mPartialError;

    /**
     * It is to create NotifResult
     * @param error is error code
     * @param msg is detail information about the error
     */
    public NotifResult(ErrorCode error, String msg) {
        mErrorCode = error;
        mDetailMsg = msg;
        // This form carries no per-device error map.
        mPartialError = null;
    }

    /**
     * It is to create NotifResult
     * @param error is error code
     * @param msg is detail information about the error
     * @param partialError is set if partial send is allowed.
     */
    public NotifResult(ErrorCode error, String msg, Map<String, String> partialError) {
        mErrorCode = error;
        mDetailMsg = msg;
        mPartialError = partialError;
    }

    /**
     * Get error code
     * @return ErrorCode
     */
    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * It is for internal use
     */
    public static ErrorCode translateErrMsg(String msg) {
        ErrorCode errorCode = ErrorCode.NONE;
        if (msg == null) {
            errorCode = ErrorCode.NONE;
        } else if (msg.equalsIgnoreCase("RadioDownError")) {
            errorCode = ErrorCode.RADIO_DOWN;
        } else {
            try {
                // For example "timeout" becomes TIMEOUT; a string matching no constant gives
                // UNKNOWN.
                errorCode = ErrorCode.valueOf(msg.toUpperCase());
            } catch (Exception e) {
                errorCode = ErrorCode.UNKNOWN;
            }
        }
        return errorCode;
    }

    /**
     * It is for internal use
     */
    public static ErrorCode translateNotifErrMsg(String msg) {
        ErrorCode errorCode = ErrorCode.NONE;
        // "OK" is matched case-sensitively, unlike the names handled by translateErrMsg.
        if (msg == null || msg.equals("OK")) {
            errorCode = ErrorCode.NONE;
        } else if (msg.equals("NOTIFICATION_REQUEST_NOT_SUCCESSFUL_SEE_DEVICE_NOTIFICATION_STATUS_FOR_MORE_INFORMATION")) {
            errorCode = ErrorCode.PARTIAL_ERROR;
        } else {
            if (msg.startsWith("NOTIFICATION_")) {
                // For example NOTIFICATION_RATE_LIMITED becomes RATE_LIMITED before translation.
                msg = msg.substring("NOTIFICATION_".length());
            }
            errorCode = translateErrMsg(msg);
        }
        return errorCode;
    }
}

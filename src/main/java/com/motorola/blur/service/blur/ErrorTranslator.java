/*
 * Translates failures into ErrorCodes, an enum whose integer values stay fixed for reporting.
 * toErrorCode(Exception) looks up the exception's exact runtime class in a static table filled
 * once at class load, and toErrorCode(int) maps a handful of HTTP status codes. Both fall back to
 * UnknownError and log the unmapped input. fromValue reverses toValue.
 */
package com.motorola.blur.service.blur;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class ErrorTranslator {
    
    /**
     * Keyed by exact exception class, so a subclass without its own entry does not inherit its
     * parent's code.
     */
    private static final Map<Class<?>, ErrorCodes> EXCEPTION_TO_CODE; 

    /**
     * All values are distinct multiples of ten except 125, so fromValue finds at most one match.
     * The trailing comments name the HTTP status or exception family each code stands for.
     */
    public enum ErrorCodes {
        None(10),
        UnknownError(20),
        ProtocolError(40),
        
        InternalError(50),
        ConnectTimeoutError(60),
        IOError(70),
        SocketTimeoutError(80),
        NullPointerError(90),
        NoServerResponseError(100),
        
    	InternalServerError(110),       // 500
        ForbiddenError(120),            // 403
        MethodNotAllowed(125),          // 405
        BadRequestError(130),           // 400
    	
    	InvalidCredsError(140),
        ServiceDownError(150),
        ServiceBusyError(160),
        WrongDevice(170),
        AlreadyExists(180),
        
        SignatureMismatch(190), // security exception
        OAuthError(200),
        NotFoundError(210),
        CancelledError(220),
        InvalidParamsError(230),

        PasswordMismatchError(240),
        RadioDownError(250),
        InvalidPhotoIdError(260),
        MissingPhotoError(270),
        PhotoStorageError(280),
        PhotoSharingError(290),
        InvalidEmailError(300),
        TooManyError(310),
        UnauthorizedError(320), 
        ShutdownError(330),
        NotInitializedError(340),
        ResponseResetError(350),
        NotAllowedError(360),
        AccountDisabledError(370),
        AccountNotFound(380),
        ResponseFinishedError(390),
        AlreadyInitializedError(400),
        AccountMovedError(410),
        CaptchaInvalidError(420),
        CaptchaExpiredError(430),
        AccountDeletedError(440),
        SNPError(450),
        SSLError(460), // SSL exceptions 
        SyncPolicyOff(470),
        ServiceUnavailableError(480), // 503
        ExternalServerError(490),
        MaxRetriesExceededError(500),
        BadGatewayError(510), // 502
        IllegalLengthError(520),
        TooLongError(530), // 202
        ServicesDied(540),
        NotLoggedInError(550),
        InvalidSessionError(560),
        AccountRestoreError(570),
        ValidSession(580),
        PushNotAvailableError(590),
        SessionExpiredError(600),
        AccountLockedError(610),
        InvalidAppIdError(620),
        InvalidPasswordFormatError(630),
        InvalidNameFormatError(640),
        InvalidAssociationError(650),
        InvalidTokenError(660),
        AccountUnverifiedError(670),
        InvalidVerificationCode(680),
        TooLargeError(690),
        ProviderAuthError(700),
        OperationTimeoutError(710)
        ;
        
        /**
         * The fixed numeric value that toValue returns and fromValue matches.
         */
        private int mValue;
        
        ErrorCodes(int value) {
            mValue = value;
        }
        
        public int toValue() {
            return mValue;
        }
        
        /**
         * Gives the readable name only when DEBUG logging is enabled for the CCE.ErrorTranslator
         * tag, and the bare number otherwise, for example "IOError" versus "70".
         */
        public String toLogString () {
            boolean isLoggable = android.util.Log.isLoggable("CCE.ErrorTranslator", android.util.Log.DEBUG);
            return isLoggable ? this.toString() : Integer.toString(mValue);
        }
        
        /**
         * Scans every constant in turn and returns null, not UnknownError, for a value with no
         * constant, such as 30 or 15.
         */
        public static ErrorCodes fromValue(final int  value) {
            for (ErrorCodes ec :  ErrorCodes.values()) {
                if (ec.mValue == value) {
                    return ec;
                }
            }
            return null;
        }
    };
    
    static {
        // Filled once when the class loads; no method here changes it afterwards.
        EXCEPTION_TO_CODE = new HashMap<Class<?>, ErrorCodes> ();
        EXCEPTION_TO_CODE.put(ProtocolErrorException.class, ErrorCodes.ProtocolError);
        EXCEPTION_TO_CODE.put(UnsupportedEncodingException.class, ErrorCodes.InternalError);
        // Connection-level failures (connect timeout, refused host connection, unresolved host)
        // all report the service as down.
        EXCEPTION_TO_CODE.put(ConnectTimeoutException.class, ErrorCodes.ServiceDownError);
        EXCEPTION_TO_CODE.put(HttpHostConnectException.class, ErrorCodes.ServiceDownError);
        EXCEPTION_TO_CODE.put(UnknownHostException.class, ErrorCodes.ServiceDownError);

        // Matches only IOException itself; subclasses such as SocketTimeoutException and
        // SocketException have their own entries.
        EXCEPTION_TO_CODE.put(IOException.class, ErrorCodes.IOError);
        EXCEPTION_TO_CODE.put(SocketTimeoutException.class, ErrorCodes.SocketTimeoutError);
        EXCEPTION_TO_CODE.put(NullPointerException.class, ErrorCodes.NullPointerError);
        EXCEPTION_TO_CODE.put(NoHttpResponseException.class, ErrorCodes.NoServerResponseError);        
        
        EXCEPTION_TO_CODE.put(BlurOAuthException.class, ErrorCodes.OAuthError);
        EXCEPTION_TO_CODE.put(FileNotFoundException.class, ErrorCodes.NotFoundError);
        EXCEPTION_TO_CODE.put(CancellationException.class, ErrorCodes.CancelledError);
        EXCEPTION_TO_CODE.put(BlurBadSignatureException.class, ErrorCodes.SignatureMismatch);

        EXCEPTION_TO_CODE.put(SSLException.class, ErrorCodes.SSLError);
        EXCEPTION_TO_CODE.put(SSLPeerUnverifiedException.class, ErrorCodes.SSLError);

        EXCEPTION_TO_CODE.put(SocketException.class, ErrorCodes.IOError);
        EXCEPTION_TO_CODE.put(InvalidParameterException.class, ErrorCodes.InvalidParamsError);
        EXCEPTION_TO_CODE.put(BlurIllegalLengthException.class, ErrorCodes.IllegalLengthError);
    }

    
    
    /**
     * e must be non-null, since getClass is called on it. For example, a FileNotFoundException
     * maps to NotFoundError, while an EOFException, though also an IOException, has no entry and
     * maps to UnknownError.
     */
    public static ErrorCodes toErrorCode(Exception e) {
        ErrorCodes errCode = EXCEPTION_TO_CODE.get(e.getClass());
        if (null == errCode) {
            android.util.Log.i("CCE.ErrorTranslator", "unknown exception mapping for: " + e);
            errCode = ErrorCodes.UnknownError;
        }
        return errCode;
    }

    /**
     * Only the statuses 200, 202, 400, 403, 405, 500, 502 and 503 are mapped; any other, such as
     * 404 or 401, is logged and returns UnknownError.
     */
    public static ErrorCodes toErrorCode(int statusCode) {
        ErrorCodes errCode;
        switch (statusCode) {
            case 200:
                errCode = ErrorCodes.None;
                break;
            case 202:
                errCode = ErrorCodes.TooLongError;
                break;
            case 400:
                errCode = ErrorCodes.BadRequestError;
                break;
            case 403:
                errCode = ErrorCodes.ForbiddenError;
                break;
            case 405:
                errCode = ErrorCodes.MethodNotAllowed;
                break;
            case 500:
                errCode = ErrorCodes.InternalServerError;
                break;
            case 502:
                errCode = ErrorCodes.BadGatewayError;
                break;
            case 503:
                errCode = ErrorCodes.ServiceUnavailableError;
                break;
            default:
                android.util.Log.i("CCE.ErrorTranslator", "unknown error code mapping for: " + statusCode);
                errCode = ErrorCodes.UnknownError;
                break;
        }
      return errCode;
    }
}

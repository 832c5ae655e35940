/*
 * Turns exception classes into numeric error codes. The ErrorCodes enum pairs each named error
 * with a fixed integer. A static map, filled once when the class loads, links network, I/O,
 * parsing, cancellation and parameter exception types to one of those codes. AccountException
 * holds an ErrorCodes value, UnknownError by default, and reports its integer through toValue.
 */
package com.motorola.blur.accounts.exception;

import com.google.protobuf.InvalidProtocolBufferException;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class ErrorTranslator {
    private static final Log logger = LogFactory.getLog(ErrorTranslator.class.getSimpleName());

    /**
     * Lookup table from an exact exception class to its code. A HashMap keyed on Class matches
     * only the class itself and not its superclasses, so subclasses of IOException such as
     * SocketTimeoutException or FileNotFoundException need entries of their own to get a code
     * other than IOError.
     */
    private static final Map<Class<?>, ErrorCodes> EXCEPTION_TO_CODE = new HashMap<Class<?>, ErrorCodes>();

    /**
     * Each constant carries the integer that callers see, for example
     * AccountException.getErrorCode returns 20 for the default UnknownError; the numbers, not the
     * ordinals, are what leave this class, so reordering constants keeps the codes unchanged.
     */
    public static enum ErrorCodes {
        None(10),
        UnknownError(20),
        ProtocolError(40),
        InternalError(50),
        ConnectTimeoutError(60),
        IOError(70),
        SocketTimeoutError(80),
        NullPointerError(90),
        NoServerResponseError(100),
        InternalServerError(110),
        ForbiddenError(120),
        BadRequestError(130),
        InvalidCredsError(140),
        ServiceDownError(150),
        ServiceBusyError(160),
        WrongDevice(170),
        AlreadyExists(180),
        SignatureMismatch(190),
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
        SSLError(460),
        SyncPolicyOff(470),
        ServiceUnavailableError(480),
        ExternalServerError(490),
        MaxRetriesExceededError(500),
        BadGatewayError(510),
        IllegalLengthError(520),
        TooLongError(530),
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
        ;

        private int mValue;

        /**
         * Enum constructors are private by rule, so the integer list above is the only set of
         * codes that can exist.
         */
        private ErrorCodes(int code) {
            mValue = code;
        }

        /**
         * Returns the integer fixed for this constant, for example 460 for SSLError.
         */
        public int toValue() {
            return mValue;
        }
    }

    static {
        EXCEPTION_TO_CODE.put(UnsupportedEncodingException.class, ErrorCodes.InternalError);
        // Connection timeouts, refused host connections and failed DNS lookups all collapse into
        // ServiceDownError (150), so a caller cannot tell these three causes apart from the code
        // alone.
        EXCEPTION_TO_CODE.put(ConnectTimeoutException.class, ErrorCodes.ServiceDownError);
        EXCEPTION_TO_CODE.put(HttpHostConnectException.class, ErrorCodes.ServiceDownError);
        EXCEPTION_TO_CODE.put(UnknownHostException.class, ErrorCodes.ServiceDownError);
        // Plain IOException and, at the SocketException entry, socket failures both give IOError
        // (70), while the other I/O subclasses listed here get their own codes.
        EXCEPTION_TO_CODE.put(IOException.class, ErrorCodes.IOError);
        EXCEPTION_TO_CODE.put(SocketTimeoutException.class, ErrorCodes.SocketTimeoutError);
        EXCEPTION_TO_CODE.put(NullPointerException.class, ErrorCodes.NullPointerError);
        EXCEPTION_TO_CODE.put(NoHttpResponseException.class, ErrorCodes.NoServerResponseError);
        EXCEPTION_TO_CODE.put(UnsupportedEncodingException.class, ErrorCodes.InternalError);
        EXCEPTION_TO_CODE.put(InvalidProtocolBufferException.class, ErrorCodes.ProtocolError);
        EXCEPTION_TO_CODE.put(FileNotFoundException.class, ErrorCodes.NotFoundError);
        EXCEPTION_TO_CODE.put(CancellationException.class, ErrorCodes.CancelledError);
        EXCEPTION_TO_CODE.put(SSLException.class, ErrorCodes.SSLError);
        EXCEPTION_TO_CODE.put(SocketException.class, ErrorCodes.IOError);
        EXCEPTION_TO_CODE.put(InvalidParameterException.class, ErrorCodes.InvalidParamsError);
    }
}

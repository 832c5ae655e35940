/*
 * Decodes the cloud's protobuf error body by hand with CodedInputStream. The numeric error field
 * is mapped onto the Error enum. parseFrom is the only way to build an ErrorResponse: it reads
 * tags until the end of the input and fills error and errorText. The has flags let it tell a field
 * that was never sent apart from one that was sent with a default-looking value.
 */
package com.motorola.blur.service.cloudsvc.protocol;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

/**
 * Protocol buffer messages of the cloud services: the error body the cloud sends with a failed
 * protobuf request. On the wire an ErrorResponse is
 * <pre>
 * message ErrorResponse {
 *   required Error error = 1;
 *   optional string error_text = 2;
 * }
 * </pre>
 */
public final class CloudsvcProtocol {

    /**
     * Only a holder for the nested types; it is never instantiated.
     */
    private CloudsvcProtocol() {
    }

    /**
     * Cloud error codes. Names and numbers are the ones of MMApiError.ErrorType, which looks the
     * name up again.
     */
    public enum Error {
        NO_MATCHING_SERVICE(1),
        INVALID_SESSION(2),
        INTERNAL_ERROR(3),
        URI_MISSING_FORMAT_STRING(4),
        URI_FORMAT_STRING_ERROR(5),
        ACCESS_DENIED(6),
        RATE_LIMITED(7),
        MISSING_PARAMETER(8),
        PAYLOAD_PARSING_ERROR(9),
        SIGNED_BODY_HASH_INVALID(10),
        SIGNED_PAYLOAD_BYTES_READ_ERROR(11),
        SIGNED_QUERY_STRING_PARAM_ERROR(12),
        APP_BLOCKED(13),
        OAUTH_HEADER_MISSING(14),
        INVALID_APP(15),
        CACHE_ITEM_NOT_FOUND(16),
        INVALID_ARGUMENT(17),
        MISSING_HEADER(18),
        UNSUPPORTED_HTTP_METHOD(40),
        OAUTH_VERSION_REJECTED(50),
        OAUTH_PARAMETER_ABSENT(51),
        OAUTH_PARAMETER_REJECTED(52),
        OAUTH_TIMESTAMP_REFUSED(53),
        OAUTH_SIGNATURE_METHOD_REJECTED(54),
        OAUTH_CONSUMER_KEY_REFUSED(55),
        OAUTH_INVALID_CONSUMER_KEY(56),
        OAUTH_INVALID_EXPIRED_TOKEN(57),
        OAUTH_SIGNATURE_INVALID(58),
        OAUTH_INVALID_USED_NONCE(59),
        OAUTH_TOKEN_NOT_AUTHORIZED(60),
        OAUTH_NONCE_DUPLICATED_ERROR(61),
        OAUTH_AUTHTOKEN_IN_QUERYSTRING_ERROR(62),
        NO_MATCHING_DEVICE(70),
        UNKNOWN_ERROR(80);

        /**
         * The field number the cloud sends on the wire; it is not the ordinal.
         */
        private final int value;

        private Error(int value) {
            this.value = value;
        }

        public final int getNumber() {
            return value;
        }

        /** Returns the constant with the wire number value, or null. */
        public static Error valueOf(int value) {
            // A linear scan over the constants; a number with no constant, such as 19 or 0, gives
            // null.
            for (Error error : values()) {
                if (error.value == value) {
                    return error;
                }
            }
            return null;
        }
    }

    public static final class ErrorResponse {
        /**
         * A starting value only; parseFrom refuses a message that lacks field 1, so a parsed
         * response always has an error value that was set from the data.
         */
        private Error error = Error.NO_MATCHING_SERVICE;
        private boolean hasError;
        private String errorText = "";
        private boolean hasErrorText;

        private ErrorResponse() {
        }

        public Error getError() {
            return error;
        }

        public boolean hasErrorText() {
            return hasErrorText;
        }

        public String getErrorText() {
            return errorText;
        }

        /**
         * Unknown fields are skipped. An error number this side does not know gives UNKNOWN_ERROR.
         * A message without the required error field is refused.
         */
        public static ErrorResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            ErrorResponse resp = new ErrorResponse();
            CodedInputStream input = CodedInputStream.newInstance(data);
            try {
                while (true) {
                    // readTag returns 0 at the end of the input, which the case below treats as
                    // the end of the message.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            if (!resp.hasError) {
                                throw new InvalidProtocolBufferException(
                                        "Message missing required fields: error");
                            }
                            return resp;
                        // Tag 8 is field 1 with varint wire type: (1 << 3) | 0.
                        case 8: {
                            Error value = Error.valueOf(input.readEnum());
                            // An unlisted number such as 19 becomes UNKNOWN_ERROR instead of null;
                            // if the field appears twice, the later value wins.
                            resp.error = value != null ? value : Error.UNKNOWN_ERROR;
                            resp.hasError = true;
                            break;
                        }
                        // Tag 18 is field 2 with length-delimited wire type: (2 << 3) | 2.
                        case 18:
                            resp.errorText = input.readString();
                            resp.hasErrorText = true;
                            break;
                        default:
                            // skipField returns false on an end-group tag, which ends parsing here
                            // with whatever fields have been read so far.
                            if (!input.skipField(tag)) {
                                return resp;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Rethrown unchanged, because InvalidProtocolBufferException is an IOException and
                // the next clause would wrap it again.
                throw e;
            } catch (IOException e) {
                // Any other read failure is turned into the checked protobuf exception that the
                // signature declares.
                throw new InvalidProtocolBufferException(e.getMessage());
            }
        }
    }
}

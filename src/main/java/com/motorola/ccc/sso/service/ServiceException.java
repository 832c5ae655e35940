/*
 * An exception that carries a translated error code. The message ends with the code's log string
 * in parentheses, and a null code appears as UnknownError there and from getError, while the field
 * itself keeps the null.
 */
package com.motorola.ccc.sso.service;

import com.motorola.blur.service.blur.ErrorTranslator;

/*package*/ class ServiceException extends Exception {
    private ErrorTranslator.ErrorCodes error;

    public ServiceException(String detailedErrorString, ErrorTranslator.ErrorCodes error) {
        super(detailedErrorString + " ("
                + (error != null ? error : ErrorTranslator.ErrorCodes.UnknownError).toLogString() + ")");
        this.error = error;
    }

    public ErrorTranslator.ErrorCodes getError() {
        return (error != null ? error : ErrorTranslator.ErrorCodes.UnknownError);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getMessage();
    }
}

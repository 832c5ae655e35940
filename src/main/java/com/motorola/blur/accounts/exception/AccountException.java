package com.motorola.blur.accounts.exception;

/**
 * Exception carrying an error code and an optional extra description.
 */
public class AccountException extends Exception {

    private ErrorTranslator.ErrorCodes mErrorCode = ErrorTranslator.ErrorCodes.UnknownError;

    private String mExtra;

    /**
     * Returns true if the extra description has been set.
     */
    public boolean hasExtra() {
        return mExtra != null;
    }

    /**
     * Returns the extra description for the exception if it has been set, null
     * otherwise.
     */
    public String getExtra() {
        return mExtra;
    }

    /**
     * Returns the error code corresponding to this exception.
     */
    public int getErrorCode() {
        return mErrorCode.toValue();
    }
}

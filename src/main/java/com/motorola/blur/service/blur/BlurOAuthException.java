package com.motorola.blur.service.blur;

/**
* Generic exception class for OAuth errors
*/
public class BlurOAuthException extends Exception {
    public BlurOAuthException() {
        super();
    }

    public BlurOAuthException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

package com.motorola.blur.service.blur;

/**
 * Thrown when a data signature does not match.
 */
public class BlurBadSignatureException extends Exception {
    public BlurBadSignatureException() {
    }

    public BlurBadSignatureException(String msg) {
        super(msg);
    }
}

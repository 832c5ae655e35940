package com.motorola.blur.service.blur;

/**
 * Thrown when the data length is incorrect for the calculation.
 */
public class BlurIllegalLengthException extends Exception {
    public BlurIllegalLengthException() {
    }

    public BlurIllegalLengthException(String msg) {
        super(msg);
    }
}

/*
 * Status codes indexed by their declaration order.
 */
package com.motorola.loop.bluetooth.gaia;

public enum Status {
    SUCCESS,
    NOT_SUPPORTED,
    NOT_AUTHENTICATED,
    INSUFFICIENT_RESOURCES,
    AUTHENTICATING,
    INVALID_PARAMETER,
    INCORRECT_STATE;

    /**
     * Uses the ordinal as the code: 0 gives SUCCESS, 6 gives INCORRECT_STATE, and anything
     * negative or above 6 gives null.
     */
    public static Status valueOf(final int status) {
        return (status >= 0) && (status < Status.values().length) ? Status.values()[status] : null;
    }
}

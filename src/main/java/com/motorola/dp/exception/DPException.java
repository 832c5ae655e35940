package com.motorola.dp.exception;

/**
 * An error of the device provisioning server. The server names it in the "error" field of its
 * reply, and callers compare that name with {@link Error#toString()}.
 */
public class DPException extends Exception {

    public enum Error {
        /** the request was served */
        OK,
        /** the device id or secret sent is not known to the server */
        DM_INVALID_CREDENTIALS,
        /** the server could not serve the request now; retry later */
        DM_SERVER_ERROR
    }
}

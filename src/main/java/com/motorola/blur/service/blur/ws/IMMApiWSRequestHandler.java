package com.motorola.blur.service.blur.ws;

/**
 * @hide
 *
 */
public interface IMMApiWSRequestHandler {

    public interface WSRequestNotifyType {

        /**
         * Notify the handler that ws response is available
         * @param response MMApiResponse containing ws specific
         * response.
         * @return true if the response was reported to handler.
         */
        public boolean notifyOfResponse(final MMApiWSResponse response);

    }

}

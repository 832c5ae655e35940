/*
 * Shared bases for the SSO web service calls. Requests get a validity flag, and responses keep a
 * reference to the request that produced them.
 */
package com.motorola.ccc.sso.service;

import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;

class BaseWS {

    static abstract class Request extends MMApiWSRequest {
        /**
         * Starts false; subclasses set it true only after every argument check passes and the
         * request is fully configured, so a constructor that returns early leaves it invalid.
         */
        private boolean mValid = false;

        public void setValid(boolean valid) {
            mValid = valid;
        }

        public boolean isValid() {
            return mValid;
        }

        @Override
        public String id() {
            return "";
        }

        @Override
        public boolean isSecure() {
            return true;
        }
    }

    static abstract class Response extends MMApiWSResponse {
        /**
         * Lets a response code path reach its originating request, for example to read the user id
         * it was built with.
         */
        private Request mRequest;

        protected Response(int responseCode, byte[] data, Request request) {
            super(responseCode, data);
            mRequest = request;
        }

        public Request getRequest() {
            return mRequest;
        }

        @Override
        public String getAction() {
            return "";
        }

        protected abstract String logTag();
    }
}

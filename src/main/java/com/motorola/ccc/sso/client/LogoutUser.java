/*
 * Carries a sign-out with no payload. The request holds only a freshly generated id, and the
 * response holds that id and an error code, both from BaseClient. fromIntent returns null unless
 * the action matches and the "requestId" extra is non-empty.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

public class LogoutUser {
    
    public static class Request extends BaseClient.Request {

        public static Request fromIntent(Intent intent) {
            Request request = null;
            if ("com.motorola.ccc.sso.client.logout.request".equals(intent.getAction())) {
                request = new Request(intent);
                if (!request.isValid()) {
                    request = null;
                }
            }
            
            return request;
        }

        /**
         * Each new request draws the next id from the shared counter, so successive logout
         * requests stay distinguishable.
         */
        protected Request() {
            super(generateNewId());
        }

        private Request(Intent intent) {
            super(intent);

        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.logout.request";
        }

        @Override
        public Response createResponse(ErrorCodes error) {
            // The reply copies this id, so its matches() is true against this request.
            return new Response(this, error);
        }
    }
    
    public static class Response extends BaseClient.Response {
        public static Response fromIntent(Intent intent) {
            Response response = null;
            if ("com.motorola.ccc.sso.client.logout.response".equals(intent.getAction())) {
                response = new Response(intent);
                if (!response.isValid()) {
                    response = null;
                }
            }
            
            return response;
        }

        private Response(Request request, ErrorCodes error) {
            super(request, error);
        }

        private Response(Intent intent) {
            super(intent);
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.logout.response";
        }

    }
}

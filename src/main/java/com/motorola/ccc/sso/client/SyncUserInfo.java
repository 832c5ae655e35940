/*
 * Defines the request and response pair for syncing user info, each carried as an Intent with its
 * own action string. Outgoing requests get a new id; an incoming Intent is rebuilt through
 * fromIntent, which checks the action and validity. The response adds one flag, changed, which is
 * kept only on success and travels as an Intent extra.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;

import com.motorola.blur.service.blur.ErrorTranslator;

public class SyncUserInfo {
    public static class Request extends BaseClient.Request {

        /**
         * Returns null when the action differs or the rebuilt request fails isValid(), so callers
         * get either a usable request or null; a null intent would throw from getAction().
         */
        public static Request fromIntent(Intent intent) {
            Request req = null;
            if ("com.motorola.ccc.sso.client.sync.request".equals(intent.getAction())) {
                req = new Request(intent);
                if (!req.isValid()) {
                    req = null;
                }
            }
            return req;
        }

        /**
         * Builds an outgoing request with a fresh id from generateNewId(); it is protected so that
         * UserAuthClient, in the same package, can create it.
         */
        protected Request() {
            super(generateNewId());
        }

        private Request(Intent intent) {
            super(intent);
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.sync.request";
        }

        @Override
        public Response createResponse(ErrorTranslator.ErrorCodes error) {
            // Defaults changed to false, so error replies built through the base signature report
            // no change.
            return createResponse(error, false);
        }

        public Response createResponse(ErrorTranslator.ErrorCodes error, boolean changed) {
            return new Response(this, error, changed);
        }

    }

    public static class Response extends BaseClient.Response {
        private static final String KEY_CHANGED = "changed";

        // Success
        private boolean mChanged;

        public static Response fromIntent(Intent intent) {
            Response resp = null;
            if ("com.motorola.ccc.sso.client.sync.response".equals(intent.getAction())) {
                resp = new Response(intent);
                resp = resp.isValid() ? resp : null;
            }
            return resp;
        }

        /**
         * changed is kept only when isSuccess(); on failure mChanged stays at its default false,
         * whatever was passed in.
         */
        private Response(Request req, ErrorTranslator.ErrorCodes error, boolean changed) {
            super(req, error);
            if (isSuccess()) {
                mChanged = changed;
            }
        }

        private Response(Intent intent) {
            super(intent);
            if (isSuccess()) {
                // A missing extra reads as false.
                mChanged = intent.getBooleanExtra(KEY_CHANGED, false);
            }
        }

        @Override
        public Intent toIntent() {
            Intent intent = super.toIntent();
            // Written even on failure, where it is always false.
            intent.putExtra(KEY_CHANGED, mChanged);
            return intent;
        }

        @Override
        public String getAction() {
            return "com.motorola.ccc.sso.client.sync.response";
        }

        public boolean isChanged() {
            return mChanged;
        }
    }
}

/*
 * Base message pair for the sign-on client. A Request serializes to an Intent whose action names
 * the operation and whose "requestId" extra identifies it. A Response built from that request
 * copies the id, so matches() pairs a reply with its request. Subclasses add fields by overriding
 * toIntent and isValid and calling super first, and rebuild themselves from a received Intent
 * through the Intent constructors.
 */
package com.motorola.ccc.sso.client;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

public class BaseClient {

    public static abstract class Request {
        /**
         * Process-wide counter behind generateNewId, producing "id:1", "id:2" and so on. Ids read
         * from an Intent keep the sender's value instead.
         */
        private static int sUid = 1;

        public static boolean isValid(Request request) {
            return request != null && request.isValid();
        }
        
        protected static String generateNewId() {
            return "id" + ":" + (sUid++);
        }
        
        private final String mId;

        protected Request(String id) {
            mId = id;
        }

        protected Request(Intent intent) {
            mId = intent.getStringExtra("requestId");
        }

        public abstract String getAction();

        public boolean isValid() {
            return !TextUtils.isEmpty(mId);
        }

        protected Intent toIntent() {
            Intent intent = new Intent(getAction());
            intent.putExtra("requestId", getId());

            return intent;
        }

        public String getId() {
            return mId;
        }

        @Override
        public String toString() {
            return getClass().getCanonicalName() + " (" + getId() + ")";
        }

        public abstract Response createResponse(ErrorCodes error);
    }

    public static abstract class Response {
        public static boolean isValid(Response response) {
            return response != null && response.isValid();
        }
        
        public static String getRequestId(Intent intent) {
            return intent != null ? intent.getStringExtra("requestId") : null;
        }

        private final String mRequestId;

        private ErrorCodes mError;

        /**
         * request must be non-null; its id is copied so matches() succeeds against it.
         */
        protected Response(Request request, ErrorCodes error) {
            mRequestId = request.getId();
            mError = error;
        }

        protected Response(Intent intent) {
            mRequestId = intent.getStringExtra("requestId");
            // A missing "errorCode" extra decodes as NullPointerError, so a response without it is
            // never a success.
            int errCode = intent.getIntExtra("errorCode", ErrorCodes.NullPointerError.toValue());
            mError = ErrorCodes.fromValue(errCode);
        }

        public abstract String getAction();

        public boolean isValid() {
            return !TextUtils.isEmpty(mRequestId);
        }

        protected Intent toIntent() {
            Intent intent = new Intent(getAction());
            intent.putExtra("requestId", getRequestId());
            intent.putExtra("errorCode", getError().toValue());

            return intent;
        }

        public String getRequestId() {
            return mRequestId;
        }
        
        public boolean matches(Request request) {
            return request != null ? TextUtils.equals(request.getId(), getRequestId()) : false;
        }

        public ErrorCodes getError() {
            // A null error is reported as NullPointerError, so toIntent can always call toValue.
            // isSuccess compares the raw field, so a null error is not a success either.
            return mError != null ? mError : ErrorCodes.NullPointerError;
        }

        public boolean isSuccess() {
            return mError == ErrorCodes.None;
        }

        @Override
        public String toString() {
            return getClass().getCanonicalName() + " (" + getRequestId() + ")";
        }
    }
}

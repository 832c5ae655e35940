/*
 * Builds the logout broadcast Intent, which carries no extras, and reads the single status code
 * from the reply Intent.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

/**
 * Web service for logging out a user. The local user account is NOT deleted.
 */
public class UserLogoutWS {

    /*
     * Request
     * -------
     * 
     * Response
     * --------
     * error code
     */

    public static class Request {
        public Request() {
        }
        
        public Intent getIntent() {
            Intent myIntent = new Intent("com.motorola.blur.service.blur.accountsetup.logout.req");
            return myIntent;
        }
        
    }
    
    public static class Response {
        private int mStatusCode = 0;
        
        public Response(Intent resultIntent) {
            // A reply without the status code extra yields the value of ErrorCodes.UnknownError,
            // which is 20, never the field's initial 0.
            mStatusCode =
                resultIntent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode",
                    ErrorCodes.UnknownError.toValue());
        }
        
        public int getStatusCode() {
            return mStatusCode;
        }
        
    }

}

/*
 * Turns email send inputs into a web-service request envelope and turns the service's JSON reply
 * into a status. Request checks its inputs in the constructor and builds the JSON only when all of
 * them are present. The result is status 0 when built, -1 for a missing id, payload or response
 * action or a failed build, and -2 for missing credentials, locale or carrier. Response parses the
 * reply and ends with status 0 only for HTTP 200 with an app error of "OK". Otherwise it keeps -3.
 */
package com.motorola.ccc.cce.email;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendEmailWS
{
   private static final String LOG_TAG = "Email.SendEmailWS";

   private static boolean DEBUG()
   {
      return Log.isLoggable( LOG_TAG, Log.DEBUG );
   }

   public static class Request
   {
      private static final String BASE_URL = "v1/ges/email";
      private static final int MAX_RETRIES = 3;

      /**
       * Stays -1 unless a later step sets it, so a build that throws also reports -1.
       */
      private int mStatus = -1;  // Default status
      private JSONObject mData = null;
      private String mWsReqId = "";
      private String mPayload = "";
      private String mRespAction = "";
      private String mLocale = "";
      private String mCarrier = "";
      private String mAppId = "";
      private String mAppSecret = "";
      private String mUserId = "";
      private String mUserToken = "";

      public Request( String reqId, String payload, String respAction, String locale, String carrier,
          String appId, String appSecret, String userId, String userToken )
      {
         mWsReqId = reqId;
         mPayload = payload;
         mRespAction = respAction;

         if( TextUtils.isEmpty( mWsReqId ) || TextUtils.isEmpty( mPayload ) || TextUtils.isEmpty( mRespAction ) )
         {
            mStatus = -1;

            dump();
         }
         else
         {
            mAppId = appId;
            mAppSecret = appSecret;
            mUserId = userId;
            mUserToken = userToken;
            mLocale = locale;
            mCarrier = carrier;

            // Any single empty value among these six gives status -2. A missing carrier, for
            // example, stops the build even when the credentials are present.
            if( TextUtils.isEmpty( mAppId ) || TextUtils.isEmpty( mAppSecret ) || TextUtils.isEmpty( mUserId )
                || TextUtils.isEmpty( mUserToken ) || TextUtils.isEmpty( mLocale )
                || TextUtils.isEmpty( mCarrier ) )
            {
               mStatus = -2;

               dump();
            }
            else
            {
               build();
            }
         }
      }

      /**
       * Produces {"request":{...}} with the user id as the one URL segment, the app id as a query
       * parameter and the token and secret in customOAuth.
       */
      private void build()
      {
         try
         {
            // Create the request object
            JSONObject request = new JSONObject();
            request.put( "wsReqId", mWsReqId );
            request.put( "requestFormat", "json" );
            request.put( "httpMethod", "post" );
            request.put( "baseUrl", BASE_URL );
            request.put( "isSecure", true );
            request.put( "useOAuth", true );
            request.put( "retries", MAX_RETRIES );
            request.put( "appendDeviceId", false );

            // Add the URL segments
            JSONArray urlSegments = new JSONArray();
            urlSegments.put( mUserId );
            request.put( "urlSegments", urlSegments );

            // Add the query params
            JSONObject queryParams = new JSONObject();
            queryParams.put( "appid", mAppId );
            request.put( "queryParams", queryParams );

            // Add the custom auth params
            JSONObject customOAuth = new JSONObject();
            customOAuth.put( "signPayloadWithAppSecret", false );
            customOAuth.put( "token", mUserToken );
            customOAuth.put( "appId", mAppId );
            customOAuth.put( "appSecret", mAppSecret );
            request.put( "customOAuth", customOAuth );

            // Add the payload
            JSONObject payloadData = new JSONObject( mPayload );
            payloadData.put( "locale", mLocale );
            payloadData.put( "carrier", mCarrier );

            JSONObject payload = new JSONObject();
            payload.put( "type", "json" );
            payload.put( "data", payloadData );

            request.put( "payload", payload );

            // Create the wrapper
            mData = new JSONObject();
            mData.put( "request", request );

            if( DEBUG() )
            {
               // The request carries the user token and app secret, so only the id is logged
               Log.d( LOG_TAG, "Request: id=" + mWsReqId );
            }

            // Set last, so an exception at any earlier step leaves status -1 and isValid false.
            mStatus = 0;
         }
         catch( Exception e )
         {
            Log.e( LOG_TAG, "Request: got exception: " + e );

            dump();
         }
      }

      public boolean isValid()
      {
         // Both checks matter. Status 0 is set only after mData is filled, and mData stays null on
         // every failure path.
         return ( mStatus == 0 && mData != null );
      }

      public int getStatus()
      {
         return mStatus;
      }

      public String getId()
      {
         return mWsReqId;
      }

      public String getResponseAction()
      {
         return mRespAction;
      }

      @Override
      public String toString()
      {
         // Returns null for a request that was never built. EmailService only calls this on
         // requests that pass isValid.
         return ( mData != null ) ? mData.toString() : null;
      }

      private void dump()
      {
         if( DEBUG() )
         {
            Log.d( LOG_TAG, "Request:" );
            Log.d( LOG_TAG, "    status: " + mStatus );
            Log.d( LOG_TAG, "    id: " + mWsReqId );
            // Only the presence of the payload, action and credentials is logged, not their
            // contents.
            Log.d( LOG_TAG, "    payload: " + !TextUtils.isEmpty( mPayload ) );
            Log.d( LOG_TAG, "    action: " + !TextUtils.isEmpty( mRespAction ) );
            Log.d( LOG_TAG, "    app: " + ( !TextUtils.isEmpty( mAppId ) && !TextUtils.isEmpty( mAppSecret ) ) );
            Log.d( LOG_TAG, "    sso: " + ( !TextUtils.isEmpty( mUserId ) && !TextUtils.isEmpty( mUserToken ) ) );
            Log.d( LOG_TAG, "    locale: " + mLocale );
            Log.d( LOG_TAG, "    carrier: " + mCarrier );
         }
      }
   }

   public static class Response
   {
      /**
       * -3 is the status for every failure: an unparsable reply, an HTTP error, or an app error.
       */
      private int mStatus = -3;   // Default status
      private JSONObject mResponse = null;
      private String mWsReqId = "";
      private int mHttpStatusCode = -1;
      private String mHttpError = "";
      private String mAppError = "";

      public Response( String response )
      {
         parse( response );
      }

      private void parse( String response )
      {
         if( DEBUG() )
         {
            Log.d( LOG_TAG, "Response: " + response );
         }

         try
         {
            // Extract the response object
            mResponse = new JSONObject( response ).getJSONObject( "response" );

            mWsReqId = mResponse.getString( "wsReqId" );
            mHttpStatusCode = mResponse.getInt( "statusCode" );
            // optString gives "" when error is absent, so a missing key is not itself a failure.
            mHttpError = mResponse.optString( "error" );

            if( hasHttpError() )
            {
               dump();
            }
            else
            {
               // Extract the payload object and app error
               mAppError = new JSONObject( mResponse.optString( "payload" ) )
                   .getString( "error" );

               // Set status if no app error
               if( !hasAppError() )
               {
                  mStatus = 0;
               }
            }
         }
         catch( Exception e )
         {
            Log.e( LOG_TAG, "Response: got exception: " + e );

            dump();
         }
      }

      public boolean hasHttpError()
      {
         // Only exactly 200 counts as success, so 201 or 204 are treated as errors.
         return ( mHttpStatusCode != 200 );
      }

      public boolean hasAppError()
      {
         // The check ignores case, so "ok" passes. The default empty string counts as an error,
         // which means status -3 unless the payload explicitly reported OK.
         return !"OK".equalsIgnoreCase( mAppError );
      }

      public int getStatus()
      {
         return mStatus;
      }

      public String getId()
      {
         return mWsReqId;
      }

      @Override
      public String toString()
      {
         return ( mResponse != null ) ? mResponse.toString() : null;
      }

      private void dump()
      {
         if( DEBUG() )
         {
            Log.d( LOG_TAG, "Response:" );
            Log.d( LOG_TAG, "    status: " + mStatus );
            Log.d( LOG_TAG, "    id: " + mWsReqId );
            Log.d( LOG_TAG, "    http:" );
            Log.d( LOG_TAG, "        status code: " + mHttpStatusCode );
            Log.d( LOG_TAG, "        error: " + mHttpError );
            Log.d( LOG_TAG, "    app:" );
            Log.d( LOG_TAG, "        error: " + mAppError );
         }
      }
   }
}

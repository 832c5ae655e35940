/*
 * Runs a request-and-reply loop for sending email through a web-service request intent. A
 * SEND_EMAIL intent is checked and built into a SendEmailWS.Request using account and config
 * values, then forwarded, and it is held in mRequests under its id. A later SEND_EMAIL_WS_RESPONSE
 * intent is matched to that entry by id. The matching entry is removed, and the result is
 * broadcast to the action the original caller named. The wait flag is turned on when a request
 * goes out, and it is turned off once no requests are pending.
 */
package com.motorola.ccc.cce.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.AccountException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.util.WaitableIntentService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EmailService extends WaitableIntentService
{
   private static final String LOG_TAG = "EmailService";

   private static boolean DEBUG()
   {
      return Log.isLoggable( LOG_TAG, Log.DEBUG );
   }

   /**
    * Forwards every broadcast it receives to EmailService by retargeting the same intent, so the
    * action and extras reach onHandleIntent unchanged.
    */
   public static class Receiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         intent.setClass( context, EmailService.class );
         context.startService( intent );
      }
   }

   /**
    * Holds the in-flight requests by request id, from the moment they are forwarded until their
    * response arrives. Only valid requests are stored, so every key is a non-empty id. The map is
    * used both to reject duplicate ids and to recover the caller's response action when a reply
    * comes in.
    */
   private Map<String, SendEmailWS.Request> mRequests = new HashMap<String, SendEmailWS.Request>();

   public EmailService()
   {
      super( EmailService.class.getSimpleName() );
   }

   @Override
   protected final void onHandleIntent( Intent intent )
   {
      if( intent != null )
      {
         // Any action other than the two handled below is logged and otherwise ignored.
         String action = intent.getAction();

         if( DEBUG() )
         {
            Log.d( LOG_TAG, "got " + action );
         }

         if( "com.motorola.ccc.cce.email.action.SEND_EMAIL".equals( action ) )
         {
            String userId = null;
            String userToken = null;

            MotoAccountManager am = MotoAccountManager.get( this );
            MotoAccount acc = am.getAccount();

            // With no account, or when the account throws, userId and userToken stay null. Request
            // then marks itself -2, and the caller receives status -2 instead of a send.
            if( acc != null )
            {
               try
               {
                  userId = acc.getUserId();
                  userToken = acc.getProviderAuthToken();
               }
               catch( AccountException e )
               {
                  Log.e( LOG_TAG, "got " + e );
               }
            }

            // Locale.getDefault().toString() yields a form such as en_US. The carrier, app id and
            // secret come from config lookups that return null on failure, which also leads to
            // status -2.
            SendEmailWS.Request request = new SendEmailWS.Request( intent.getStringExtra( "requestId" ),
                intent.getStringExtra( "payload" ),
                intent.getStringExtra( "responseAction" ),
                Locale.getDefault().toString(), EmailUtils.Utils.getCarrier(), EmailUtils.Utils.getAppId(),
                EmailUtils.Utils.getAppSecret(), userId, userToken );

            // If send request successfully put on a wait lock to prevent this service
            // from shutting down before request is processed, response is received
            // and response is sent.
            if( sendRequest( request ) )
            {
               setWaitEnabled( true );
            }
         }
         else if( "com.motorola.ccc.cce.email.action.SEND_EMAIL_WS_RESPONSE".equals( action ) )
         {
            SendEmailWS.Response response = new SendEmailWS.Response( intent.getStringExtra( "wsResponse" ) );

            // The wait is released only when a reply matched a pending request and nothing else is
            // outstanding. For example, with requests A and B in flight, the reply to A leaves B
            // in the map, so waiting continues.
            if( handleResponse( response ) && mRequests.isEmpty() )
            {
               setWaitEnabled( false );
            }
         }
      }
   }

   /**
    * Returns true only when the request was forwarded and recorded. A duplicate id or an invalid
    * request returns false and is answered at once through sendResult.
    */
   private boolean sendRequest( SendEmailWS.Request request )
   {
      boolean doneWaiting = false;
      String reqId = request.getId();

      // The duplicate check comes before the validity check, so a repeated id is answered with -2
      // even when the new request is otherwise well formed.
      if( mRequests.containsKey( reqId ) )
      {
         Log.w( LOG_TAG, "already have a request in progress with id=" + reqId );

         sendResult( request.getResponseAction(), reqId, -2, null );
      }
      else if( !request.isValid() )
      {
         // Passes the Request's own status through: -1 when the id, payload or action is missing
         // or the build failed, and -2 when credentials, locale or carrier are missing.
         sendResult( request.getResponseAction(), reqId, request.getStatus(), null );
      }
      else
      {
         if( DEBUG() )
         {
            Log.d( LOG_TAG, "send request with id=" + reqId );
         }

         EmailUtils.Utils.sendWSRequest( this, request.toString(),
             "com.motorola.ccc.cce.email.action.SEND_EMAIL_WS_RESPONSE" );

         mRequests.put( reqId, request );

         doneWaiting = true;
      }

      return doneWaiting;
   }

   /**
    * Returns true only when the reply's id matched a pending request. A reply whose parsing failed
    * before its id was read has id "", which can never match, because stored ids are non-empty.
    */
   private boolean handleResponse( SendEmailWS.Response response )
   {
      boolean doneWaiting = false;
      String reqId = response.getId();

      if( !mRequests.containsKey( reqId ) )
      {
         Log.w( LOG_TAG, "don't have a request matching id=" + reqId );
      }
      else
      {
         if( DEBUG() )
         {
            Log.d( LOG_TAG, "handle response with id=" + reqId );
         }

         SendEmailWS.Request request = mRequests.remove( reqId );

         // Forwards the Response status (0 or -3) and the inner response JSON text. A reply with
         // an HTTP or app error is still delivered, but with status -3.
         sendResult( request.getResponseAction(), reqId, response.getStatus(), response.toString() );

         doneWaiting = true;
      }

      return doneWaiting;
   }

   /**
    * The response argument is null for requests rejected before sending, so callers see a status
    * without a body.
    */
   private void sendResult( String respAction, String reqId, int status, String response )
   {
      // If no response action or id, nowhere to send the result, just bail
      if( TextUtils.isEmpty( respAction ) || TextUtils.isEmpty( reqId ) )
      {
         Log.w( LOG_TAG, "unable to send result, no response action or id provided" );
      }
      else
      {
         if( DEBUG() )
         {
            Log.d( LOG_TAG, "send result with id=" + reqId + ", status=" + status );
         }

         Intent intent = new Intent( respAction );
         intent.putExtra( "requestId", reqId );
         intent.putExtra( "status", status );
         intent.putExtra( "response", response );

         // When neither device check passes, the result is built but not broadcast.
         if( CCEUtils.isMotoDevice( this ) )
         {
            if( CCEUtils.amIProxyApp( this ) )
            {
               // If the proxy app then just send a regular broadcast
               BSUtils.sendBroadcast( this, intent );
            }
            else
            {
               // If not the proxy app then send a private broadcast protected by
               // the Blur Service Interact permission
               BSUtils.sendPrivateBroadcast( this, intent,
                   "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE" );
            }
         }
         else if( CCEUtils.isNonMotoDevice( this ) )
         {
            // Send a local broadcast
            BSUtils.sendLocalBroadcast( this, intent );
         }
      }
   }
}

/*
 * Provides static helpers for the email service. They hand a serialized request to the external
 * web-service intent, and they read the app id, app secret and carrier. Each lookup returns null
 * on failure rather than throwing.
 */
package com.motorola.ccc.cce.email;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Version;
import com.motorola.ccc.cce.CCEUtils;

import java.io.IOException;

public class EmailUtils
{
   static class Utils
   {
      private static final String LOG_TAG = "Email";

      public static void sendWSRequest( Context context, String request, String respAction )
      {
         // Create an intent with the request
         Intent intent = new Intent( "com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION" );
         intent.putExtra( "wsRequest", request );
         // respondTo names the action under which the reply is delivered. EmailService passes its
         // SEND_EMAIL_WS_RESPONSE action, so the reply returns to its own handler.
         intent.putExtra( "respondTo", respAction );

         // Send the request intent
         CCEUtils.sendIntent( context, intent );
      }

      public static String getConfigValue( String key )
      {
         String value = null;

         // Every exception is caught here, so a failed lookup yields null. That null later makes
         // Request set status -2.
         try
         {
            value = BlurServiceMother.getConfigValue( key );
         }
         catch( Exception e )
         {
            Log.e( LOG_TAG, "got " + e );
         }

         return value;
      }

      public static String getAppId()
      {
         return getConfigValue( Configuration.MMAPI_APP_ID.dbName() );
      }

      public static String getAppSecret()
      {
         return getConfigValue( Configuration.MMAPI_APP_SECRET.dbName() );
      }

      public static String getCarrier()
      {
         String carrier = null;

         // Only IOException is caught. In that case the carrier is null, and a Request built with
         // it gets status -2.
         try
         {
            Version blurVer = Version.fromString( BSUtils.getBlurVersion() );

            carrier = blurVer.getCarrier();
         }
         catch( IOException e )
         {
            Log.e( LOG_TAG, "got " + e );
         }

         return carrier;
      }
   }
}

/*
 * Forwards incoming broadcasts to an app's listener service with startWakefulService, which takes
 * a wake lock for the started service. A GCM message is parsed for its JSON "appid", a
 * new-notification intent is fanned out to every category it carries, and a push-notification
 * intent is redirected to the listener stored for its "appid". Any other action is logged and
 * dropped. NotifFactory supplies the registered clients and listener names from shared
 * preferences.
 */
package com.motorola.notification.client.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageReceiver extends WakefulBroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        Log.d("Notif-MessageReceiver", action);
        
        if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleNewGcmMessage(context, intent);
            return;
        } else if (action.equals("com.motorola.notification.NEW_NOTIFICATION")) {
            handleNewNotification(context, intent);
            return;
        } else if (action.equals("com.motorola.ccc.notification.PUSH_NOTIFICATION")) {
            String appType = intent.getStringExtra("appid");
            String listener = NotifFactory.getListenerClass(context, appType);
            if (listener == null) {
                Log.d("Notif-MessageReceiver","app is not registered: " + appType);
                return;
            }
            // The received intent itself is retargeted and keeps all its extras; only this branch
            // reaches the startWakefulService below, because the other branches return.
            intent.setClassName(context,listener);
        } else {
            Log.d("Notif-MessageReceiver","unknown action:" + action);
            return;
        }
        startWakefulService(context, intent);
    }

    /**
     * Handle the new notification message.
     * 
     * @param context the context
     * @param intent the intent
     */
    private void handleNewNotification(final Context context, final Intent intent) {
        @SuppressWarnings("unchecked")
        ArrayList<String> pushedNotifications = intent.getStringArrayListExtra("excludeList");
        Log.d("Notif-MessageReceiver","received new notification...pushedNotifications = " + pushedNotifications);
        // The one intent is retargeted and given the current category as "appType" before each
        // start; categories with no registered client are skipped.
        for (String appType : intent.getCategories()) {
            NotifClientImpl client = NotifFactory.getNotifClientByAppType(context, appType);
            if (client != null) {
                intent.setClassName(context, client.getListenerClass());
                intent.putExtra("appType", appType);
                startWakefulService(context, intent);
            } else {
                Log.d("Notif-MessageReceiver","app is not registered: " + appType);
            }
        }        
    }

    /**
     * Handle the new gcm message.
     * 
     * @param context the context
     * @param intent the intent
     */
    private void handleNewGcmMessage(final Context context, final Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);

        // Only non-empty extras with the plain "gcm" message type are handled; anything else is
        // logged.
        if (extras.isEmpty()) {
            Log.d("Notif-MessageReceiver","receive empty intent from GCM");
        } else if ("gcm".equals(messageType)) {
            String payload = intent.getStringExtra("payload");
            try {
                // The payload's "appid" is used as the app type key. For example, a payload
                // {"appid":"news"} looks up the client stored under "apptype_news".
                String appType = new JSONObject(payload).getString("appid");
                NotifClientImpl client = NotifFactory.getNotifClientByAppType(context, appType);
                if (client == null) {
                    Log.d("Notif-MessageReceiver","app is not registered: " + appType);
                } else {
                    // A fresh intent carries the raw payload as "msg" and the id under both
                    // "appType" and "appid", so the listener can read either key.
                    Intent data  = new Intent("com.motorola.notification.NEW_GCM_MESSAGE");
                    data.putExtra("appType", appType);
                    data.putExtra("appid", appType);
                    data.putExtra("msg", payload);
                    data.setClassName(context, client.getListenerClass());
                    Log.d("Notif-MessageReceiver","got notification for " + appType);
                    startWakefulService(context, data);
                }
            } catch (Exception e) {
                Log.d("Notif-MessageReceiver","cannot parse payload: " + payload, e);
            }
        } else {
            Log.d("Notif-MessageReceiver","unknown gcm message: " + messageType);
        }
    }
}

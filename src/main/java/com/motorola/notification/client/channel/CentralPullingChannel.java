/*
 * Delivers an app type's pending notifications from the central notifications content provider
 * straight to the listener, on the caller's thread. pull queries the provider with the app type
 * and its stored secret, builds a message object from each matching row and calls onMsgReceived.
 * It then marks the handled rows processed so that later pulls skip them. Delivery state lives in
 * the provider, so msgDelivered has nothing to record.
 */
package com.motorola.notification.client.channel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.ccc.notification.NotificationsContent;
import com.motorola.notification.client.NotifListener;
import com.motorola.notification.client.impl.NotifFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * CentralPullingChannel reads the pending notifications of an appType from the central
 * notifications provider and passes them to the listener.
 */
public class CentralPullingChannel implements PullingChannel {

    @Override
    public <T extends NotifListener> void pull(Intent intent,
            T listener) {
        // Ids already handed over by pushes, as strings; those rows are skipped and left unmarked.
        final ArrayList<String> pushedNotifications = intent.getStringArrayListExtra("excludeList");
        final String appType = intent.getStringExtra("appType");
        SharedPreferences prefs = NotifFactory.getPreferences(listener);
        // Secret stored under appTypeSecret_<appType>, or empty when none is stored.
        String appTypeSecret = prefs.getString("appTypeSecret_" + appType, "");
        Uri.Builder builder = NotificationsContent.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("appid", appType);
        builder.appendQueryParameter("appSecret", appTypeSecret);
        ContentResolver cr = listener.getContentResolver();

        // Rows whose process state is 2 were handled before. The rest come in ascending
        // NOTIFICATION_ID order, and the column indexes used below follow this projection.
        Cursor c = cr.query(
                builder.build(),
                new String[] { "_ID", "NOTIFICATION_ID",
                        "NOTIFICATION_PAYLOAD", "EXTRA_STRING",
                        "CAMPAIGN_ID", "CAMPAIGN_MESSAGE_ID",
                        "LOCALE_COLUMN",
                        "MESSAGE_ID" },
                "NOTIFICATION_PROCESS_STATE" + " != ?",
                new String[] { Integer.toString(2) },
                "NOTIFICATION_ID" + " ASC");
        if (c != null) {
            Set<Integer> processedIds = new HashSet<Integer>();
            for(c.moveToFirst();!c.isAfterLast();c.moveToNext()){
                try{
                    Long id = c.getLong(1);
                    // Excluded ids are compared as decimal strings, matching the form of the list.
                    if ((pushedNotifications == null) || (!pushedNotifications.contains(String.valueOf(id)))) {
                        String extraString = c.getString(3);
                        JSONObject extraObj = (extraString == null) ? null : new JSONObject(extraString);
                        // A row with extra data is only for the package it names; rows for other
                        // packages stay unprocessed.
                        if ((extraObj == null)
                                || (extraObj.optString("pkgName")
                                        .equals(listener.getPackageName()))) {
                            byte[] payload = c.getBlob(2);
                            final JSONObject message = new JSONObject();
                            // The payload blob is decoded with the platform default charset.
                            message.put("payload", new String(payload));
                            message.put("extraStringTag", extraString);
                            message.put("notifStoreId", id);
                            String campaignId = c.getString(4);
                            // Campaign rows carry campaign ids and a locale; other rows carry the
                            // message id.
                            if (campaignId != null) {
                                String campaignMsgId = c.getString(5);
                                String locale = c.getString(6);
                                message.put("campaignid", campaignId);
                                message.put("campaignMessageid", campaignMsgId);
                                message.put("locale", locale);
                            }else{
                                message.put("messageid", c.getString(7));
                            }
                            listener.onMsgReceived(appType, message);
                            processedIds.add(c.getInt(0));
                        }
                    }
                }catch(Exception ex) {
                   // A row that fails to parse, or whose listener call throws, is still marked
                   // processed so it is not offered again.
                   Log.e("Notif-CentralPullingChannel", "failed to process notification for app " + appType, ex);
                   processedIds.add(c.getInt(0));
                }
            }
            Log.d("Notif-CentralPullingChannel", "got " + processedIds.size() + " notification for " + appType);
            c.close();
            markProcessed(builder.build(), listener, processedIds);
        }
    }

    @Override
    public void msgDelivered(Context context, String appType,
            long notifStoreMessageid) {
        //nothing
    }
    
    /**
     * Builds an IN list from the set's text form: ids {3, 8} print as "[3, 8]", and stripping the
     * brackets gives _ID IN (3, 8). An empty set returns early, so no empty IN clause is sent.
     */
    private void markProcessed(Uri uri, Context context, Set<Integer> ids) {
        if (ids.size() <= 0) return;
        ContentValues cv = new ContentValues();
        cv.put("NOTIFICATION_PROCESS_STATE",
                Integer.valueOf(2));
        StringBuilder selection = new StringBuilder("_ID");
        String idList = ids.toString();
        selection.append(" IN (")
                .append(idList.substring(1, idList.length() - 1))
                .append(")");
        context.getContentResolver().update(uri, cv, selection.toString(), null);
    }
}

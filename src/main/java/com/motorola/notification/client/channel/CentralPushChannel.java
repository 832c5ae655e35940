/*
 * Registers an app with a separate notification service on the device by sending it a registration
 * intent and blocking until a matching completion broadcast arrives, and turns incoming push
 * intents into JSON. Registration is skipped when the stored secret and url already match, and it
 * is recorded through registerSuccess once a reply comes.
 */
package com.motorola.notification.client.channel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.motorola.notification.client.NotifResult;
import com.motorola.notification.client.impl.NotifFactory;
import com.motorola.notification.client.util.WaitForResponseIntentTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class CentralPushChannel extends PushChannel {

    @Override
    public NotifResult register(Context context, String appTypeUrl,
            String appType, String appTypeSecret) {
        if (alreadyRegistered(context, appTypeUrl, appType, appTypeSecret)) {
            return new NotifResult(NotifResult.ErrorCode.NONE, null);
        }
        Log.d("Notif-CentralPushChannel", "register " + appType);
        Intent registerIntent = new Intent(
                "com.motorola.notification.REGISTRATION");
        registerIntent.putExtra("appid", appType);
        registerIntent.putExtra("appSecret", appTypeSecret);
        registerIntent.setPackage("com.motorola.ccc.notification");
        IntentFilter filter = new IntentFilter(
                "com.motorola.notification.REGISTRATION_COMPLETE");
        // The category limits the filter to completion broadcasts for this appType, so replies for
        // other apps that share the action are not taken as this one's.
        filter.addCategory(appType);

        ExecutorService execService = NotifFactory.getExecutor();
        WaitForResponseIntentTask waitForResp = new WaitForResponseIntentTask(
                context, registerIntent,
                "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE", filter);
        Future<Intent> future = execService.submit(waitForResp);
        try {
            // Blocks the caller for up to 10 seconds; the returned intent is not inspected, so any
            // matching reply counts as success.
            future.get(10L,
                    TimeUnit.SECONDS);
            registerSuccess(context, appTypeUrl, appType, appTypeSecret);
            return new NotifResult(NotifResult.ErrorCode.NONE, null);
        } catch (TimeoutException e) {
            Log.e("Notif-CentralPushChannel",
                    "register timeout");
            future.cancel(true);
            waitForResp.cancel();
            return new NotifResult(NotifResult.ErrorCode.TIMEOUT, null);
        } catch (Exception e) {
            return new NotifResult(NotifResult.ErrorCode.INTERNAL_ERROR,
                    e.getMessage());
        }
    }

    @Override
    public JSONObject convertPushMsg(Intent intent) {
        String appType = intent.getStringExtra("appid");
        String appPayload = intent.getStringExtra("payload");
        String storeId = intent.getStringExtra("notifStoreMessageid");
        JSONObject json = null;
        try {
            json = new JSONObject();
            // Only the payload extra is copied; if it is missing, put with a null value leaves the
            // object without a payload key rather than failing.
            json.put("payload", appPayload);
        } catch (JSONException e) {
            Log.e("Notif-CentralPushChannel",
                    "cannot process push message " + storeId, e);
            json = null;
        }
        return json;
    }

}

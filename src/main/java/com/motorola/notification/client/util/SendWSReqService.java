/*
 * Sends a JSON web-service request as a permission-protected broadcast and blocks the caller until
 * a reply broadcast arrives or 300 seconds pass. The wait runs as a WaitForResponseIntentTask on
 * the shared executor, and a random response action ties the reply to this call.
 */
package com.motorola.notification.client.util;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.notification.client.impl.NotifFactory;

import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SendWSReqService extends IntentService {
    protected final Random messageIDGenerator=new Random();

    public SendWSReqService(String name) {
        super(name);
    }

    protected Intent send(JSONObject wsRequest) throws JSONException, TimeoutException, ExecutionException, InterruptedException {

        // A random suffix, e.g. the prefix plus 12345, gives each call its own action; the
        // responder learns it from the respondTo extra.
        String respAction="com.motorola.notification.client.wsresp" +messageIDGenerator.nextInt();

        Intent req=new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
        req.putExtra("wsRequest", new JSONObject().put("request", wsRequest).toString());
        req.putExtra("respondTo", respAction);

        WaitForResponseIntentTask task = new WaitForResponseIntentTask(this, req, "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE", new IntentFilter(respAction));
        Future<Intent> futureResponse=NotifFactory.getExecutor().submit(task);

        try {
            return futureResponse.get(300, TimeUnit.SECONDS);
        } catch (TimeoutException t) {
            // On timeout the receiver is unregistered first, then the waiting task is interrupted,
            // and the timeout is rethrown.
            try {
                task.cancel();
            } catch (IllegalArgumentException e) {
                // The receiver was not registered or has already been unregistered.
            }
            futureResponse.cancel(true);
            throw t;
        }
    }
}

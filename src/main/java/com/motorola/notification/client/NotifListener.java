package com.motorola.notification.client;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.motorola.notification.client.impl.NotifFactory;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NotifListener listens for all the notifications for the client app. The client app can
 * implement the interface and receive notification.
 */
public abstract class NotifListener extends IntentService {

    public NotifListener(String name) {
        super(name);
    }

    /**
     * Called to pass next notification message for the application. Client needs to handle the
     * notification and return.
     * @param appType is the appType of the app.
     * @param messageObject is the json object for the message. It has following fields. Client is
     *                      required to parse the json and process the notification.
     *                      payload: remote message payload
     *                      extraStringTag: optional. It is used by the remote side to specify additional
     *                      client target.
     *                      messageid: unique id of the message assigned by remote server.
     *                      locale: optional. Locale of the message.
     *                      campaignid: optional. Non-null if the message is a campaign message
     *                      campaignMessageid: optional. Non-null if the message is a campaign message
     */
    public abstract void onMsgReceived(String appType, JSONObject messageObject);

    /**
     * Called to notify if register() is successful.
     * @param appType is the appType of the app.
     * @param result is the result of the registration. It is OK if register is successful.
     */
    public abstract void onRegistered(String appType, NotifResult result);

    /**
     * Called to reply to a request for sending message. It is to notify the result for a sending
     * message request by a client app.
     * @param msgId is the msgId passed by the client with the send request.
     * @param result is the result for the message. It is {@link NotifResult.ErrorCode#NONE}
     *               if the sending is successful.
     */
    public abstract void onSendMsgResp(int msgId, NotifResult result);

    /**
     * Final so that every action ends at the same wake-lock release below; subclasses only
     * implement the three callbacks.
     */
    @Override
    final protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        Log.d("Notif-NotifListener", action);
        // Every intent delivered here must carry an action.
        if (action.equals("com.motorola.notification.internal.ACTION_REGISTER")) {
            // register request
            handleRegister(intent);
        } else if (action.equals("com.motorola.notification.NEW_NOTIFICATION")) {
            // add a new notification to pull
            NotifFactory.getPullingChannel(this).pull(intent, this);  
        } else if (action.equals("com.motorola.ccc.notification.PUSH_NOTIFICATION") || action.equals("com.motorola.notification.NEW_GCM_MESSAGE")) {
            // push from cloud
            handlePushMsg(intent);
        } else if (action.equals("com.motorola.notification.client.sendresp")) {
            // reply for send msg
            handleSendMsg(intent);
        }  else if (action.equals("com.motorola.notification.PULLING_RESULT")) {
            // reply from AppPullingChannel for pulling
            handlePullingMsg(intent);
        } else {
            Log.d("Notif-NotifListener", "unknown intent: " + action);
        }
        // Runs after every branch, unknown actions included. It releases the wake lock held since
        // the intent was started through the wakeful receiver.
        NotificationsReceiver.completeWakefulIntent(intent);
    }

    private void handlePullingMsg(Intent intent) {
        String jsonAppMsg = intent.getStringExtra("appmsg");
        JSONArray appMsgs;
        try {
            appMsgs = new JSONArray(jsonAppMsg);
        } catch (JSONException e) {
            Log.e("Notif-NotifListener", "cannot parse app message " + jsonAppMsg, e);
            NotificationsReceiver.completeWakefulIntent(intent);
            return;
        }
        // A malformed entry skips only that app's remaining messages; later entries are still
        // delivered.
        for (int i = 0; i < appMsgs.length(); i++) {
            try {
                JSONObject appMsg = appMsgs.getJSONObject(i);
                String appType = appMsg.getString("appid");
                JSONArray msgs = appMsg.getJSONArray("NotificationMessageDetails");
                // notify the client app
                for (int index = 0; index < msgs.length(); index++) {
                    JSONObject msg = msgs.getJSONObject(index);
                    // App exceptions are caught so the message is still marked delivered and the
                    // rest of the batch still runs.
                    try {
                        onMsgReceived(appType, msg);
                    } catch (Exception e) {
                        Log.e("Notif-NotifListener", "app failed to handle the msg", e);
                    }
                    // The id is marked delivered even when the app threw, so it is not pulled
                    // again. A missing notifStoreId aborts the rest of this app's list.
                    NotifFactory.getPullingChannel(this).msgDelivered(this, appType, msg.getLong("notifStoreId"));
                }
            } catch (JSONException e) {
                Log.e("Notif-NotifListener", "parse " + i + " of app messages failed, msg: " + jsonAppMsg,
                        e);
            }
        }
    }

    private void handleSendMsg(Intent intent) {
        // A missing msgid reads as 0, and a missing errorCode extra as null.
        int msgid = intent.getIntExtra("msgid", 0);
        NotifResult.ErrorCode errorCode = (NotifResult.ErrorCode) intent.getSerializableExtra("errorCode");
        String msg = intent.getStringExtra("errorMsg");
        @SuppressWarnings("unchecked")
        HashMap<String, String> deviceErrors = (HashMap<String, String>) intent
                .getSerializableExtra("deviceErrors");
        onSendMsgResp(msgid, new NotifResult(errorCode, msg, deviceErrors));
    }

    private void handlePushMsg(Intent intent) {
        final String appType = intent.getStringExtra("appid");
        JSONObject message = NotifFactory.getPushChannel(this).convertPushMsg(intent);
        // A push without payload never reaches the app; for NEW_GCM_MESSAGE it only triggers the
        // pull below.
        if (message.has("payload")) {
            onMsgReceived(appType, message);
        }
        // Only NEW_GCM_MESSAGE is followed by a pull; PUSH_NOTIFICATION messages are delivered
        // alone.
        if (intent.getAction().equals("com.motorola.notification.NEW_GCM_MESSAGE")) {
            //start pulling for more notifications
            NotifFactory.getPullingChannel(this).pull(intent, this);
        }
    }

    private void handleRegister(Intent intent) {
        final String appId = intent.getStringExtra("appid");
        final String appType = intent.getStringExtra("appType");
        final String appSecret = intent.getStringExtra("appTypeSecret");
        // Runs on the IntentService worker thread, and onRegistered follows on that same thread
        // once register returns.
        NotifResult result = NotifFactory.getPushChannel(this).register(this, appId, appType, appSecret);
        onRegistered(appType, result);
    }
}

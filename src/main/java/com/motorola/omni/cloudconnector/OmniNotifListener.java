package com.motorola.omni.cloudconnector;

import com.motorola.loop.util.Log;
import com.motorola.notification.client.NotifListener;
import com.motorola.notification.client.NotifResult;
import com.motorola.omni.util.Utils;

import org.json.JSONObject;

/**
 * Receives the results of the wellness app's push registration (RegisterManager) and its push
 * messages. A successful registration is remembered, so later watch connections do not register
 * again.
 */
public class OmniNotifListener extends NotifListener {
    private static final String TAG = OmniNotifListener.class.getSimpleName();

    public OmniNotifListener() {
        super(TAG);
    }

    @Override
    public void onMsgReceived(String appType, JSONObject messageObject) {
        Log.d(TAG, "Push message for " + appType + ": " + messageObject);
    }

    @Override
    public void onRegistered(String appType, NotifResult result) {
        boolean registered = result != null && result.getErrorCode() == NotifResult.ErrorCode.NONE;
        Log.d(TAG, "Push registration of " + appType + ", success: " + registered);
        Utils.setNotifRegistered(registered);
    }

    @Override
    public void onSendMsgResp(int msgId, NotifResult result) {
        Log.d(TAG, "Push message " + msgId + " sent: " + (result == null ? null : result.getErrorCode()));
    }
}

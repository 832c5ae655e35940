/*
 * Background service that sends a notification to one or more devices through a web-service
 * request and reports the outcome to the calling app's listener. onHandleIntent checks the SSO
 * account and the target list, has buildRequest wrap the message in a request envelope, blocks on
 * send for the reply, then maps server and per-device error codes onto NotifResult codes. Each
 * outcome it handles is reported by starting the app's listener class with a sendresp intent
 * carrying msgid, errorCode and, where known, errorMsg or deviceErrors.
 */
package com.motorola.notification.client.channel;

import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.notification.client.NotifResult;
import com.motorola.notification.client.NotificationsReceiver;
import com.motorola.notification.client.impl.NotifClientImpl;
import com.motorola.notification.client.impl.NotifFactory;
import com.motorola.notification.client.util.SendWSReqService;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendNotifChannel extends SendWSReqService {

    public SendNotifChannel() {
        super("SendNotifChannel");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // msgid defaults to 0 and is echoed back in every response intent.
        int msgId = intent.getIntExtra("msgid", 0);
        String appId = intent.getStringExtra("appid");
        NotifClientImpl client = NotifFactory.getNotifClient(this, appId);
        String listenerClass = NotifFactory.getListenerClass(this,
                client.getAppId());

        Intent respIntent = new Intent(
                "com.motorola.notification.client.sendresp");
        respIntent.putExtra("msgid", msgId);
        respIntent.setClassName(this, listenerClass);
        // buildRequest needs this account's user id, so a missing id is reported as NO_SSO_ACCOUNT
        // before anything is sent.
        if (AccountHelper.getUserData(this,
                        "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID") == null) {
            Log.e("Notif-SendNotifChannel", "sso is not provisioned");
            respIntent.putExtra("errorCode", NotifResult.ErrorCode.NO_SSO_ACCOUNT);
            respIntent.setClassName(this, listenerClass);
            NotificationsReceiver.startWakefulService(this, respIntent);
            return;
        }

        String[] toDevices = intent.getStringArrayExtra("toDevices");
        // Only a single empty or null target is rejected; arrays with several entries pass through
        // unchecked.
        if ((toDevices.length == 1) && (toDevices[0] == null || toDevices[0].equals(""))) {
            respIntent.putExtra("errorCode", NotifResult.ErrorCode.FORBIDDEN);
            respIntent.putExtra("errorMsg", "invalid device id");
            NotificationsReceiver.startWakefulService(this, respIntent);
            return;
        }

        Intent wsReqIntent = null;
        try {
            JSONObject requestPayload = buildRequest(intent);
            // the request carries the SSO token and app secret, so only its id is logged
            Log.d("Notif-SendNotifChannel", "send request " + requestPayload.optString("wsReqId"));
            // send waits for the web-service reply intent; its exceptions are sorted into
            // ENCODE_ERROR, TIMEOUT or INTERNAL_ERROR below.
            wsReqIntent = send(requestPayload);
        } catch (JSONException e) {
            respIntent.putExtra("errorCode", NotifResult.ErrorCode.ENCODE_ERROR);
            respIntent.putExtra("errorMsg", e.getMessage());
            NotificationsReceiver.startWakefulService(this, respIntent);
            return;
        } catch (TimeoutException e) {
            respIntent.putExtra("errorCode", NotifResult.ErrorCode.TIMEOUT);
            respIntent.putExtra("errorMsg", e.getMessage());
            NotificationsReceiver.startWakefulService(this, respIntent);
            return;
        } catch (Exception e) {
            respIntent.putExtra("errorCode", NotifResult.ErrorCode.INTERNAL_ERROR);
            respIntent.putExtra("errorMsg", e.getMessage());
            NotificationsReceiver.startWakefulService(this, respIntent);
            return;
        }


        try {
            String jsonResponse = wsReqIntent.getStringExtra("wsResponse");
            JSONObject jsonResp = new JSONObject(jsonResponse);
            JSONObject response = jsonResp
                    .getJSONObject("response");
            String error = response.optString("error");
            String errorText = response.optString("errorText");
            Log.d("Notif-SendNotifChannel", response.toString());

            // Starts as UNKNOWN so that, if translateErrMsg itself throws, the catch below keeps
            // UNKNOWN instead of turning it into DECODE_ERROR.
            NotifResult.ErrorCode errorCode = NotifResult.ErrorCode.UNKNOWN;
            try {
                errorCode = NotifResult.translateErrMsg(error);
                // The notification service's own status sits in a JSON string under payload and is
                // only consulted when the outer request succeeded; its code then replaces the
                // outer result.
                if ((errorCode == NotifResult.ErrorCode.NONE) && (response.has("payload"))) {
                    JSONObject nsResp = new JSONObject(response.optString("payload"));
                    HashMap<String, String> deviceErrors = new HashMap<String, String>();
                    String notifError = nsResp.optString("code");
                    errorCode = NotifResult.translateNotifErrMsg(notifError);
                    // For a partial result, each device id is mapped to "code: errorText" of its
                    // first non-OK entry, e.g.
                    // {"deviceid":"d1","errors":[{"code":"OK"},{"code":"X","errorText":"t"}]}
                    // gives d1 → "X: t".
                    if (errorCode == NotifResult.ErrorCode.PARTIAL_ERROR) {
                        JSONArray deviceResps = nsResp
                                .getJSONArray("deviceNotificationStatus");
                        if (deviceResps != null) {
                            for (int i = 0; i < deviceResps.length(); ++i) {
                                JSONObject deviceResp = deviceResps.getJSONObject(i);
                                String deviceId = deviceResp.getString("deviceid");
                                JSONArray deviceErrorResp = deviceResp.getJSONArray("errors");
                                for (int j = 0; j < deviceErrorResp.length(); j++) {
                                    JSONObject errorObj = deviceErrorResp.getJSONObject(j);
                                    // only the first non-OK error of a device is kept
                                    if (!errorObj.optString("code").equalsIgnoreCase("OK")) {
                                        String detail = errorObj.optString("code") + ": " +
                                                errorObj.optString("errorText");
                                        deviceErrors.put(deviceId, detail);
                                        break;
                                    }
                                }
                            }
                        }
                        // deviceErrors is attached only when some device reported a failure; the
                        // code stays PARTIAL_ERROR either way.
                        if (deviceErrors.size() > 0) {
                            errorCode = NotifResult.ErrorCode.PARTIAL_ERROR;
                            respIntent.putExtra("deviceErrors", deviceErrors);
                        }
                    } else {
                        // Any non-success code takes its text from the inner payload, replacing
                        // the outer errorText.
                        if (errorCode != NotifResult.ErrorCode.NONE) {
                            errorText = nsResp.optString("errorText");
                        }
                        // An unrecognised inner code is kept visible by prefixing it, e.g. code Q
                        // with text t becomes "Q: t".
                        if (errorCode == NotifResult.ErrorCode.UNKNOWN) {
                            errorText = notifError + ": " + errorText;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("Notif-SendNotifChannel", "unable to convert error " + error, e);
                // A failure while decoding the inner payload becomes DECODE_ERROR only if no error
                // was known yet; an already translated failure code is kept.
                if (errorCode == NotifResult.ErrorCode.NONE) {
                    errorCode = NotifResult.ErrorCode.DECODE_ERROR;
                    errorText = e.getMessage();
                }
            }
            respIntent.putExtra("errorCode", errorCode);
            respIntent.putExtra("errorMsg", errorText);
            NotificationsReceiver.startWakefulService(this, respIntent);
            return;
        } catch (JSONException e) {
            respIntent.putExtra("errorCode", NotifResult.ErrorCode.DECODE_ERROR);
            respIntent.putExtra("errorMsg", e.getMessage());
            NotificationsReceiver.startWakefulService(this, respIntent);
            return;
        }

    }

    /**
     * Builds two layers: the notification request (targets, app type, payload, ids, locale)
     * serialised as a string inside a web-service envelope describing a secure OAuth POST with
     * user and app query parameters.
     */
    private JSONObject buildRequest  (Intent intent) throws JSONException {
        String[] devices = intent.getStringArrayExtra("toDevices");
        String pkgName = intent.getStringExtra("pkgName");
        String appType = intent.getStringExtra("appType");
        int msgId = intent.getIntExtra("msgid", 0);
        String appId = intent.getStringExtra("appid");
        NotifClientImpl client = NotifFactory.getNotifClient(this, appId);
        String payload = intent.getStringExtra("payload");

        JSONArray deviceArray = new JSONArray();
        for (String deviceId : devices) {
            deviceArray.put(deviceId);
        }
        JSONObject nsRequestPayload = new JSONObject();
        nsRequestPayload.put("deviceids", deviceArray);
        JSONObject pkgJson = new JSONObject();
        pkgJson.put("pkgName", pkgName);
        // extraStringTag carries the package name as a JSON string, e.g.
        // {"pkgName":"com.example"}, not as a nested object.
        nsRequestPayload.put("extraStringTag", pkgJson.toString());
        nsRequestPayload.put("appType", appType);
        nsRequestPayload.put("payload", payload);

        long messageId = messageIDGenerator.nextLong();
        // Negative draws have their sign flipped, e.g. -42 becomes 42.
        if (messageId < 0) {
            messageId *= -1;
        }
        nsRequestPayload.put("messageid", Long.toString(messageId));
        // Sending to more than one device turns the message into a campaign, with one fresh id
        // used as both campaignid and campaignMessageid.
        if (devices.length > 1) {
            long campaignId = messageIDGenerator.nextLong();
            if (campaignId < 0) {
                campaignId *= -1;
            }
            nsRequestPayload.put("campaignid", Long.toString(campaignId));
            nsRequestPayload.put("campaignMessageid",
                    Long.toString(campaignId));
            Log.i("Notif-SendNotifChannel", "send campaign(" + campaignId
                    + ") for " + msgId);
        } else {
            Log.i("Notif-SendNotifChannel", "send message(" + messageId
                    + ") for " + msgId);
        }
        nsRequestPayload
                .put("locale", Locale.getDefault().getLanguage());

        JSONObject wsRequest = new JSONObject();
        // The request id is the message id narrowed to int, keeping only its low 32 bits, e.g.
        // 4294967298 becomes 2; onHandleIntent logs this value.
        wsRequest.put("wsReqId", Integer.toString((int) messageId));
        wsRequest.put("requestFormat", "json");
        wsRequest.put("httpMethod", "post");
        wsRequest.put("baseUrl", "v2/gns/devices/messages");
        wsRequest.put("isSecure", true);
        wsRequest.put("useOAuth", true);
        wsRequest.put("appendDeviceId", true);
        JSONObject queryParams = new JSONObject();
        queryParams.put("appid", client.getAppId());
        // Not null-checked here; onHandleIntent has already returned before calling this method
        // when the account id is missing.
        String uid = AccountHelper.getUserData(this,
                "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID");
        queryParams.put("userid", uid);
        queryParams.put("allowpartial", true);
        wsRequest.put("queryParams", queryParams);
        JSONObject customOAuth = new JSONObject();
        // The payload is not signed with the app secret; the SSO token, app id and app secret are
        // passed for OAuth instead.
        customOAuth.put("signPayloadWithAppSecret", false);
        String ssoToken = AccountHelper.getUserData(this,
                "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN");
        customOAuth.put("token", ssoToken);
        customOAuth.put("appId", client.getAppId());
        customOAuth.put("appSecret", client.getAppSecret());
        wsRequest.put("customOAuth", customOAuth);
        JSONObject wsPayload = new JSONObject();
        wsPayload.put("type", "json");
        // The notification request is embedded as a string, so the envelope holds it JSON-encoded
        // a second time.
        wsPayload.put("data", nsRequestPayload.toString());
        wsRequest.put("payload", wsPayload);

        return wsRequest;
    }
}

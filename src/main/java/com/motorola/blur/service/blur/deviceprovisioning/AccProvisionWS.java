/*
 * Builds an accessory provisioning web-service request and hands it off as an intent instead of
 * contacting the server itself. provisionAccessory stores the context and a platform object in
 * static fields, then constructing a Request does all the work. The Request constructor stamps a
 * request id, and build assembles the JSON, reads the signed-in account's user id and cached
 * token, and sends an intent whose reply is addressed to the AccProvisionResponse action. Because
 * build reads the static context, provisionAccessory must run before any Request is created.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.platform.AndroidPlatformImpl;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.AccountAuthException;
import com.motorola.ccc.sso.accounts.AccountException;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AccProvisionWS {

    private static IPlatform mIPlatform;

    private static AccProvisionWS objectAccProvisionWS = null;

    private static Context mContext = null;

    public static AccProvisionWS getInstance() {

        if (objectAccProvisionWS == null) {
            objectAccProvisionWS = new AccProvisionWS();
        }
        return objectAccProvisionWS;
    }

    public void provisionAccessory(Context context, String serialNumber) {
        // These are static fields, so each call replaces the context and platform set by any
        // earlier call.
        mContext = context;
        mIPlatform = new AndroidPlatformImpl(mContext, "blur_services_config");
        // The Request object is not kept, because its constructor builds and sends the request as
        // a side effect.
        new AccProvisionWS.Request("", serialNumber);
    }

    public static class Request {
        private JSONObject mData;

        private String mWsReqId;

        public Request(String hardwareType, String serialNumber) {
            // The current time in milliseconds serves as the request id, so two requests made in
            // the same millisecond share an id.
            mWsReqId = Long.toString(System.currentTimeMillis());
            build(hardwareType, serialNumber);

        }

        public String toString() {
            return mData.toString();
        }

        private void build(String hardwareType, String serialNumber) {
            try {
                JSONObject jsonReq = new JSONObject();
                JSONObject jsonObj = new JSONObject();

                jsonReq.put("wsReqId", mWsReqId);
                jsonReq.put("httpMethod", "post");
                jsonReq.put("isSecure", true);
                jsonReq.put("useOAuth", true);
                jsonReq.put("baseUrl", "v1/gdi/user/devices");
                jsonReq.put("requestFormat", "json");
                jsonReq.put("retries", "0");

                jsonReq.put("appendDeviceId", false);

                // Add query parameter to jsonReq
                String user = null;
                String token = "";
                {
                    MotoAccountManager mgr = MotoAccountManager.get(mContext);
                    MotoAccount account = mgr.getAccount();

                    // A missing account and an empty cached token both raise AccountException
                    // subclasses, which are caught here. The fallback is token 'invalid' with user
                    // left null, and the request is still sent.
                    try {
                        if (account == null) {
                            throw new AccountNotFoundException();
                        } else {
                            user = account.getUserId();
                            token = account.getCachedProviderAuthToken();
                            if (TextUtils.isEmpty(token)) {
                                throw new AccountAuthException("no cached provider auth token");
                            }
                        }
                    } catch (AccountException e) {
                        token = "invalid";
                        Log.w("AccProvisionWS", "failed to obtain user creds: " + e.getMessage());
                    }
                }
                // Append user creds
                jsonObj = new JSONObject();
                jsonObj.put("appid", "YOUR_APP_ID");
                // Putting a null value makes JSONObject remove the key, so userid is absent when
                // no account was found.
                jsonObj.put("userid", user);
                jsonReq.put("queryParams", jsonObj);

                jsonObj = new JSONObject();
                jsonObj.put("appId", "YOUR_APP_ID");
                jsonObj.put("appSecret", "YOUR_APP_SECRET");
                jsonObj.put("signPayloadWithAppSecret", true);
                jsonObj.put("token", token);
                jsonReq.put("customOAuth", jsonObj);

                JSONObject jsonPayload = new JSONObject();

                JSONObject jsonDeviceInfo = new JSONObject();
                jsonDeviceInfo.put("hwType", "Moto360");
                jsonDeviceInfo.put("serialNumber", serialNumber);

                jsonPayload.put("deviceInfo", jsonDeviceInfo);
                jsonPayload.put("serialNumber", serialNumber);

                JSONObject jsonSettingFilters = new JSONObject();
                jsonSettingFilters.put("hwType", "Moto360");
                jsonSettingFilters.put("region", "US");
                jsonSettingFilters.put("carrier", "NA");
                jsonPayload.put("settingFilters", jsonSettingFilters);

                JSONObject jsonDataParams = new JSONObject();
                jsonDataParams.put("type", "json");

                // The payload object is embedded under data as a JSON string, not as a nested
                // object, so a reader must parse it a second time.
                jsonDataParams.put("data", jsonPayload.toString());

                jsonReq.put("payload", jsonDataParams);
                jsonObj = new JSONObject();
                jsonObj.put("request", jsonReq);

                // Uses the same action string that StartupReceiver retargets to BlurServiceMother.
                // The request travels as a string extra, and respondTo names the action the result
                // comes back on.
                Intent intent = new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
                intent.putExtra("wsRequest", jsonObj.toString());
                intent.putExtra("respondTo",
                        "com.motorola.ccc.AccProvisionResponse");

                CCEUtils.sendIntent(mContext, intent);
            } catch (JSONException e) {
                Log.e("AccProvisionWS",
                        "Error constructing JSON - " + Log.getStackTraceString(e));
                // After logging, a JSONException is rethrown unchecked, so no intent is sent.
                RuntimeException t = new RuntimeException("We are constructing the json wrong!");
                throw t;
            }
        }
    }

}

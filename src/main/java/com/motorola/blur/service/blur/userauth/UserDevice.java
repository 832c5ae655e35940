/*
 * Registers this handset with CCE or logs it back in, then keeps the device ID, session token and
 * expiry that come back in the "blur_services_config" preferences. createDevice reads those
 * preferences first and passes to loginDevice when a device ID is already stored, so once a reply
 * with a non-empty deviceId has been saved, later calls become logins. Both methods build a JSON
 * body, wrap it in a Request and give it to the shared MMApiWebService with this object as the
 * callback. handleResponse then stores the reply through saveToSharedPref. Request supplies the
 * URL, body and auth flags, and its createResponse wraps the raw reply in a Response.
 */
package com.motorola.blur.service.blur.userauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.DeviceInfo;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods for creating or logging into a UserDevice.
 */
public class UserDevice implements MMApiWebService.WSRequestCallback {
    /**
     * Created on first use. Request's constructor also reaches mIPlatform through it, so building
     * a Request creates the instance if none exists yet.
     */
    private static UserDevice sInstance = null;

    private IPlatform mIPlatform = null;

    private Context mContext = null;

    /**
     * This is the same file that saveToSharedPref writes, so values saved from one reply are what
     * the next createDevice or loginDevice reads.
     */
    private SharedPreferences mPrefs = null;

    /**
     * There is no locking. The constructor needs BlurServiceMother's platform to exist by the
     * first call.
     */
    public static UserDevice getInstance() {
        if (sInstance == null) {
            sInstance = new UserDevice();
        }
        return sInstance;
    }

    private UserDevice() {
        mIPlatform = BlurServiceMother.getInstance().getPlatform();
        mContext = mIPlatform.getContext();
        mPrefs = mContext.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
    }

    /**
     * Create a UserDevice on CCE, or log into it if a device ID is already stored.
     */
    public void createDevice() {
        // The empty default means a missing key and a stored empty string both lead to a fresh
        // create.
        String deviceId = mPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
        if (!TextUtils.isEmpty(deviceId)) {
            // This device is already registered, so log in instead.
            loginDevice();
            return;
        }
        // userId goes into the query string as "userid". accessToken becomes the request's session
        // token, not part of the body.
        String userId = AccountHelper.getAccountData(mContext,
                "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID",
                "com.motorola.blur.service.bsutils.motorola");
        String accessToken = AccountHelper.getAccountData(mContext,
                "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN",
                "com.motorola.blur.service.bsutils.motorola");

        Log.i("UserAuth.UserDevice", "createDevice");
        JSONObject payloadObj = new JSONObject();
        try {
            // The body holds the device info, the serial number and a fixed settingFilters object
            // (hwType NonMoto, region US, carrier NA). loginDevice sends the same fields plus
            // deviceId and sessionToken.
            JSONObject jsonObj = DeviceInfo.getDeviceInfoJsonObj(true);
            payloadObj.put("deviceInfo", jsonObj);
            payloadObj.put("serialNumber", mIPlatform.getDeviceInfo().getSerialNumber());
            // Create a default settingFilters
            JSONObject settingFilters = new JSONObject();
            settingFilters.put("hwType", "NonMoto");
            settingFilters.put("region", "US");
            settingFilters.put("carrier", "NA");
            payloadObj.put("settingFilters", settingFilters);
        } catch (JSONException e) {
            Log.e("UserAuth.UserDevice", "Request: failed to construct: " + e);
            // JSONObject.put only throws for a null key or a non-finite number, so a failure here
            // is treated as a coding error rather than a network failure.
            throw new RuntimeException("We are constructing the json wrong!");
        }

        // The Request constructor defaults to POST, which this create keeps.
        Request request = new Request(userId, accessToken, payloadObj.toString());
        executeRequest(request);
    }

    /**
     * Login to CCE with the stored device ID and session token.
     */
    public void loginDevice() {
        Log.i("UserAuth.UserDevice", "loginDevice");
        String userId = AccountHelper.getAccountData(mContext,
                "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID",
                "com.motorola.blur.service.bsutils.motorola");
        String accessToken = AccountHelper.getAccountData(mContext,
                "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN",
                "com.motorola.blur.service.bsutils.motorola");

        //put the deviceId and sessionToken as login device
        JSONObject payloadObj = new JSONObject();
        try {
            // Missing values are sent as empty strings rather than left out of the body.
            String deviceId = mPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
            String sessionToken = mPrefs.getString(Configuration.MMAPI_SESSION_TOKEN.dbName(), "");
            payloadObj.put("deviceId", deviceId);
            payloadObj.put("sessionToken", sessionToken);
            payloadObj.put("serialNumber", mIPlatform.getDeviceInfo().getSerialNumber());
            // This passes false where createDevice passes true. Otherwise the two bodies differ
            // only by the deviceId and sessionToken keys.
            JSONObject jsonObj = DeviceInfo.getDeviceInfoJsonObj(false);
            payloadObj.put("deviceInfo", jsonObj);
            // Create a default settingFilters
            JSONObject settingFilters = new JSONObject();
            settingFilters.put("hwType", "NonMoto");
            settingFilters.put("region", "US");
            settingFilters.put("carrier", "NA");
            payloadObj.put("settingFilters", settingFilters);
        } catch (JSONException e) {
            Log.e("UserAuth.UserDevice", "Request: failed to construct: " + e);
            throw new RuntimeException("We are constructing the json wrong!");
        }
        Request request = new Request(userId, accessToken, payloadObj.toString());
        // PUT makes Request.getUrl append the encoded device ID after devices.json in the path.
        request.setHttpRequestType(MMApiWSRequest.HttpRequestType.PUT);
        executeRequest(request);
    }

    private void executeRequest(Request req) {
        Log.i("UserAuth.UserDevice", "Request: executing...");
        // No result is returned to the caller. The outcome reaches handleResponse through the
        // callback this object registers.
        BlurServiceMother.getInstance().getMMApiWebService().initiateWebRequest(req, this);
    }

    @Override
    public boolean handleResponse(MMApiWSResponse resp) {

        // Either a create or a login response; on success it carries the
        // device ID and session token, which are stored in the shared prefs.

        Log.i("UserAuth.UserDevice", "Response: processing...");
        // The cast holds because Request.createResponse always builds this Response class.
        Response response = (Response)resp;
        ErrorTranslator.ErrorCodes errorCode = response.getError();
        // Errors are only logged and the stored values stay as they were. After a failed login the
        // old device ID is still present, so the next createDevice logs in again.
        if (errorCode != ErrorTranslator.ErrorCodes.None) {
            Log.w("UserAuth.UserDevice", "Response: got error " + errorCode);
        } else {
            saveToSharedPref(response.mRespData);
        }
        // Returns true on both the error and the success path.
        return true;
    }

    /**
     * new JSONObject and each getString throw JSONException when the body is not JSON or a key is
     * missing. That happens before apply, so the staged edits are dropped and nothing is
     * half-written. PROVISION_TIME is the wall-clock milliseconds at save time, kept as a decimal
     * string.
     */
    private void saveToSharedPref(String response) {
        try {
            SharedPreferences mPrefs = mContext.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
            // Holds this preferences object's monitor while the four values are staged and
            // applied. This serialises the block against any other code that locks the same
            // object.
            synchronized(mPrefs) {
                SharedPreferences.Editor edit = mPrefs.edit();
                JSONObject payloadObj = new JSONObject(response);
                edit.putString(Configuration.MMAPI_DEVICE_ID.dbName(), payloadObj.getString("deviceId"));
                edit.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(), payloadObj.getString("sessionToken"));
                edit.putString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(), payloadObj.getString("sessionExpiration"));
                edit.putString(Configuration.PROVISION_TIME.dbName(), Long.toString(System.currentTimeMillis()));
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, without reporting failure.
                edit.apply();
            }
            Log.i("UserAuth.UserDevice", "Response: success" );
        } catch (JSONException e) {
            Log.d("UserAuth.UserDevice", "got exception: " + e);
            e.printStackTrace();
        }
    }

    public static class Response extends MMApiWSResponse {
        /**
         * With a null body this stays "". saveToSharedPref's parse of it then throws and is only
         * logged.
         */
        private String mRespData = "";

        public Response(int statusCode, byte[] data) {
            super(statusCode, data);
            Log.i("UserAuth.UserDevice", "Response: received statusCode=" + statusCode );
            if (data != null) {
                // Decoded with the platform default charset.
                mRespData = new String(data);
                if (Log.isLoggable("UserAuth.UserDevice", Log.DEBUG)) {
                    // The body holds the session token, so only its size is logged
                    Log.d("UserAuth.UserDevice", "Response: " + mRespData.length() + " chars");
                }
            }
        }

        @Override
        public String getAction() {
            //UserDevice doesn't pass any action through the URL
            return "";
        }
    }

    /**
     * This is the request used for both calls. The two differ only by the HTTP verb, which decides
     * whether the device ID is added to the path.
     */
    public static class Request extends MMApiWSRequest {

        private HashMap<String,String> mQueryParams = null;

        public Request(String userId, String accessToken, String payloadData) {
            // These fields come from MMApiWSRequest and their effect is decided there. POST is the
            // default that loginDevice replaces with PUT.
            mMaxRetries = 3;
            mData = payloadData.getBytes();
            mAppId = UserDevice.getInstance().mIPlatform.getConfiguration().getCCEAppId();
            mAppSecret = UserDevice.getInstance().mIPlatform.getConfiguration().getCCEAppSecret();
            mSessionToken = accessToken;
            mUseUserSession = true;
            mHttpRequestType = HttpRequestType.POST;
            mUseOAuth = true;
            mUseGlobalProvisioning = false;
            mSignPayloadWithAppSecret = true;
            // appid and userid are the only query parameters. A HashMap has no fixed order, so
            // either may come first in the URL.
            HashMap<String,String> queryParamsMap = new HashMap<String,String>();
            queryParamsMap.put("appid", mAppId);
            queryParamsMap.put("userid", userId);
            mQueryParams = queryParamsMap;
        }

        @Override
        protected String getRootUrl() {
            return "/v1/gdi/user/devices.json";
        }

        @Override
        public String getUrl(String serverBaseUrl, String appId,
                String deviceId, String loadBalancerValue) {

            StringBuilder url = new StringBuilder(serverBaseUrl);
            url.append(getRootUrl());

            //handles special case for login.  The PUT is done on the device id
            if (getHttpRequestType() == HttpRequestType.PUT) {
                String tmp = "/" + android.net.Uri.encode(deviceId);
                url.append(tmp);
            }

            // The constructor always sets mQueryParams, so this branch always adds a query. Only
            // values are encoded; keys are appended as they are.
            if (mQueryParams != null) {
                url.append("?");
                    Iterator<Map.Entry<String, String>> it = mQueryParams.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pairs = (Map.Entry)it.next();
                        url.append(pairs.getKey().toString() + "="
                                + android.net.Uri.encode(pairs.getValue().toString()));
                        // "&" goes only between pairs. For appid "x" and userid "u 1" this gives
                        // "?appid=x&userid=u%201" or "?userid=u%201&appid=x".
                        if (it.hasNext()) {
                            url.append("&");
                        }
                    }
            }

            // The full URL, including the userid, is logged only when debug logging is on for this
            // tag.
            if (Log.isLoggable("UserAuth.UserDevice", Log.DEBUG)) {
                Log.d("UserAuth.UserDevice", "Request: url = " + url.toString());
            }
            return url.toString();
        }

        @Override
        public String toString() {
            return mData.toString();
        }

        @Override
        public HttpEntity getEntity() {
            // The entity wraps the payload bytes set in the constructor and is typed
            // application/json.
            ByteArrayEntity reqEntity = new ByteArrayEntity(mData);
            reqEntity.setContentType("application/json");
            return reqEntity;
        }

        /**
         * loginDevice calls this after construction to switch from POST to PUT. getUrl reads the
         * value when the URL is built.
         */
        public void setHttpRequestType(HttpRequestType httpReqType) {
            mHttpRequestType = httpReqType;
        }

        @Override
        public HttpRequestType getHttpRequestType() {
            return mHttpRequestType;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            // This ties the callback to Response: handleResponse's cast depends on every reply
            // being built here.
            return new Response(statusCode, data);
        }

        @Override
        public String id() {
            return "devices.json";
        }

        @Override
        public boolean isSecure() {
            return true;
        }

    }
}

/*
 * Registers this device with a user's account on the MMAPI device service, or logs an already
 * registered device back in. createDevice checks the stored device id and either builds a POST
 * payload itself or hands off to loginDevice, which sends a PUT carrying the stored id and session
 * token. Both paths first require a signed-in, verified account with a cached provider token, and
 * then pass a Request to the shared web service with this singleton as callback. handleResponse
 * then writes the returned device id, session token and expiration into the "blur_services_config"
 * preferences, which removeDeviceInfo blanks again.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.DeviceInfo;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.sso.accounts.AccountAuthException;
import com.motorola.ccc.sso.accounts.AccountException;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Doubles as the web service callback, so every reply to a Request started here comes back through
 * handleResponse.
 */
public class UserDevice implements MMApiWebService.WSRequestCallback {

    private Context mContext;

    private IPlatform mIPlatform;

    /**
     * Created lazily by getInstance; Request's constructor also reads the app id and secret
     * through it.
     */
    private static UserDevice sInstance = null;

    /**
     * Shared with the rest of the service, since the same preference file is opened again by name
     * in saveToSharedPref and removeDeviceInfo.
     */
    private SharedPreferences mPrefs;

    private MotoAccountManager mMotoAccountManager;
    
    /**
     * Has no locking, so the instance is only made once if the first call happens before any
     * concurrent use.
     */
    public static UserDevice getInstance() {
        if (sInstance == null) {
            sInstance = new UserDevice();
        }
        return sInstance;
    }

    /**
     * Needs BlurServiceMother to already hold a platform, because the context, preferences and
     * account manager all come from it.
     */
    private UserDevice() {
        mIPlatform = BlurServiceMother.getInstance().getPlatform();
        mContext = mIPlatform.getContext();
        mPrefs = mContext.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
        mMotoAccountManager = MotoAccountManager.get(mContext); 
    }

    /**
     * Sends a POST only when no device id is stored; a stored id of any non-empty value goes
     * through loginDevice instead.
     */
    public void createDevice() {

        // A device id is already stored, so log the existing device in instead of
        // creating a new one.
        final String deviceId = mPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
        if (!TextUtils.isEmpty(deviceId)) {
            loginDevice();
            return;
        }

        Log.i("UserDevice", "createDevice");

        // Any account problem (none signed in, no cached token, not verified) ends the call
        // quietly and leaves stored data untouched.
        MotoAccount account = mMotoAccountManager.getAccount();
        String userId;
        String accessToken;
        try {
            if (account == null) {
                throw new AccountNotFoundException();
            }

            userId = account.getUserId();
            accessToken = account.getCachedProviderAuthToken();
            if (TextUtils.isEmpty(accessToken)) {
                throw new AccountAuthException("no cached provider auth token");
            }

            if (!account.isVerified()) {
                throw new AccountAuthException(AccountAuthException.AuthError.AccountNotVerified);
            }
        } catch (AccountException ex) {
            Log.i("UserDevice", "createDevice: canceled since " + ex.getMessage());
            return;
        }

        final JSONObject payload = new JSONObject();
        try {
            // The true argument asks DeviceInfo for the creation variant, while loginDevice passes
            // false; the "channelID" field is read from it for the extra filter.
            final JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(true);
            payload.put("deviceInfo", devInfo);
            payload.put("serialNumber", mIPlatform.getDeviceInfo().getSerialNumber());
            JSONObject filter = new JSONObject();
            filter.put("hwType", "NonMoto");
            filter.put("region", "US");
            filter.put("carrier", "NA");
            filter.put("extra", BSUtils.getExtraSettingsFilter(
                    mContext, devInfo.getString("channelID")));
            payload.put("settingFilters", filter);
        } catch (JSONException e) {
            Log.e("UserDevice", "Request: failed to construct: " + e);
            // A JSONException here can only come from building the payload, so it is raised as an
            // unchecked error rather than retried.
            throw new RuntimeException("We are constructing the json wrong!");
        }
        // The Request constructor defaults to POST, which is why createDevice sets no method.
        Request request = new Request(userId, accessToken, payload.toString());
        executeRequest(request);
    }

    /**
     * Can be called directly or from createDevice, and each time re-checks the account before
     * sending.
     */
    public void loginDevice() {

        Log.i("UserDevice", "loginDevice");

        MotoAccount account = mMotoAccountManager.getAccount();
        String userId;
        String accessToken;
        try {
            if (account == null) {
                throw new AccountNotFoundException();
            }

            userId = account.getUserId();
            accessToken = account.getCachedProviderAuthToken();
            if (TextUtils.isEmpty(accessToken)) {
                throw new AccountAuthException("no cached provider auth token");
            }

            if (!account.isVerified()) {
                throw new AccountAuthException(AccountAuthException.AuthError.AccountNotVerified);
            }
        } catch (AccountNotFoundException ex) {
            removeDeviceInfo();
            Log.i("UserDevice", "loginDevice: canceled since " + ex.getMessage());
            return;
        } catch (AccountAuthException ex) {
            Log.i("UserDevice", "loginDevice: postponed since " + ex.getMessage());
            return;
        }

        final JSONObject payload = new JSONObject();
        try {
            // Missing preferences fall back to empty strings, so the payload is still built and
            // the server decides what to do with them.
            String deviceID = mPrefs.getString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
            String sessionToken = mPrefs.getString(Configuration.MMAPI_SESSION_TOKEN.dbName(), "");
            payload.put("deviceId", deviceID);
            payload.put("sessionToken", sessionToken);
            payload.put("serialNumber", mIPlatform.getDeviceInfo().getSerialNumber());
            final JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(false);
            payload.put("deviceInfo", devInfo);
            JSONObject filter = new JSONObject();
            filter.put("hwType", "NonMoto");
            filter.put("region", "US");
            filter.put("carrier", "NA");
            filter.put("extra", BSUtils.getExtraSettingsFilter(
                    mContext, devInfo.getString("channelID")));
            payload.put("settingFilters", filter);
        } catch (JSONException e) {
            Log.e("UserDevice", "Request: failed to construct: " + e);
            throw new RuntimeException("We are constructing the json wrong!");
        }

        Request request = new Request(userId, accessToken, payload.toString());
        // Switching to PUT makes getUrl append the device id to the path.
        request.setHttpRequestType(MMApiWSRequest.HttpRequestType.PUT);
        executeRequest(request);
    }
    
    /**
     * The web service runs the request and later calls handleResponse on this instance with the
     * Response made by createResponse.
     */
    private void executeRequest(Request req) {
        Log.i("UserDevice", "Request: executing...");
        BlurServiceMother.getInstance().getMMApiWebService().initiateWebRequest(req, this);
    }
    @Override
    public boolean handleResponse(MMApiWSResponse resp) {
        Log.i("UserDevice", "Response: processing...");
        final Response response = (Response) resp;
        final ErrorTranslator.ErrorCodes errorCode = response.getError();
        if (errorCode != ErrorTranslator.ErrorCodes.None) {
            Log.w("UserDevice", "Response: got error " + errorCode);
        } else {
            // Notify CCE only while it has no device id of its own yet.
            if (TextUtils.isEmpty(CCESettings.getDeviceID(mContext))) {
                Intent provRespIntent = new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE");
                provRespIntent.putExtra("com.motorola.blur.service.blur.deviceprovisioning.error", errorCode.toString());
                provRespIntent.setPackage(mContext.getPackageName());
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(provRespIntent);
            }

            // The login broadcast goes out after the save is queued, even if saveToSharedPref hit
            // a JSON error and wrote nothing.
            saveToSharedPref(response.mRespData);
            BSUtils.sendPrivateBroadcast(mContext, new Intent("com.motorola.blur.service.mmapi.succesful.login"));
        }
        return true;
    }
    
    /**
     * Needs "deviceId", "sessionToken" and "sessionExpiration" in the reply; if any is missing,
     * getString throws before apply, so no key is written and the old values stay.
     */
    private void saveToSharedPref(String respData) {
        try {
            final SharedPreferences prefs = mContext.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
            // Locks the same preferences object as removeDeviceInfo, so a save and a wipe never
            // interleave their edits.
            synchronized (prefs) {
                final SharedPreferences.Editor ed = prefs.edit();
                final JSONObject payloadObj = new JSONObject(respData);
                ed.putString(Configuration.MMAPI_DEVICE_ID.dbName(),
                        payloadObj.getString("deviceId"));
                ed.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(),
                        payloadObj.getString("sessionToken"));
                ed.putString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(),
                        payloadObj.getString("sessionExpiration"));
                // Stored as the decimal text of milliseconds since the epoch, for example
                // "1700000000000".
                ed.putString(Configuration.PROVISION_TIME.dbName(),
                        Long.toString(System.currentTimeMillis()));
                ed.apply();

            }
            Log.i("UserDevice", "Response: success");
        } catch (JSONException e) {
            Log.e("UserDevice", "Response: failed, got " + e);
        }
    }
    
    /**
     * Built by Request.createResponse, so the cast in handleResponse holds for replies to requests
     * made here.
     */
    public static class Response extends MMApiWSResponse {
        /**
         * Stays empty when the reply has no body, which saveToSharedPref then fails to parse and
         * only logs.
         */
        private String mRespData = "";
        
        public Response(int statusCode, byte[] respData) {
            super(statusCode, respData);
            Log.i("UserDevice", "Response: received statusCode="+statusCode);
            if (respData != null) {
                // Decoded with the platform's default charset.
                mRespData = new String(respData);
                if (Log.isLoggable("UserDevice", Log.DEBUG)) {
                    // The body carries the session token, so only its size is logged.
                    Log.d("UserDevice", "Response: received " + mRespData.length() + " chars");
                }
            }
        }

        @Override
        public String getAction() {
            return "";
        }
    }

    /**
     * Fixed setup for the device endpoint: up to three retries, OAuth with the user's access token
     * sent as the session token, payload signed with the app secret, and no provisioned device
     * required, since this call is what provisions one.
     */
    public static class Request extends MMApiWSRequest {

        private HashMap<String, String> mQueryParams = null;

        public Request(String userId, String accessToken, String reqData) {
            mMaxRetries = 3;
            mData = reqData.getBytes();
            // Safe to reach only from an existing UserDevice, which holds here because Requests
            // are only built inside its methods.
            mAppId = UserDevice.getInstance().mIPlatform.getConfiguration().getCCEAppId();
            mAppSecret = UserDevice.getInstance().mIPlatform.getConfiguration().getCCEAppSecret();
            mSessionToken = accessToken;
            mTokenType = TokenType.USER;
            mHttpRequestType = HttpRequestType.POST;
            mUseOAuth = true;
            mSignPayloadWithAppSecret = true;
            mRequireProvisionedDevice = false;

            // Only appid and userid are sent as query parameters; the device id travels in the
            // path or body.
            HashMap<String, String> quearParams = new HashMap<String, String>();
            quearParams.put("appid", mAppId);
            quearParams.put("userid", userId);
            mQueryParams = quearParams;
        }

        @Override
        protected String getRootUrl() {
            return "/v1/gdi/user/devices.json";
        }

        @Override
        public String getUrl(String serverBaseUrl, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverBaseUrl);
            url.append(getRootUrl());
            // The deviceId argument is the one the web service supplies, not the value written
            // into the payload.
            if (getHttpRequestType() == HttpRequestType.PUT) {
                String tmp = "/"+Uri.encode(deviceId);
                url.append(tmp);
            }

            if (mQueryParams != null) {
                url.append("?");
                Iterator<Map.Entry<String, String>> it = mQueryParams.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    // Only values are URI-encoded; keys are fixed lowercase names that need no
                    // escaping.
                    url.append(pairs.getKey().toString() + "=" + Uri.encode(pairs.getValue().toString()));
                    if (it.hasNext()) {
                        url.append("&");
                    }
                }
            }

            if (Log.isLoggable("UserDevice", Log.DEBUG)) {
                Log.d("UserDevice", "Request: url = " + url.toString());
            }

            return url.toString();
        }

        @Override
        public String toString() {
            return mData.toString();
        }

        @Override
        public HttpEntity getEntity() {
            ByteArrayEntity reqEntity = new ByteArrayEntity(mData);
            reqEntity.setContentType("application/json");
            return reqEntity;
        }

        /**
         * Must be set before the request is started, since getUrl and the web service read it at
         * send time.
         */
        public void setHttpRequestType(HttpRequestType httpReqType) {
            mHttpRequestType = httpReqType;
        }

        @Override
        public HttpRequestType getHttpRequestType() {
            return mHttpRequestType;
        }

        @Override
        public MMApiWSResponse createResponse(int returnCode, byte[] respData) {
            return new Response(returnCode, respData);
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


    /**
     * Blanks the three session keys rather than deleting them, so createDevice reads an empty id
     * and takes the create path; the provision time is left as it was.
     */
    public void removeDeviceInfo() {
        final SharedPreferences prefs = mContext.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
        synchronized (prefs) {
            final SharedPreferences.Editor ed = prefs.edit();
            ed.putString(Configuration.MMAPI_DEVICE_ID.dbName(), "");
            ed.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(), "");
            ed.putString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(), "");
            ed.apply();
        }

    }
    
}

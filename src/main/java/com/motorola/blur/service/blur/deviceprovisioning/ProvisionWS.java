/*
 * Builds and parses the devices.json exchange that creates or updates a device record. Request
 * uses POST for create_device and PUT for update_device, sends the message as a JSON body, and
 * adds the encoded device ID to the path only for updates. Response first decodes the server's
 * error field. When that field equals DPException.Error.OK's string, it reads the device ID,
 * channel, session token and expiry, plus an optional settings block with its version. JSON
 * failures become ProtocolError, and the overridden setError decides which errors also clear
 * mIsOk.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

import android.net.Uri;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.dp.exception.DPException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionWS {

    public static String getRequestRootUrl() {
        return "/v1/gdi/devices.json";
    }

    public static class Request extends MMApiWSRequest {

        private IDeviceProvisioning.request_type mType;

        /**
         * msg.getBytes() uses the platform default charset. Request types other than create_device
         * and update_device leave mHttpRequestType untouched.
         */
        public Request(String msg, IDeviceProvisioning.request_type type, String appId, String appSecret) {
            mMaxRetries = -1;
            mData = msg.getBytes();
            mType = type;
            mUseOAuth = true;
            mAppId = appId;
            mAppSecret = appSecret;
            mSignPayloadWithAppSecret = true;
            mRequireProvisionedDevice = false;

            switch (mType) {
                case create_device:
                    mHttpRequestType = MMApiWSRequest.HttpRequestType.POST;
                    break;
                
                case update_device:
                    mHttpRequestType = MMApiWSRequest.HttpRequestType.PUT;
                    break;

                default:
                    break;
            }
        }

        @Override
        public HttpEntity getEntity() {
            // The body is the bytes taken from msg at construction, labelled as application/json.
            ByteArrayEntity reqEntity = new ByteArrayEntity(mData);
            reqEntity.setContentType("application/json");
            return reqEntity;
        }

        @Override
        protected String getRootUrl() {
            return ProvisionWS.getRequestRootUrl();
        }

        /**
         * Create gives base + "/v1/gdi/devices.json?appid=" + encoded appId. Update inserts "/" +
         * encoded deviceId before the query, and a null deviceId throws IllegalArgumentException
         * before any URL is returned.
         */
        @Override
        public String getUrl(String serverUrlBase, String appId, String deviceId, String loadBalancerValue) {
            StringBuilder url = new StringBuilder(serverUrlBase);
            url.append(getRootUrl());
            StringBuilder tmp;
            switch (mType) {

                case update_device: {
                    if (deviceId == null) {
                        throw new IllegalArgumentException();
                    }
                    tmp = new StringBuilder("/");
                    tmp.append(Uri.encode(deviceId));
                    url.append(tmp);
                    break;
                }
            }
            url.append("?appid=").append(Uri.encode(appId));
            return url.toString();
        }

        @Override
        public MMApiWSRequest.HttpRequestType getHttpRequestType() {
            return mHttpRequestType;
        }

        @Override
        public MMApiWSResponse createResponse(int statusCode, byte[] data) {
            // Passes the request type on, so the Response records which operation it answers.
            return new Response(mType, statusCode, data);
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

    public static class Response extends MMApiWSResponse {

        private String mDeviceId;
        private String mChannelId;
        private String mSessionToken;
        private String mSessionExpiration;
        private String mSettingsVersion;
        private JSONObject mSettings;
        /**
         * Both start empty, so the getters return "" when the body has no error fields.
         */
        private String mDPError = "";
        private String mDPErrorText = "";
        private IDeviceProvisioning.request_type mType;
        
        @Override
        public String getAction() {
            Log.e("MMApiProvisionService", "ProvisionWS.Response: getAction(): should never be called!!!");
            return "";
        }

        /**
         * On an HTTP error it returns before mIsOk is set. Null data sets ProtocolError, and
         * because setError keeps mIsOk for ProtocolError, such a response is still isOk while its
         * error is ProtocolError.
         */
        public Response(IDeviceProvisioning.request_type type, int statusCode, byte[] data) {
            super(statusCode, data);
            mType = type;
            if (this.getError() != ErrorTranslator.ErrorCodes.None) {
                return;
            }
            mIsOk = true;
            if(!(mData != null)) {
                Log.e("MMApiProvisionService", "ProvisionWS.Response: Missing mandatory message data in response from DM server...");
                setError(ErrorTranslator.ErrorCodes.ProtocolError);
                return;
            }
            // Fills mDPError and mDPErrorText before the main parse. A body that is not JSON is
            // only logged there and then fails the parse below.
            decodeDPMessage();
            String respData = new String(mData);
            try {
                JSONObject rdata = new JSONObject(respData);
                // response data carries the session token, so it is not logged
                Log.d("MMApiProvisionService", "ProvisionWS.Response: processing response data");
                // deviceId, sessionToken and sessionExpiration are required, and a missing one
                // throws into the catch, while channelId defaults to "". Fields read before a
                // missing key keep their values.
                if (mDPError.equals(DPException.Error.OK.toString())) {
                    mDeviceId = rdata.getString("deviceId");
                    mChannelId = rdata.optString("channelId", "");
                    mSessionToken = rdata.getString("sessionToken");
                    mSessionExpiration = rdata.getString("sessionExpiration");
                    JSONObject config = rdata.optJSONObject("config");
                    // An absent or empty config object means no settings. Otherwise both "version"
                    // and a "settings" object must be present:
                    // {"config":{"version":"3","settings":{"a":1}}} gives version "3" and one
                    // setting.
                    if (config == null || config.length() <= 0) {
                        mSettings = null;
                        Log.d("MMApiProvisionService", "ProvisionWS.Response: Completed parsing response.. no settings sent by server");
                    } else {
                        mSettingsVersion =  config.getString("version");
                        mSettings = config.getJSONObject("settings");
                        Log.d("MMApiProvisionService", "ProvisionWS.Response: Completed parsing response and found settings");
                    }
                } else {
                    // A non-OK error leaves the device fields null and mIsOk true.
                    Log.e("MMApiProvisionService", "ProvisionWS.Response: received error code: " + mDPError + " Extra Info: " + mDPErrorText);
                }
            } catch (JSONException ex) {
                Log.e("MMApiProvisionService", "ProvisionWS.Response: got JSON exception for response data, ex: " + ex);
                // Keeps the exception and flags ProtocolError, which does not clear mIsOk.
                mException = ex;
                setError(ErrorTranslator.ErrorCodes.ProtocolError);
            }
        }

        private void decodeDPMessage() {
            //we have a response, need to check to see if it was an error
            try {
                String respData = new String(mData);
                JSONObject rdata = new JSONObject(respData);
                // getString throws when "error" is absent, so mDPError keeps its initial value.
                // optString gives "" for a missing error_text.
                mDPError = rdata.getString("error");
                mDPErrorText = rdata.optString("error_text");
            } catch (JSONException ex) {
                Log.e("MMApiProvisionService", "ProvisionWS.Response: got JSON exception trying to parse error for data: " + mData + " ex: " + ex);
            }
        }

        @Override
        public void setError(ErrorTranslator.ErrorCodes error) {
            // None and ProtocolError leave mIsOk as it is. Every other code is logged and clears
            // it.
            super.setError(error);
            switch (error) {
                case None:
                    // break omitted
                    
                case ProtocolError:
                    break;
                    
                default:
                    Log.e("MMApiProvisionService", "ProvisionWS.Response.setError: error " + getError());
                    mIsOk = false;
                    break;
            }
        }
        
        public String getDPError() {
            return mDPError;
        }
        
        public String getDPErrorText() {
            return mDPErrorText;
        }
        
        public String getDeviceId() {
            return mDeviceId;
        }

        public String getChannelId() {
            return mChannelId;
        }

        public String getSessionToken() {
            return mSessionToken;
        }

        public String getSessionExpiration() {
            return mSessionExpiration;
        }

        public String getSettingsVersion() {
            return mSettingsVersion;
        }

        public IDeviceProvisioning.request_type getType() {
            return mType;
        }

        /**
         * True only when the response carried a non-empty config object.
         */
        public boolean hasSettings() {
            return mSettings != null;
        }

        public JSONObject getSettings() {
            return mSettings;
        }

    }

}

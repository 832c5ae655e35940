package com.motorola.omni.cloudconnector;

import android.content.Context;

import com.motorola.omni.util.CceConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

/**
 * One wellness web-service request in the form the cloud web-service proxy takes: method, path
 * under the cloud server, query parameters and an optional JSON payload, signed with the wellness
 * app's own OAuth id and secret.
 */
public class OmniDataRequest {
    private static final Random sRequestIds = new Random();

    private final String mReqId;
    private final JSONObject mRequest = new JSONObject();

    public OmniDataRequest(Context context, JSONObject payload, JSONObject queryParams, String method,
            String baseUrl) throws JSONException {
        mReqId = Integer.toString(Math.abs(sRequestIds.nextInt()));
        mRequest.put("wsReqId", mReqId);
        mRequest.put("requestFormat", "json");
        mRequest.put("httpMethod", method);
        mRequest.put("baseUrl", baseUrl);
        mRequest.put("isSecure", true);
        mRequest.put("useOAuth", true);
        JSONObject customOAuth = new JSONObject();
        customOAuth.put("appId", CceConstants.getAppId(context));
        customOAuth.put("appSecret", CceConstants.getAppSecret(context));
        mRequest.put("customOAuth", customOAuth);
        if (queryParams != null) {
            mRequest.put("queryParams", queryParams);
        }
        if (payload != null) {
            mRequest.put("payload", payload);
        }
    }

    public String getRequestId() {
        return mReqId;
    }

    /**
     * The request as the proxy reads it: {"request": {...}}.
     */
    public String toWsRequest() throws JSONException {
        return new JSONObject().put("request", mRequest).toString();
    }
}

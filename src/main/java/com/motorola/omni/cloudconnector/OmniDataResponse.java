package com.motorola.omni.cloudconnector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The proxy's answer, {"response": {"statusCode", "error", "errorText", "payload"}}. It succeeded
 * when the error is empty or "None" and the status is 2xx; the payload is the server's JSON body.
 */
public class OmniDataResponse {
    private final int mStatusCode;
    private final String mError;
    private final String mErrorText;
    private final String mPayload;

    public OmniDataResponse(String wsResponse) throws JSONException {
        JSONObject response = new JSONObject(wsResponse).getJSONObject("response");
        mStatusCode = response.optInt("statusCode", 0);
        mError = response.optString("error", "");
        mErrorText = response.optString("errorText", "");
        mPayload = response.optString("payload", null);
    }

    public boolean isSuccess() {
        return (mError.isEmpty() || "None".equalsIgnoreCase(mError))
                && mStatusCode >= 200 && mStatusCode < 300;
    }

    public String getError() {
        return mError + (mErrorText.isEmpty() ? "" : ": " + mErrorText) + " (" + mStatusCode + ")";
    }

    /**
     * An empty object when the server sent no body.
     */
    public JSONObject getResponsePayLoad() throws JSONException {
        return (mPayload == null || mPayload.isEmpty()) ? new JSONObject() : new JSONObject(mPayload);
    }
}

/*
 * Abstract base for web-service requests: it holds the request body bytes, auth and session-token
 * settings, extra headers, retry counters and the message format. Subclasses supply id(),
 * getRootUrl() and createResponse(), so each concrete request names its endpoint path and the
 * response type it produces. getUrl() builds the endpoint from the server base URL, that root
 * path, an optional device-id segment and an appid query parameter. Retry state is two counters:
 * shouldRetry() compares mRetryCount against mMaxRetries, and upRetryCount() is the only way the
 * count advances.
 */
package com.motorola.blur.service.blur.ws;

import android.net.Uri;
import android.text.TextUtils;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Log;
import com.motorola.ccc.sso.accounts.MotoAccount;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public abstract class MMApiWSRequest {
    
    public static enum HttpRequestType {POST, PUT, GET, DELETE, NONE};
    
    public static enum ResponseLevel {CHUNK, ITEM, ALL};
    
    public static enum MessageFormat {JSON, GPB};

    public static enum TokenType {DEVICE, USER, SIGNATURE};

    /**
     * Request body; null means no body, so getBodySize() returns 0 and hasData() returns false.
     */
    protected byte[] mData = null;
    protected Exception mException = null;
    protected ErrorTranslator.ErrorCodes mError = null;
    protected String mErrorMsg = null;
    protected byte mRetryCount = 0;
    /**
     * A negative value makes shouldRetry() always true; the default 0 makes it false from the
     * first check.
     */
    protected byte mMaxRetries = 0;
    private boolean mRetryAfterReLogin = false; 
    
    protected ResponseLevel mResponseLevel = ResponseLevel.ALL;
    protected int mOffset = 0;
    
    protected String mReqKey = null;
    
    /**
     * By default, we send auth headers in every request.
     */
    protected boolean mUseAuth = true;
    protected boolean mUseOAuth = true;
    
    /**
     * Set only through setToken(), which keeps the token, mTokenType and mTokenProvider consistent
     * with each other.
     */
    protected String mSessionToken = null;
    protected TokenType mTokenType = null;
    protected MotoAccount.Provider mTokenProvider = null;
    protected boolean mSkipUserSessionValidation = false;
    
    protected boolean mSignPayloadWithAppSecret = false;
    
    /**
     * By default, all of our requests require a provisioned device, i.e., we want to use/send the 
     * device/secret pair for auth credentials.  In certain pre-provisioning cases, we'll need to
     * turn this feature off.
     */
    protected boolean mRequireProvisionedDevice = true;

    protected HttpRequestType mHttpRequestType = HttpRequestType.NONE;    
    
    protected MessageFormat mMessageFormat = MessageFormat.JSON;
    
    protected String mAppId = null;
    protected String mAppSecret = null;
    protected List<Header> mHeaders = new ArrayList<Header>(0);
    protected String mChunkSeparator = null;
    protected int mOAuthSigInvalidRetryCount = 0;
    
    @Override
    public String toString() {
        return ("MMApiWSRequest(" + getRootUrl() + ")");
    }
    
    public HttpRequestType getHttpRequestType() {
        return mHttpRequestType; 
    }

    public MessageFormat getMessageFormat() {
        return mMessageFormat;
    }

    public String getToken() {
        return mSessionToken;
    }
    
    /**
     * A null or empty token clears both type and provider, so useDeviceSession() and
     * useUserSession() then both return false whatever type was passed; type and provider are kept
     * only alongside a non-empty token.
     */
    public void setToken(final String token, final TokenType type, final MotoAccount.Provider provider) {
        mSessionToken = token;
        if (TextUtils.isEmpty(mSessionToken)) {
            mTokenType = null;
            mTokenProvider = null;
        } else {
            mTokenType = type;
            mTokenProvider = provider;
        }
    }
    
    public TokenType getTokenType() {
        return mTokenType;
    }

    public MotoAccount.Provider getTokenProvider() {
        return mTokenProvider;
    }
    
    public boolean useDeviceSession() {
        return mTokenType == TokenType.DEVICE;
    }

    public boolean useUserSession() {
        return mTokenType == TokenType.USER;
    }
    

    public boolean skipUserSessionValidation() {
        return mSkipUserSessionValidation;
    }
    
    public abstract String id();

    public byte[] getData() {
        return mData;
    }
    
    public HttpEntity getEntity() {
        // The body is wrapped as-is and always labelled application/octet-stream, whether
        // mMessageFormat is JSON or GPB.
        ByteArrayEntity reqEntity = new ByteArrayEntity(mData);
        reqEntity.setContentType("application/octet-stream");
        return reqEntity;
    }
    
    public String getUrl(final String serverBaseUrl, final String appId, final String deviceId, final String loadBalancerValue) {
        StringBuilder url = new StringBuilder(serverBaseUrl);
        url.append(getRootUrl());
        if (requireProvisionedDevice() && !TextUtils.isEmpty(deviceId)) {
            url.append("/").append(deviceId);
        }
        url.append("?appid=").append(Uri.encode(appId));
        
        Log.d("MMApiWSRequest", "getUrl() returning" + url.toString());
        
        return url.toString();
    }

    /**
     * Path appended directly after the server base URL in getUrl(), and also shown by toString().
     */
    abstract protected String getRootUrl();

    public int getBodySize() {
        return (mData != null)
                ? mData.length
                : 0;
    }
    
    public boolean hasData() {
        return (mData != null && mData.length > 0);
    }
    
    /**
     * Factory for the response matching this request, built from the HTTP status and raw response
     * bytes.
     */
    abstract public MMApiWSResponse createResponse(int statusCode, byte[] data);
    
    public List<Header> getHeaders() {
        // Returns the live list, so changes made through it alter this request's headers.
        return mHeaders;
    }
    
    public void addHeader(final Header header) {
        mHeaders.add(header);
    }
    
    public String getChunkSeparator() {
        return mChunkSeparator;
    }
    
    public void setChunkSeparator(final String chunkSeparator) {
        mChunkSeparator = chunkSeparator;
    }
    
    /**
     * Example: with mMaxRetries 3 this is true for counts 0, 1 and 2 and false once the count
     * reaches 3.
     */
    public boolean shouldRetry() {
        return mMaxRetries < 0 || mRetryCount < mMaxRetries;
    }
    
    public void upRetryCount() {
        mRetryCount++;
    }
    
    /**
     * One-way flag; nothing in this class clears it again.
     */
    public void retryAfterReLogin() {
        mRetryAfterReLogin = true;
    }
    
    public boolean retryingAfterReLogin() {
        return mRetryAfterReLogin;
    }
    
    public boolean isSecure() {
        // Returns false here; subclasses can override it.
        return false;
    }
    
    public void setOffset(final int offset) {
        mOffset = offset;
    }
    
    public int getOffset() {
        return mOffset;
    }

    public String getAppId(){
        return mAppId;
    }
    
    public void setAppId(String appId){
        mAppId = appId;
    }    

    public String getAppSecret(){
        return mAppSecret;
    }
    
    public void setAppSecret(String appSecret){
        mAppSecret = appSecret;
    }
    
    public void setReqKey(String reqKey) {
        mReqKey = reqKey;
    }
    
    public String getReqKey() {
        return mReqKey;
    }
    
    public boolean useOAuth() {
        return mUseOAuth;
    }
    
    public boolean requireProvisionedDevice() {
        return mRequireProvisionedDevice;
    }
    
    /**
     * Counted separately from mRetryCount, and no limit is checked here.
     */
    public void upOAuthSigInvalidRetryCount() {
        mOAuthSigInvalidRetryCount++;
    }
    
    public int getOAuthSigInvalidRetryCount() {
        return mOAuthSigInvalidRetryCount;
    }
    
    public boolean getSignPayloadWithAppSecret() {
        return mSignPayloadWithAppSecret;
    }
}

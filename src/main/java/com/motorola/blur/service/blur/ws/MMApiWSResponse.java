/*
 * Abstract base for web-service responses: it holds the HTTP status code and raw body, and lazily
 * derives and caches an error code, an error message, an error text and a server-requested
 * blocking timeout. Error details come from the status code, from any exception given to
 * setException(), or from parsing the body as JSON or GPB according to mMessageFormat.
 * setMessageFormat() therefore has to be called before the error getters, because parsing and
 * caching both depend on the format. mIsOk starts false and setError() can only push it back to
 * false.
 */
package com.motorola.blur.service.blur.ws;

import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.cloudsvc.protocol.CloudsvcProtocol;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MMApiWSResponse {

    protected boolean mIsOk;

    public boolean isOk() {
        return mIsOk;
    }

    protected int mStatusCode;
    protected byte[] mData;
    protected Exception mException = null;
    protected ErrorTranslator.ErrorCodes mError = null;
    protected String mErrorMsg = null;
    protected String mErrorText = null;
    /**
     * Null means not yet computed; a cached -1 means no blocking was requested.
     */
    protected Long mBlockingTimeout = null;
    protected int mOffset = 0;
    protected String mReqKey = null;
    protected MMApiWSRequest.MessageFormat mMessageFormat = MMApiWSRequest.MessageFormat.JSON;
    protected int mAppError;
    protected String mIntentCategory;

    /**
     * Status 0 or 200 is treated as a transport-level outcome, mapping any exception or else
     * reporting None; every other status is mapped from its code, for example 404 goes through
     * toErrorCode(404).
     */
    protected ErrorTranslator.ErrorCodes _getError() {
        if (mStatusCode == 0 || mStatusCode == HttpStatus.SC_OK) {
            return (mException != null) 
            ? ErrorTranslator.toErrorCode(mException) 
                    : ErrorTranslator.ErrorCodes.None;
                    
        } else {
            return ErrorTranslator.toErrorCode(mStatusCode);
        }
    }
    
    protected String _getErrorMsg() {
        // Checked in order: 403 takes the "error" field parsed from the body (possibly null); 500
        // or 502 with a body returns the body text; 400 with a body returns mAppError as digits;
        // otherwise the exception's text, and otherwise the error code's name.
        return (HttpStatus.SC_FORBIDDEN == mStatusCode)
        ? _parseErrorFromGlobalService()
                : (HttpStatus.SC_INTERNAL_SERVER_ERROR == mStatusCode && mData != null)
                ? new String(mData)
                        : (HttpStatus.SC_BAD_REQUEST == mStatusCode && mData != null)
                        ? String.valueOf(mAppError)
                                : (HttpStatus.SC_BAD_GATEWAY == mStatusCode && mData != null)
                                ? new String(mData)
                                        : (mException != null) 
                                        ? mException.toString() 
                                                : getError().toString();
    }
    
    private String _getErrorText() {
        // For 403, parsing fills mErrorText as a side effect; any other status, or a failed parse,
        // yields "".
        if (HttpStatus.SC_FORBIDDEN == mStatusCode) {
            _parseErrorFromGlobalService();
        }
        return (mErrorText != null) 
        ? mErrorText
                : "";
    }
    
    /**
     * Looks for "[delay=N]" in the error text, with N compared in seconds because both limits are
     * divided from milliseconds. Example with min 60 and max 3600: delay=5 becomes 60, delay=7200
     * becomes 3600, and delay=0 gives -1. Since the pattern allows only digits, a
     * NumberFormatException arises only when N overflows a long, which yields the maximum.
     */
    private long _getBlockingTimeout() {
        final String errorText = getErrorText();
        // See if global service is telling us block inbound connections in the hopes of throttling us  
        long blockingTimeout = -1;
        long maxBlockingTimeout = MMApiBlockService.getMaxBlockingTimeoutMillis()/1000;
        long minBlockingTimeout = MMApiBlockService.getMinBlockingTimeoutMillis()/1000;
        if (!TextUtils.isEmpty(errorText)) {
            try {
                Pattern p = Pattern.compile("\\[delay=([0-9]+)\\]");
                Matcher m = p.matcher(errorText);
                if (m.find()) {
                    blockingTimeout = Long.valueOf(m.group(1));
                    if (blockingTimeout <= 0) {
                        blockingTimeout = -1;
                    } else if (blockingTimeout <= maxBlockingTimeout) {
                        if (blockingTimeout < minBlockingTimeout) {
                            blockingTimeout = minBlockingTimeout;
                        }
                    } else {
                        blockingTimeout = maxBlockingTimeout;
                    }
                } 
            } catch (NumberFormatException nfe) {
                // If the delay can't be parsed, be cautious and use the maximum timeout
                blockingTimeout = maxBlockingTimeout;
            }
        }
        return blockingTimeout;
    }
    
    /**
     * Every response starts not OK.
     */
    protected MMApiWSResponse(final int status, final byte[] data) {
        mStatusCode = status;
        mData = data;
        mIsOk = false;
    }
    
    /**
     * For JSON, getString throws when "error" is missing, so null is returned and mErrorText is
     * left untouched, while a missing "error_text" is stored as "". For GPB, the result is the
     * Error message's toString() and the error text is set only when present. A null body or any
     * other format returns null.
     */
    protected String _parseErrorFromGlobalService() {
        String ret = null;
        if (mData != null) {
            if (mMessageFormat == MMApiWSRequest.MessageFormat.JSON) {
                try {
                    String respData = new String(mData);
                    JSONObject rdata = new JSONObject(respData);
                    ret = rdata.getString("error");
                    mErrorText = rdata.optString("error_text");
                } catch (JSONException ex) {
                    Log.e("MMApiWSResponse", "_parseErrorFromMMService(): " + "got JSON exception trying to parse error for data: " + mData + " ex: " + ex);
                }
            } else if (mMessageFormat == MMApiWSRequest.MessageFormat.GPB) {
                try {
                    CloudsvcProtocol.ErrorResponse errorResp = CloudsvcProtocol.ErrorResponse.parseFrom(mData);
                    CloudsvcProtocol.Error error = errorResp.getError();
                    ret = error.toString();
                    if (errorResp.hasErrorText()) {
                        mErrorText = errorResp.getErrorText();
                    }
                } catch (Exception ex) {
                    Log.e("MMApiWSResponse", "_parseErrorFromMMService(): " + "got GPB exception trying to parse error for data: " + mData + " ex: " + ex);
                }
            }
        }
        return ret;
    }
    
    public void setMessageFormat(final MMApiWSRequest.MessageFormat theFormat) {
        mMessageFormat = theFormat;
    }
    
    public int getStatusCode() {
        return mStatusCode;
    }
    
    /**
     * Clearing the cached code and message makes the next getError()/getErrorMsg() recompute them
     * from the exception; a null exception leaves the caches as they are.
     */
    public void setException(final Exception ex) {
        mException = ex;
        if (mException != null) {
            mError = null;
            mErrorMsg = null;
        }
    }
    
    /**
     * Never sets mIsOk to true, so a None code leaves the current OK state unchanged.
     */
    public void setError(final ErrorTranslator.ErrorCodes error) {
        mError = error;
        if (error != ErrorTranslator.ErrorCodes.None) {
            mIsOk = false;
        }
    }
    
    public ErrorTranslator.ErrorCodes getError() {
        if (mError == null) {
            setError(_getError());
        }
        return mError;
    }

    /**
     * A null result, such as a 403 body that fails to parse, is not cached, so the next call
     * computes it again; callers get "" meanwhile.
     */
    public String getErrorMsg() {
        if (mErrorMsg == null) {
            mErrorMsg = _getErrorMsg();
        }
        return (mErrorMsg != null) 
        ? mErrorMsg
                : "";
    }
    
    /**
     * _getErrorText() never returns null, so the first call caches a value, "" included, and a
     * later setException() does not reset it.
     */
    public String getErrorText() {
        if (mErrorText == null) {
            mErrorText = _getErrorText();
        }
        return (mErrorText != null) 
        ? mErrorText
                : "";
    }
    
    /**
     * Non-positive values are ignored, so the value computed lazily from the error text still
     * applies.
     */
    protected void setBlockingTimeout(final long retryTime) {
        if (retryTime > 0) {
            mBlockingTimeout = retryTime;
        }
    }

    /**
     * Computed once; a result of -1 is cached too.
     */
    public long getBlockingTimeout() {
        if (mBlockingTimeout == null) {
            mBlockingTimeout = _getBlockingTimeout();
        }
        return (mBlockingTimeout != null)
        ? mBlockingTimeout.longValue()
                : -1;
    }
    
    public void setOffset(final int offset) {
        mOffset = offset;
    }

    public int getOffset() {
        return mOffset;
    }    
    
    public void setReqKey(final String reqKey) {
        mReqKey = reqKey;
    }
    
    public byte[] getRawMsgData() {
        
        return mData;
    }

    /**
     * Decodes the body with the platform default charset; GPB bodies return null.
     */
    public String getMessage() {
        return (mMessageFormat == MMApiWSRequest.MessageFormat.JSON && mData != null)? new String(mData) : null;
    }
    
    public String getReqKey() {
        return mReqKey;
    }
    
    public String getIntentCategory() {
        return mIntentCategory;
    }

    public abstract String getAction();
}

/*
 * Takes web-service requests from other apps, either as a broadcast carrying a JSON "wsRequest"
 * string or through the AIDL binder. Each one is turned into a Request for MMApiWebService, and
 * the finished Response goes back the way the request came. handleWSRequest parses the JSON, and
 * Request.getUrl builds the target URL. createResponse tags each Response with its source, reply
 * action, id and format, and handleResponse uses those tags to reply. Intent requests get a
 * broadcast to their respondTo action. AIDL requests get a call on the callback that was
 * registered under the same action name, so registration must come before the request. Broadcast
 * and binder requests synchronize on different monitors.
 */
package com.motorola.blur.service.blur.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.IMMApiWebService;
import com.motorola.blur.service.blur.IMMApiWebServiceCallback;
import com.motorola.blur.service.blur.Log;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.ccc.cce.CCEUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

/**
* This class provides an API for third party app to perform web service call.
* It's essentially a broadcast intent receiver (and an AIDL binder) that maps the requests received from external applications into
* the proper web service calls using the Request class and then sends the response back via broadcast Intent or AIDL callback.
* @hide
*/
public class AppWSProxy implements MMApiWebService.WSRequestCallback{

	/**
	 * Per-source response size limits: 1,024,000 bytes for AIDL and 102,400 bytes for broadcast
	 * intents.
	 */
	public enum requestSource {
		AIDL(1024000),
		INTENT(102400);

		private int mSizeLimit;

		requestSource(int sizeLimit) {
			mSizeLimit = sizeLimit;
		}

		public int getSizeLimit() {
			return mSizeLimit;
		}
	};

	/**
	 * Built only through Request.createResponse. It carries everything handleResponse needs to
	 * route the reply without looking anything else up.
	 */
	public class Response extends MMApiWSResponse {
		private String mRespondToAction = "";
		private requestSource mRequestSource = requestSource.INTENT;
		private String mReqId = null;
		private MMApiWSRequest.MessageFormat mMessageFormat;

		public Response(requestSource reqSrc, int statusCode, byte[] data, String respToAction, String reqId,MMApiWSRequest.MessageFormat reqType) {
			super(statusCode, data);
			mRespondToAction = respToAction;
			mRequestSource = reqSrc;
			mReqId = reqId;
			mMessageFormat = reqType;
			
			// The size limit applies only to responses whose base class reports no error. Error
			// responses are never marked ok, so their data is never forwarded.
			if (this.getError() == ErrorTranslator.ErrorCodes.None) {
			    mIsOk = true;
			    checkSize();
			}
		}

		public String getRespondToAction() {
			return mRespondToAction;
		}

		public requestSource getRequestSource() {
			return mRequestSource;
		}
		
		public MMApiWSRequest.MessageFormat getMessageFormat() {
			return mMessageFormat;
		}

		public String getRequestId() {
			return mReqId;
		}

		public boolean hasData() {
			return mData != null && mData.length > 0;
		}

		/**
		 * Routing uses getRespondToAction instead. This override only logs an error and returns an
		 * empty string.
		 */
		@Override
        public String getAction() {
		    mLog.e("AppWSProxy.Response", "getAction(): should never be called!!!");
            return "";
        }

        private void checkSize() {
			// The check is inclusive. For example, an intent response of exactly 102,400 bytes
			// gets TooLargeError and its data is dropped, so hasData is false and the reply
			// carries no payload.
			if (mData != null && mData.length >= mRequestSource.getSizeLimit()) {
				setError(ErrorTranslator.ErrorCodes.TooLargeError);
				Log.e("AppWSProxy.Response", "the response is too large: " + mData.length + "! The limit is: " + mRequestSource.getSizeLimit());
				mData = null;
			}
		}
	}

	/**
	 * One external request, holding its URL-building options, auth fields and routing data. Its
	 * values come from handleWSRequest.
	 */
	public class Request extends MMApiWSRequest {
		
		private String mServerUrl = ""; // applications use this to redirect to another server,
										// the default server will be used if the field is null or empty.
		private boolean mAppendDeviceId = true;
		private requestSource mRequestSource = requestSource.INTENT;
		private boolean mIsSecure = false;
		private HashMap<String, String> mQueryParams = null;
		private String mRespondToAction = "";
		private String mReqId = null;
		private ArrayList<String> mExtraUrlSegments = null;
		private boolean mAppendReqFormat = true;
		private String mRootUrl; // Root URL for the specific service being called

		public Request(final String reqFormat, final boolean appendReqFormat, final requestSource reqSrc, final byte retries, final byte[] payloadMsg, final String appId, final String appSecret, final String token,
					   final boolean useOAuth, final boolean signPayloadWithAppSecret, final String reqType, final String serverUrl, final String baseUrl, final boolean appendDeviceId, final boolean isSecure,
					   final HashMap queryParams, final String respToAction, final String reqId, final ArrayList<String> urlSegmentList) {
			super();
			mRequestSource = reqSrc;
			mMaxRetries = retries;
			mData = payloadMsg;
			mAppId = appId;
			mAppSecret = appSecret;
			// A null or empty token means no session token and no token type. Any other value is
			// sent as a user token.
			if(TextUtils.isEmpty(token)){
			    mSessionToken = null;
			    mTokenType = null;
			}else{
			    mSessionToken = token;
			    mTokenType = TokenType.USER;
			}

			mHttpRequestType = getReqType(reqType);
			mUseOAuth = useOAuth;
			mSignPayloadWithAppSecret = signPayloadWithAppSecret;
			mServerUrl = serverUrl;
			mRootUrl = baseUrl;
			mAppendDeviceId = appendDeviceId;
			mIsSecure = isSecure;
			mQueryParams = queryParams;
			mRespondToAction = respToAction;
			mReqId = reqId;
			mExtraUrlSegments = urlSegmentList;
			// Only the exact string "pb" selects protobuf. Any other format string, such as "json"
			// or "PB", is treated as JSON.
			if (reqFormat.equals("pb")) {
				mMessageFormat = MessageFormat.GPB;
			} else {
				mMessageFormat = MessageFormat.JSON;
			}
			mAppendReqFormat = appendReqFormat;
		}

		private HttpRequestType getReqType(final String reqType) {
			// Only all-uppercase or all-lowercase method names are recognised. For example, "Post"
			// maps to NONE.
			if (reqType.equals("POST") || reqType.equals("post")) {
				return HttpRequestType.POST;
			}
			else if (reqType.equals("GET") || reqType.equals("get")) {
				return HttpRequestType.GET;
			}
			else if (reqType.equals("PUT") || reqType.equals("put")) {
				return HttpRequestType.PUT;
			}
			else if (reqType.equals("DELETE") || reqType.equals("delete")) {
				return HttpRequestType.DELETE;
			}
			else {
				return HttpRequestType.NONE;
			}
		}

		@Override
		protected String getRootUrl() {
			return mRootUrl;
		}

		@Override
		public String getUrl(final String serverUrlBase, final String appId, final String deviceId, final String loadbalancerValue) {
			
			StringBuilder url;

			// A non-empty per-request server URL replaces the default base passed in by the
			// caller.
			if (mServerUrl != null && mServerUrl.length() != 0) {
				url = new StringBuilder(mServerUrl);
			} else {
				url = new StringBuilder(serverUrlBase);
			}
			if (!url.toString().endsWith("/")) {
				url.append("/");
			}
			url.append(getRootUrl());
			
			if (mAppendReqFormat) {
			    if(mMessageFormat == MessageFormat.GPB){
			        url.append(".pb");
			    }else{
			        url.append(".json");
			    }
			}
			if (mAppendDeviceId) {
				url.append("/" + mWebService.getDeviceId());
			}
			if(mExtraUrlSegments != null && mExtraUrlSegments.size() > 0){
				for(String s : mExtraUrlSegments) {
					url.append("/"+ s);
				}
			}
			
			// Values are percent-encoded but keys are not. Pairs follow HashMap iteration order,
			// not the order in the request JSON.
			if (mQueryParams != null){
				url.append("?");
				Iterator<Map.Entry<String, String>> itr = mQueryParams.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry pairs = itr.next();
					url.append(pairs.getKey().toString() +
							"=" + Uri.encode(pairs.getValue().toString
							()));
					// Puts "&" only between pairs, so there is none after the last one.
					if(itr.hasNext()){
						url.append("&");
					}
				}
			}
			
			mLog.v("CCE", "AppWSProxy.Request.getURL(): " + url.toString());

			return url.toString();
		}

		@Override
		public HttpRequestType getHttpRequestType() {
			return mHttpRequestType;
		}

		@Override
		public MMApiWSResponse createResponse(final int statusCode, final byte[] data) {
			// Copies source, reply action, id and format into the response so handleResponse can
			// choose a broadcast or callback reply.
			return new AppWSProxy.Response(mRequestSource, statusCode, data, mRespondToAction, mReqId,mMessageFormat);
		}

		@Override
		public String id() {
			return mReqId;
		}

        @Override
        public boolean isSecure() {
            return mIsSecure;
        }

	}

	/**
	 * Performs the requests and later calls handleResponse on this object. It also provides the
	 * device id used in getUrl.
	 */
	private MMApiWebService mWebService;
	/**
	 * Monitor that serializes AIDL wsRequest calls. Broadcast requests lock on this object
	 * instead.
	 */
	private Object mLock = new Object();
	private String pkgName = null;

	/**
	 * Maps a client-chosen id string to its IMMApiWebServiceCallback. AIDL replies are looked up
	 * by the request's action name, so that name must equal the registered id.
	 */
	ConcurrentHashMap mCallbacks = new ConcurrentHashMap();
	private IPlatform				mEnv;
	private IPlatform.Logger		mLog;
	private Context					mCtxt;

	private final IMMApiWebService.Stub mBinder = new IMMApiWebService.Stub() {

		/* Register Blur's callback interface method */
		@Override
		public boolean registerCallback(final String idString, final IMMApiWebServiceCallback cb) {
				boolean retStatus = true;

                // A duplicate id is rejected and returns false; the callback already stored for
                // that id is kept. A null callback or a null or empty id is also rejected.
                if (cb != null && idString != null && !idString.equals("")
                        && !mCallbacks.containsKey(idString)) {
                    mCallbacks.put(idString, cb);
                } else {
                    mLog.e("CCE", "AppWSProxy - AIDL callback registration failed!");
					retStatus = false;
				}

				return retStatus;
			}

		/* UnRegister Blur's callback interface method */
		@Override
        public void unregisterCallback(final String idString) {
                // Removing an id that was never registered does nothing.
                if (idString != null && !idString.equals("")) {
                    mCallbacks.remove(idString);
                } else {
                    mLog.e("CCE", "AppWSProxy - AIDL callback un-registration failed!");
				}
		}

		@Override
		public boolean wsRequest(final String actionName, final String jsonMessage, final byte[] payload) {

			// Returns false when parsing fails. For AIDL no error response is sent, so the caller
			// only sees this boolean.
			synchronized (mLock) {
                boolean wasSent = handleWSRequest(requestSource.AIDL,
                        jsonMessage, actionName, payload);
				if (!wasSent) {
					mLog.e("CCE", "AppWSProxy - wsRequest() failed to send request");
				}
				return wasSent;
			}

		}

		};
		
	private BroadcastReceiver mRecv  = new MyBroadcastReceiver();
	private class MyBroadcastReceiver extends BroadcastReceiver {


		public MyBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent i) {
			AppWSProxy.this.pkgName = context.getPackageName();
			synchronized(AppWSProxy.this) {
				String action = i.getAction();
				mLog.v("CCE", "AppWSProxy received: " + action);

				// Other actions are ignored. The filter registered in the constructor lists only
				// this one action.
				if (action.equals("com.motorola.blur.APPWSPROXY_CCE_EXTERNAL_WS_REQUEST_ACTION")) {
					mLog.d("CCE", "APPWSPROXY_CCE_EXTERNAL_WS_REQUEST_ACTION received");
					mLog.v("CCE:TimeMarkers", "CCE received request");

					String req = i.getStringExtra("wsRequest");
					String respondToAction = i.getStringExtra("respondTo");
					
					// Without respondTo there is nowhere to reply, so the request is only logged.
					// An empty request instead gets a BadRequestError broadcast with status 0 and
					// no request id.
					if (respondToAction != null && !respondToAction.isEmpty()) {
                        if (req != null && !req.isEmpty()) {
                            handleWSRequest(requestSource.INTENT, req,
                                    respondToAction, null);
                        } else {
                            mLog.e("CCE",
                                    "AppWSProxy - web service call is actaully missing the request! Really?");
                            sendIntentWSResponse(respondToAction, null, 0,
                                    ErrorTranslator.ErrorCodes.BadRequestError.toString(),
                                    "Missing the entire request... really?",
                                    null);
						}
					} else {
                        mLog.e("CCE",
                                "AppWSProxy - missing respondTo extra in webservice call,so don't know who sent it.  Dropping request to the floor!");
					}
					
				} 
			}
		}

	}

	/**
	 * Registers the broadcast receiver at once. shutdown unregisters it, while the binder stays
	 * reachable through getBinder.
	 */
	public AppWSProxy(MMApiWebService ws, IPlatform env) {
		this.mWebService = ws;
		this.mEnv = env;
		this.mLog = env.getLogger();
		this.mCtxt = mEnv.getContext();
		
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.motorola.blur.APPWSPROXY_CCE_EXTERNAL_WS_REQUEST_ACTION");
		BSUtils.registerReceiver(mCtxt, this.mRecv, intentFilter);
		mLog.d("CCE", "AppWSProxy created ...");
	}

	public IBinder getBinder() {
		return mBinder;
	}

	public void shutdown() {
		mLog.d("CCE", "Shutting down ...");
		BSUtils.unregisterReceiver(mCtxt, this.mRecv);
	}

	/**
	 * Casts to Response, so it expects responses made by Request.createResponse. It returns true
	 * whether or not the reply could be delivered.
	 */
	@Override
	public boolean handleResponse(MMApiWSResponse resp) {
		String msgPayload = null;
		Response myResp = (Response) resp;
		String respondToAction = myResp.getRespondToAction();
		int statusCode = myResp.getStatusCode();
		String error = myResp.getErrorMsg();
		String errorText = myResp.getErrorText();
		String reqId = myResp.getRequestId();

		Log.i("CCE", "AppWSProxy - handleResponse(): error=" + error
				+ " errorText=" + errorText
				+ " statusCode=" + statusCode
				+ " reqId=" + reqId);

		// Only ok responses with data carry a payload. Protobuf bodies are Base64-encoded and
		// other bodies are decoded as UTF-8. If decoding fails, the reply goes out with a null
		// payload.
		if (myResp.isOk() && myResp.hasData()) {
			byte[] dataBytes = myResp.getRawMsgData();
			if(myResp.getMessageFormat() == MMApiWSRequest.MessageFormat.GPB) {
				msgPayload = Base64.encodeToString(dataBytes, Base64.DEFAULT);
			} else {
				try {
					msgPayload = new String(dataBytes, "UTF-8");
				} catch (Exception e) {
					// ignore
				}
			}
		}

		// The reply takes the same path as the request: a broadcast for intents, the registered
		// callback for AIDL.
		if(myResp.getRequestSource() == requestSource.INTENT){
			sendIntentWSResponse(respondToAction,reqId,statusCode,error,errorText,msgPayload);
		}else {
			sendAIDLWSResponse(respondToAction,reqId,statusCode,error,errorText,msgPayload);
		}

		return true;
	}
	
	/**
	 * Wraps the result in the shared response JSON and hands it to the callback registered under
	 * respondToAction.
	 */
	private void sendAIDLWSResponse(String respondToAction, String reqId, int statusCode, String error, String errorText, String payload){
		//format response json string
		String respJson = getRespJsonString(reqId, statusCode, error, errorText, payload);
		
		Log.d("CCE", "AppWSProxy - sendAIDLWSResponse() sending reponse");
		// If no callback is registered under this name, the failure lands in the catch below and
		// the reply is only logged.
		IMMApiWebServiceCallback cb = (IMMApiWebServiceCallback) mCallbacks.get(respondToAction);
		try {
			cb.wsResponse(respJson);
		} catch (Exception e) {
			Log.e("CCE", "AppWSProxy - sendAIDLWSResponse() failed!: " + e);
		}
	}

	/**
	 * Turns the request JSON into a Request. Inside "request", httpMethod, baseUrl and
	 * requestFormat are required and the other keys are optional with defaults. Any parse failure
	 * ends in the catch, which returns false and sends BadRequestError only for intent requests.
	 */
	private boolean handleWSRequest(final requestSource reqSrc, final String reqJson, final String actionName, final byte[] payload){
		boolean retStatus = true;

		byte[] data = null;
		ArrayList<String> urlSegments = null;
		HashMap<String, String> queryParamsMap = null;
		String wsReqId = null;
		String appId = null;
		String appSecret = null;
		String token = null;
		boolean signPayloadWithAppSecret = false;
		
		try {
			// parsing request
			JSONObject req = new JSONObject(reqJson);
			JSONObject jsonObj = req.getJSONObject("request");
			
			String httpMethod = jsonObj.getString("httpMethod");
			String serverUrl = jsonObj.optString("serverUrl");
			String baseUrl = jsonObj.getString("baseUrl");
			String reqFormat = jsonObj.getString("requestFormat");
			boolean appendReqFormat = jsonObj.optBoolean("appendReqFormat",true);
			wsReqId = jsonObj.optString("wsReqId");
			boolean isSecure = jsonObj.optBoolean("isSecure", false);
            boolean useOAuth = jsonObj.optBoolean("useOAuth", false);
			// The retry count is cast to a byte. For example, 300 becomes 44.
			final byte retries = (byte) jsonObj.optInt("retries", 0);
			//get urlSegments
			final JSONArray urlSegmentsJSON = jsonObj.optJSONArray("urlSegments");
			if(urlSegmentsJSON != null) {
				urlSegments = new ArrayList<String>();
				for(int i=0; i< urlSegmentsJSON.length(); i++) {
					String segment = urlSegmentsJSON.getString(i);
					urlSegments.add(segment);
				}
		    }
			//get optional customOAuth object if present
			final JSONObject customOAuthObj = jsonObj.optJSONObject("customOAuth");
			// When customOAuth is present, appId and appSecret must both be non-empty, otherwise
			// the request is refused early. A missing key throws and goes to the catch instead.
			if(customOAuthObj != null) {
				appId = customOAuthObj.getString("appId");
				appSecret = customOAuthObj.getString("appSecret");
				token = customOAuthObj.optString("token", "");
				signPayloadWithAppSecret = customOAuthObj.optBoolean("signPayloadWithAppSecret", false);
				if (appId.length() <= 0 || appSecret.length() <= 0) {
					mLog.d("CCE", "AppWSProxy - error processing incoming request!");
					if(reqSrc == requestSource.INTENT) {
					    sendIntentWSResponse(actionName, wsReqId, 0,
                                ErrorTranslator.ErrorCodes.BadRequestError.toString(),
                                "Error parsing JSON request.", null);
                    }
				    return false;
				}
			}
			//get payload section
			JSONObject payloadObj = jsonObj.optJSONObject("payload");
			// Payload types: "file" reads bytes from a local path, "pb" is Base64-decoded, and
			// anything else uses the string's bytes in the platform default charset. A JSON
			// payload takes precedence over the binder's byte array.
			if (payloadObj != null) {
				String typeStr = payloadObj.getString("type");
				String dataStr = payloadObj.getString("data");
				if(typeStr.equals("file")) {
					data = getPayloadFromFile(dataStr);
				} else if(typeStr.equals("pb")) {
					data = Base64.decode(dataStr,Base64.DEFAULT);
				} else {
					data = dataStr.getBytes();
				}
			} else {
			    if(payload != null){
			        data = payload;
			    }
			}
			// Defaults to false here, even though Request's own field starts as true, so the
			// device id is added only when asked for.
			boolean appendDeviceId = jsonObj.optBoolean("appendDeviceId",
					false);
			// get queryParams if present
			JSONObject queryParams = jsonObj.optJSONObject("queryParams");
			if (queryParams != null) {
				queryParamsMap = new HashMap<String, String>();
				Iterator<?> keys = queryParams.keys();
				while (keys.hasNext()) {
					final String key = (String) keys.next();
					final String value = queryParams.getString(key);
					queryParamsMap.put(key, value);
				}
			}
			
			Request wsReq = new Request(reqFormat, appendReqFormat, reqSrc,
                    retries, data, appId, appSecret, token, useOAuth,
                    signPayloadWithAppSecret, httpMethod, serverUrl, baseUrl,
                    appendDeviceId, isSecure, queryParamsMap,
                    actionName, wsReqId, urlSegments);
	
			JSONObject headers = jsonObj.optJSONObject("httpHeader");
			if(headers != null) {
				Iterator<?> keys = headers.keys();
				while (keys.hasNext()) {
					final String key = (String) keys.next();
					final String value = headers.getString(key);
					wsReq.addHeader(new BasicHeader(key, value));
				}
		    }
			// Yields null only when the key is absent, so the separator is set only when it is
			// given.
			String chunkSeparator = jsonObj.optString("chunkSeparator", null);
            if (chunkSeparator != null) {
                wsReq.setChunkSeparator(chunkSeparator);
            }
			mLog.v("CCE:TimeMarkers", "Valid request");
			mLog.v("CCE", "AppWSProxy - executing web service request: " + wsReq.toString());
			// Passes this object as the callback, so the result comes back through handleResponse
			// carrying the tags set by createResponse.
			mWebService.initiateWebRequest(wsReq, this);
			
		} catch (Exception e) {
			mLog.e("CCE", "AppWSProxy - error processing incoming request: " + e);
			if(reqSrc == requestSource.INTENT) {
                sendIntentWSResponse(actionName, wsReqId, 0,
                        ErrorTranslator.ErrorCodes.BadRequestError.toString(),
                        "Error parsing JSON request.", null);
            }
			retStatus = false;
		}
		
		return retStatus;
	}
	
	private String getRespJsonString(String reqId, int statusCode, String error, String errorText, String payload){

		// Delegates to CCEUtils so that broadcast and AIDL replies share one JSON layout.
		return CCEUtils.generateRespJsonString(reqId,statusCode,error,errorText,payload);
	}

	/**
	 * The reply is a broadcast on respondToAction with the JSON under "wsResponse". How it is sent
	 * depends on the device type and on whether this is the proxy app. On a device that is neither
	 * kind, nothing is sent.
	 */
	private void sendIntentWSResponse(String respondToAction, String reqId, int statusCode, String error, String errorText, String payload){

		Intent wsRespAction = null;

		String respJson = getRespJsonString(reqId,statusCode,error,errorText,payload);
		if(respJson != null) {
			wsRespAction = new Intent(respondToAction);
			wsRespAction.putExtra("wsResponse", respJson);
		} else {
			Log.e("CCE", "AppWSProxy - failed to create JSON response. Dropping...");
		}

		Log.d("CCE", "AppWSProxy - sendWSResponse(): sending response to " + respondToAction + " for reqID: " + reqId
				+ " error: " + error);

		if(CCEUtils.isMotoDevice(mCtxt)) {
			if(CCEUtils.amIProxyApp(mCtxt)) {
				BSUtils.sendBroadcast(mCtxt, wsRespAction);
			} else {
				// On a Moto device that is not the proxy app, only receivers holding this
				// permission get the reply.
				BSUtils.sendPrivateBroadcast(mCtxt, wsRespAction,"com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
			}
		} else if (CCEUtils.isNonMotoDevice(mCtxt)) {
			// The requesters listen for their answer as a broadcast of this package.
			BSUtils.sendPrivateBroadcast(mCtxt, wsRespAction);
		}

	}

	/**
	 * Reads the whole file into memory. A missing file throws FileNotFoundException, which is an
	 * IOException, so this returns null and the request goes out without a body.
	 */
	private byte[] getPayloadFromFile(String filePath){
		byte[] data;
		try {
			File file = new File(filePath);
			int fileLen = (int) file.length();
			data = new byte[fileLen];
			FileInputStream fis = new FileInputStream(file);
			fis.read(data);
			fis.close();

		} catch (IOException ioe) {
			mLog.e("CCE", "AppWSProxy - failed to read message payload from file:" + ioe.toString());
			return null;
		}

		mLog.d("CCE", "AppWSProxy - bytes read from file: " + data.length);
		return data;
	}

	
}

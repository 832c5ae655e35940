/*
 * Starts cloud uploads and fetches for daily activity and heart-rate data, and builds the JSON
 * parts of those requests. Each of the four entry points posts one OmniDataProcess to a freshly
 * started background HandlerThread, so the caller returns at once. OmniDataProcess calls
 * createOmniPayloadJson and createQueryParamsJson back while it builds each request.
 */
package com.motorola.omni.cloudconnector;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.motorola.blur.service.blur.accounts.AccountHelper;
import com.motorola.omni.util.CceConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudConnector {

	private static final String TAG = CloudConnector.class.getSimpleName();
	
	public static void sendOmniDailyDataToCloud(Context context, String items) throws JSONException {

		  HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		  thread.start();

		  Looper looper = thread.getLooper();
		  Handler handler = new Handler(looper);

		  // A post passes items and null timestamps, and a get does the reverse. The last argument
		  // is the endpoint path for the table.
		  handler.post(new OmniDataProcess(context.getApplicationContext(), items, "OmniDaily", "post", null, null, "v1/omni/omnidaily"));
		  // quitSafely lets the already posted task run before the looper stops, so each call's
		  // thread ends after its one task.
		  thread.quitSafely();
		
	}
	
	public static void getOmniDailyDataFromCloud(Context context, String startTimeStamp, String endTimeStamp) throws JSONException {

	  HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
	  thread.start();

	  Looper looper = thread.getLooper();
	  Handler handler = new Handler(looper);

	  handler.post(new OmniDataProcess(context.getApplicationContext(), null, "OmniDaily", "get", startTimeStamp, endTimeStamp, "v1/omni/omnidaily"));
	  thread.quitSafely();
		
	}

	public static void sendHeartDataToCloud(Context context, String items) throws JSONException {

		  HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		  thread.start();

		  Looper looper = thread.getLooper();
		  Handler handler = new Handler(looper);

		  handler.post(new OmniDataProcess(context.getApplicationContext(), items, "HRPeriodic", "post", null, null, "v1/omni/heartrateperiodic"));
		  thread.quitSafely();
		
	}
	
	public static void getHeartDataFromCloud(Context context, String startTimeStamp, String endTimeStamp) throws JSONException {

		  HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		  thread.start();

		  Looper looper = thread.getLooper();
		  Handler handler = new Handler(looper);

		  handler.post(new OmniDataProcess(context.getApplicationContext(), null, "HRPeriodic", "get", startTimeStamp, endTimeStamp, "v1/omni/heartrateperiodic"));
		  thread.quitSafely();
		
	}

	/**
	 * Wraps the items string so that, e.g., items [{"steps":10}] gives type application/json and
	 * data as the string {"entitiesList":[{"steps":10}]}. Throws JSONException when items is not a
	 * JSON array.
	 */
	public static JSONObject createOmniPayloadJson(String items) throws JSONException {
		JSONObject payLoad = new JSONObject();
		JSONObject payloadParams = new JSONObject();
		
		JSONArray js = new JSONArray(items);
		payloadParams.put("entitiesList", js);					
		payLoad.put("type", "application/json");
        payLoad.put("data", payloadParams.toString());				

		return payLoad;
	}
	
	/**
	 * Holds appId and the account user id read through AccountHelper. start_time and end_time are
	 * added only when non-null, so the post calls above send neither.
	 */
	public static JSONObject createQueryParamsJson(Context context, String startTimeStamp, String endTimeStamp) throws JSONException {
		String ssoUid = AccountHelper.getAccountData(context, "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID", "com.motorola.blur.service.bsutils.motorola");
		JSONObject queryParams = new JSONObject();
		queryParams.put("appId", CceConstants.getAppId(context));
		queryParams.put("userid", ssoUid);
		
		if(startTimeStamp != null) {
			queryParams.put("start_time", startTimeStamp);
		}
		
		if(endTimeStamp != null) {
			queryParams.put("end_time", endTimeStamp);
		}
		
		return queryParams;
	}
}

/*
 * Pushes data to the watch as wearable data requests sent through the proxy helper. Each of the
 * three methods builds a DataMap at the same path, setting tableName and httpMethod post, the keys
 * DataReceiver routes on. It then sends the map and logs, in an asynchronous callback, whether the
 * send status was SUCCESS.
 */
package com.motorola.omni.clockconnector;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.util.Log;
import com.motorola.motoproxylib.MotoProxyHelper;
import com.motorola.motoproxylib.ResultCallback;

import org.json.JSONArray;

public class ClockConnector {
	private static final String TAG = ClockConnector.class.getSimpleName();
	

    public static void sendOmniDailyDataToClock(Context context, JSONArray js) {
    	

		// Appending one segment to an empty builder gives a one-segment path with a leading slash,
		// the form wearable data paths use.
		Uri.Builder uBuild = new Uri.Builder();
		uBuild.appendPath("com.motorola.omni.ACTION_HANDLE_DATA");
		final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(uBuild.build().getPath());
		DataMap dm = putDataMapRequest.getDataMap();
		dm.putString("tableName", "OmniDaily");
		dm.putString("httpMethod", "post");
		// The whole array is flattened into one JSON string under items.
		dm.putString("items", js.toString());
		final PutDataRequest request = putDataMapRequest.asPutDataRequest();
		final ResultCallback callback = new ResultCallback() {
			@Override
			public void onResult(Bundle bundle) {
				// The result comes back in a Bundle. Anything other than a Status under
				// send_message_result is ignored without logging.
				Object o = bundle.getParcelable("send_message_result");
			    if (o != null && o instanceof Status) {
			        Status status = (Status) o;
			        // Any status code other than SUCCESS logs false.
			        boolean success = (status != null) && (status.getStatusCode() == CommonStatusCodes.SUCCESS);
			        Log.d(TAG, "Send OmniDaily Data result: success:" + success);
				}
			}
		};
		// Sending is asynchronous, so this method returns before the callback runs.
		MotoProxyHelper.getInstance(context).sendMessage(request, callback);
    	
    }

    /**
     * Works like the OmniDaily send, but with tableName HRPeriodic, which DataReceiver maps to the
     * heart-rate calls.
     */
    public static void sendHRPeriodicDataToClock(Context context, JSONArray js) {
		
		Uri.Builder uBuild = new Uri.Builder();
		uBuild.appendPath("com.motorola.omni.ACTION_HANDLE_DATA");
		final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(uBuild.build().getPath());
		DataMap dm = putDataMapRequest.getDataMap();
		dm.putString("tableName", "HRPeriodic");
		dm.putString("httpMethod", "post");
		dm.putString("items", js.toString());
		final PutDataRequest request = putDataMapRequest.asPutDataRequest();
		final ResultCallback callback = new ResultCallback() {
			@Override
			public void onResult(Bundle bundle) {
				Object o = bundle.getParcelable("send_message_result");
			    if (o != null && o instanceof Status) {
			        Status status = (Status) o;
			        boolean success = (status != null) && (status.getStatusCode() == CommonStatusCodes.SUCCESS);
			        Log.d(TAG, "Send HRPeriodic Data result: success:" + success);
				}
			}
		};
		MotoProxyHelper.getInstance(context).sendMessage(request, callback);
    	
    }
    
    /**
     * Sends the profile as typed fields instead of an items string; syncEnabled carries the
     * isSyncEnbaled flag.
     */
    public static void sendUserProfileDataToClock(Context context, int height, int weight, String gender, int age, boolean isSyncEnbaled) {
		
		Uri.Builder uBuild = new Uri.Builder();
		uBuild.appendPath("com.motorola.omni.ACTION_HANDLE_DATA");
		final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(uBuild.build().getPath());
		DataMap dm = putDataMapRequest.getDataMap();
		dm.putString("tableName", "UserProfile");
		dm.putString("httpMethod", "post");
		dm.putInt("height", height);
		dm.putInt("weight", weight);
		dm.putString("gender", gender);
		dm.putInt("age", age);
		dm.putBoolean("syncEnabled", isSyncEnbaled);
		final PutDataRequest request = putDataMapRequest.asPutDataRequest();
		final ResultCallback callback = new ResultCallback() {
			@Override
			public void onResult(Bundle bundle) {
				Object o = bundle.getParcelable("send_message_result");
			    if (o != null && o instanceof Status) {
			        Status status = (Status) o;
			        boolean success = (status != null) && (status.getStatusCode() == CommonStatusCodes.SUCCESS);
			        Log.d(TAG, "Send UserProfile Data result: success:" + success);
				}
			}
		};
		MotoProxyHelper.getInstance(context).sendMessage(request, callback);
    	
    }
}

/*
 * Handles broadcasts that carry wearable data events or proxy connection updates. A changed data
 * item is decoded into a DataMap, and its tableName and httpMethod fields choose which
 * CloudConnector upload or fetch runs. Deletions are only logged. A connected status starts
 * notification registration through RegisterManager when the app is not yet registered.
 */
package com.motorola.omni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.util.Log;
import com.motorola.omni.cloudconnector.CloudConnector;
import com.motorola.omni.util.Utils;

import org.json.JSONException;

public class DataReceiver extends BroadcastReceiver {
    private static final String TAG = DataReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Only the first matching branch runs: a changed PutDataRequest takes precedence over a
        // deleted path, and only intents with neither reach the action check.
        Parcelable dataItem = intent.getParcelableExtra("data_item_changed");
        String path = intent.getStringExtra("data_item_deleted");

        if (dataItem instanceof PutDataRequest) {
            Log.d(TAG, "Data changed: " + ((PutDataRequest) dataItem).getUri().getPath());
            try {
            	// Changes are forwarded only when Utils reports that sync is required; otherwise
            	// the item is just logged.
            	if(Utils.isSyncRequired(context)) {
                    omniDataChanged(context, (PutDataRequest) dataItem);
            	}
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!TextUtils.isEmpty(path)) {
            Log.d(TAG, "Data deleted: " + path);
            omniDataDeleted(context, path);
            
        } else if(intent.getAction().equalsIgnoreCase("com.motorola.motoproxy.connection")) {
            Log.d(TAG, "intent received ACTION_CONNECTION_STATUS_UPDATE");
            boolean isMPConnected = intent.getBooleanExtra("status_update", false);

            // Registration is tried only on connect; a disconnect, or a missing status_update
            // extra (which defaults to false), does nothing.
            if(isMPConnected == true) {
            	if(Utils.isNotifRegistered() == false ) {
                    RegisterManager.getInstance().register(context);
            	}
            }
        }
    }

    /**
     * Routes on the DataMap. For OmniDaily and HRPeriodic, post uploads the items string and get
     * fetches the start_time to end_time range; e.g. tableName HRPeriodic with httpMethod get
     * calls getHeartDataFromCloud. Any other table or method, or a missing field, sends nothing,
     * and an empty string goes to showInfoOnTestSetUp.
     */
    private void omniDataChanged(Context context, PutDataRequest dataItem) throws JSONException {
    	StringBuffer sb = new StringBuffer();
        
        DataMap dataMap = DataMap.fromByteArray(dataItem.getData());

        if(dataMap != null) {
        	String tableName = dataMap.getString("tableName");
        	String method = dataMap.getString("httpMethod");
        	
        	if ((tableName != null) && (method != null)) {
        		if(tableName.equals("OmniDaily")) {
        			if(method.equals("post")) {
        				CloudConnector.sendOmniDailyDataToCloud(context.getApplicationContext(), dataMap.getString("items"));
        				sb.append(" tableName is " + tableName + " method is " + method);
        			} else if(method.equals("get")) {
        				String startTime = dataMap.getString("start_time");
        				String endTime = dataMap.getString("end_time");

        				CloudConnector.getOmniDailyDataFromCloud(context.getApplicationContext(), startTime, endTime);
                    	sb.append(" tableName is " + tableName + " startTime is " + startTime + " endTime is " + endTime + " method is " + method);
        			}
        		} else if(tableName.equals("HRPeriodic")) {
        			if(method.equals("post")) {
                        CloudConnector.sendHeartDataToCloud(context.getApplicationContext(), dataMap.getString("items"));
        				sb.append(" tableName is " + tableName + " method is " + method);
        			} else if(method.equals("get")) {
        				String startTime = dataMap.getString("start_time");
        				String endTime = dataMap.getString("end_time");
        				CloudConnector.getHeartDataFromCloud(context.getApplicationContext(), startTime, endTime);
                    	sb.append(" tableName is " + tableName + " startTime is " + startTime + " endTime is " + endTime + " method is " + method);
        			}
        		}
        	}
        }
        Utils.showInfoOnTestSetUp(context, sb.toString());
    }

    /**
     * The path is not used; the deletion is only logged.
     */
    private void omniDataDeleted(Context context, String path) {
        Log.i(TAG, " omniDataDeleted");
    }
}

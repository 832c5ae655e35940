/*
 * Runs one cloud request for a table and relays the results to the watch. When offline, a post
 * queues its items in a local table, after clearing the database if the signed-in user changed; an
 * offline get does nothing. When online, a post first replays and then deletes the queued rows
 * before sending its own items, while a get only sends. Each send builds its request through
 * CloudConnector, sends it through OmniDataTransport, and on success passes the response on
 * through ClockConnector.
 */
package com.motorola.omni.cloudconnector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.motorola.loop.util.Log;
import com.motorola.omni.clockconnector.ClockConnector;
import com.motorola.omni.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OmniDataProcess implements Runnable{

	private static final String TAG = OmniDataProcess.class.getSimpleName();
    private JSONObject mPayLoad = null;
    /**
     * Built on the first send, then reused for every replayed row and for the task's own items.
     */
    private JSONObject mQueryParams = null;
	private Context mContext;
    private String mItems;
    private String mTableName;
    private String mMethod;
    private String mStartTimeStamp;
    private String mEndTimeStamp;
    private String mBaseUrl;
    
	public OmniDataProcess(Context context, String items, String tableName, String method, String startTimeStamp, String endTimeStamp, String baseUrl) {
		mContext = context;
		mItems = items;
		mTableName = tableName;
		mMethod = method;
		mStartTimeStamp = startTimeStamp;
		mEndTimeStamp = endTimeStamp;
		mBaseUrl = baseUrl;
	}
	
	@Override
	public void run() {
		DatabaseHelper db = DatabaseHelper.getInstance(mContext);
		
		if(Utils.isNetWorkAvailable(mContext.getApplicationContext()) == false) {
			// if network is not available, then check account.
			// if account is same then just insert to DB
			//if accounts are not same then re-create DB 
			
			if(mMethod.equals("post")) {
				
				String currentUserId = Utils.getCurrentUserId(mContext);
				String prefUserId = Utils.getPrefUserId(mContext);
				
				// On a first run (no stored id) or a user switch, the new id is stored and omni.db
				// is deleted, so the previous user's queued rows are not uploaded under the new
				// user.
				if((prefUserId == null) ||(!currentUserId.equals(prefUserId))) {
					Utils.setPrefUserId(mContext, currentUserId);
					mContext.deleteDatabase("omni.db");
				}
				Cursor c = db.query(mTableName, new String[] { "items" }, null);
				
				if(c != null) {
					// At most seven rows are queued per table: with six rows the items are
					// inserted, making seven, and with seven already stored the new items are
					// dropped.
					if(c.getCount() < 7) {
						ContentValues values = new ContentValues();
						values.put("items", mItems);
						db.insert(mTableName, values);
					}
					c.close();
				}
			} 
		} else {
			// Queued rows are replayed only by post tasks, with this task's query params.
			Cursor c = mMethod.equals("post") ? db.query(mTableName, new String[] { "items" }, null) : null;
			
			if(c != null) {
				if (c.moveToFirst()) {
					do {
						try {
						   String items = c.getString(c.getColumnIndex("items"));
						   sendWSRequest(items);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} while (c.moveToNext());
				}

				c.close();
				// Rows are deleted after the loop whether or not each send succeeded; a
				// JSONException skips only that row.
				db.delete(mTableName, null);
			}
			
			try {
				// The task's own items go last, after any backlog. For a get, mItems is null and
				// no payload is built.
				sendWSRequest(mItems);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

	private void sendWSRequest(String items) throws JSONException {
		
		if(mQueryParams == null) {
			mQueryParams = CloudConnector.createQueryParamsJson(mContext, mStartTimeStamp, mEndTimeStamp);
		}

		JSONObject payLoad = null;		

		// Only posts carry a payload. It is built from the items passed in, so each replayed row
		// gets its own body.
		if(mMethod.equals("post")) {
			if(mPayLoad == null) {
				payLoad = CloudConnector.createOmniPayloadJson(items);
			}	
		}
		
		OmniDataRequest req = new OmniDataRequest(mContext, payLoad, mQueryParams, mMethod, mBaseUrl);
		OmniDataResponse resp = OmniDataTransport.getInstance().sendRequest(mContext, req);
		
    	StringBuffer sb = new StringBuffer();

		// A null response is treated as a timeout. Both failure paths only log and display the
		// message.
		if(resp != null) {
    		if(resp.isSuccess() == true) {
    			sb.append("DataRequest is Success");
    			try {
    				processPayLoad(resp.getResponsePayLoad());
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		} else {
    			String error = resp.getError();
    			sb.append("Response got error :" + error);
    		}
    		
    	} else {
    		sb.append("response is null, we time out");
    	}
		Log.i(TAG, sb.toString());
		
		Utils.showInfoOnTestSetUp(mContext, sb.toString());
	}

	/**
	 * Dispatches on kind. For omnidailyendpoint#resources, each entry is reduced to steps,
	 * calories and timeStamp and sent as OmniDaily data. For hrperiodicendpoint#resources, each
	 * entry is reduced to heartRate and timeStamp and sent as HRPeriodic data. A missing field
	 * throws and aborts the whole batch; e.g. one entry without calories means nothing is sent.
	 * Other kinds are only logged.
	 */
	private void processPayLoad(JSONObject payLoad) throws JSONException {

		if(payLoad.has("items")) {
			JSONArray items = (JSONArray) payLoad.get("items");
			
			if(payLoad.has("kind")) {
				String kind = (String) payLoad.get("kind");
				Log.d(TAG, "Received response kind is:" + kind);
				if(kind.equals("omnidailyendpoint#resources")) {
					JSONArray js = new JSONArray();
					
					for (int i = 0; i < items.length(); i++) {
		                JSONObject ob = (JSONObject) items.get(i);
		                
		                int steps = ob.getInt("steps");
		                int calories = ob.getInt("calories");
		                long timeStamp = ob.getLong("timeStamp");
		                
		                JSONObject obj = new JSONObject();
		                
		                obj.put("steps", steps);
		                obj.put("calories", calories);
		                obj.put("timeStamp", timeStamp);
		                
		                js.put(obj);
					}
					
					ClockConnector.sendOmniDailyDataToClock(mContext, js);
				} else if(kind.equals("hrperiodicendpoint#resources")) {
					JSONArray js = new JSONArray();
					
					for (int i = 0; i < items.length(); i++) {
		                JSONObject ob = (JSONObject) items.get(i);
		           
		                int heartRate = ob.getInt("heartRate");
		                long timeStamp = ob.getLong("timeStamp");
		                
		                JSONObject obj = new JSONObject();
		                obj.put("heartRate", heartRate);
		                obj.put("timeStamp", timeStamp);
		                js.put(obj);
					}
					
					ClockConnector.sendHRPeriodicDataToClock(mContext, js);
				}
			}
		} else if(payLoad.has("kind")) {
			String kind = (String) payLoad.get("kind");
			
			if(kind.equals("userprofileendpoint#resourcesItem")) {
				// fields are only read, which throws if any is missing
				payLoad.getInt("height");
				payLoad.getInt("weight");
				payLoad.getInt("age");
				payLoad.getString("gender");
			}
		}
	}
}

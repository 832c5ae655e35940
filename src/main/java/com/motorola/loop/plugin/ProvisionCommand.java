/*
 * Asks another component, by broadcast, to provision the watch from its serial number, and stores
 * the device id it returns. doInBackground registers a receiver for the response. Up to three
 * times, it broadcasts the request and waits up to five seconds for an answer, which the receiver
 * puts into a one-slot queue. handleIntent parses the JSON response in two layers and, when the
 * error field is OK, reloads the device, saves its new device id and logs the operation. The
 * receiver is unregistered before the task returns.
 */
package com.motorola.loop.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ProvisionCommand extends AsyncTask<Void, Void, Void> {

    public static final String TAG = "LoopUI." + ProvisionCommand.class.getSimpleName();
    private final String ACTION_REQUEST_FOR_DEVICE_ID = "com.motorola.ccc.AccProvisionRequest";
    /**
     * The same permission is required of whoever sends the response broadcast and of whoever
     * receives the request.
     */
    private final String ACTION_REQUEST_FOR_DEVICE_ID_PERMISSION = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
    private final String ARG_WATCH_SERIAL = "serial";
    private final String ACTION_RESPONSE_FOR_DEVICE_ID = "com.motorola.ccc.AccProvisionResponse";

    private Device mDevice;
    private Context mContext;
    /**
     * Holds at most one response; offer drops any further response that arrives while one is still
     * waiting.
     */
    private BlockingQueue<Intent> mQueue;


    public ProvisionCommand(Context context, Device device) {
        mDevice = device;
        mContext = context.getApplicationContext();
        mQueue = new ArrayBlockingQueue<Intent>(1);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        boolean resultOK = false;

        //register broadcast receiver
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mQueue.offer(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter(ACTION_RESPONSE_FOR_DEVICE_ID);
        mContext.registerReceiver(broadcastReceiver, intentFilter,
                ACTION_REQUEST_FOR_DEVICE_ID_PERMISSION, null);

        // At worst there are three requests with a five-second wait each, about fifteen seconds,
        // before the loop gives up.
        int nRetries = 3;
        while(!resultOK && nRetries > 0) {
            String serialNum = ((XClockProduct.XClockDeviceBundle) mDevice.productBundle).serialNum;
            sendProvisionIntent(serialNum);
            Intent responseIntent = null;
            try {
                // A timeout or an interrupt leaves responseIntent null, which uses up an attempt.
                responseIntent = mQueue.poll(5, TimeUnit.SECONDS);
            } catch ( InterruptedException ignore) {
            }

            if(responseIntent != null) {
                resultOK = handleIntent(responseIntent);
            }
            // An attempt is counted even when a response arrived but was not OK.
            nRetries --;
        }

        //unregister broadcast receiver
        mContext.unregisterReceiver(broadcastReceiver);
        return null;
    }

    private void sendProvisionIntent(String serialNum) {
        Intent i = new Intent(ACTION_REQUEST_FOR_DEVICE_ID);
        i.putExtra(ARG_WATCH_SERIAL, serialNum);

        Log.i(TAG, "serial num "+serialNum);

        mContext.sendBroadcast(i, ACTION_REQUEST_FOR_DEVICE_ID_PERMISSION);
    }

    private boolean handleIntent(Intent intent) {
        boolean resultOK = false;
        final String requestResult = intent.getStringExtra("wsResponse");
        Log.e(TAG, "request result"+requestResult);
        Gson gson = new Gson();
        // The wsResponse string is JSON whose response.payload field is itself a JSON string, so
        // it is parsed twice.
        RequestResultObject resultObj = gson.fromJson(requestResult, RequestResultObject.class);
        if (resultObj != null) {
            Log.d(TAG, "resultObj"+resultObj.toString());
        }
        if((resultObj != null) && (resultObj.response != null)) {
            Log.d(TAG, "resObj"+resultObj.response.toString());
            PayloadObject payloadObject = gson.fromJson(resultObj.response.payload, PayloadObject.class);
            if (payloadObject != null) {
                Log.d(TAG, "payloadObject"+payloadObject.toString());
            }
            if(payloadObject != null) {
                // Success needs an error value of exactly OK, and it holds even without a
                // deviceId, which ends the retries with nothing saved.
                if("OK".equals(payloadObject.error) ) {
                    resultOK = true;
                    if (payloadObject.deviceId != null) {
                        // The device is fetched again from the resolver instead of using the one
                        // given to the constructor, then saved with the bundle_product argument.
                        mDevice = XClockProduct.getXClockDevice(mContext.getContentResolver(), mDevice.productSpecificId);
                        if(mDevice != null) {
                            ((XClockProduct.XClockDeviceBundle) mDevice.productBundle).deviceId = payloadObject.deviceId;
                            mDevice.save(mContext.getContentResolver(), "bundle_product");
                            CheckinManager.getInstance(mContext).logDeviceOp("WATCH_PROVISION", ((XClockProduct.XClockDeviceBundle) mDevice.productBundle).deviceId, "SUCCESS", 0L);
                        } else {
                            Log.d(TAG, "Watch device has disappeared... Someone must have removed it");
                        }
                    }
                }
            }
        }
        return  resultOK;
    }

    /**
     * Gson fills these by field name, and fields missing from the JSON stay null.
     */
    class RequestResultObject {
        ResponseObject response;
    }

    class ResponseObject {
        String payload;
    }

    class PayloadObject {
        String deviceId;
        String error;
    }
}

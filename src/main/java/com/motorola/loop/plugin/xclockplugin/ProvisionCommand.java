package com.motorola.loop.plugin.xclockplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.motorola.loop.checkin.CheckinManager;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;
import com.motorola.loop.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ProvisionCommand extends AsyncTask<Void, Void, Void> {
    public static final String TAG = "LoopUI." + ProvisionCommand.class.getSimpleName();

    private final String ACTION_REQUEST_FOR_DEVICE_ID = "com.motorola.ccc.AccProvisionRequest";
    private final String ARG_WATCH_SERIAL = "serial";
    private final String ACTION_RESPONSE_FOR_DEVICE_ID = "com.motorola.ccc.AccProvisionResponse";

    private Context mContext;
    private BlockingQueue<Intent> mQueue;
    private Device mDevice;



    public ProvisionCommand(Context context, Device device) {
        mDevice = device;
        mContext = context.getApplicationContext();
        mQueue = new ArrayBlockingQueue<>(1);
    }

    @Override
    protected Void doInBackground(Void... params) {
        boolean resultOK = false;
        int nRetries = 10;

        IntentFilter intentFilter;
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mQueue.offer(intent);
            }
        };
        intentFilter = new IntentFilter(ACTION_RESPONSE_FOR_DEVICE_ID);

        // The web-service proxy answers with a broadcast of this package (AppWSProxy).
        mContext.registerReceiver(broadcastReceiver, intentFilter,
                "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE", null);

        while(!resultOK && nRetries > 0){
            String serialNum = ((XClockProduct.XClockDeviceBundle) mDevice.productBundle).serialNum;
            sendProvisionIntent(serialNum);
            Intent input = null;
            try {
                input = mQueue.poll(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                //this is OK
            }
            if (input != null) {
                resultOK = handleIntent(input);
            }
            nRetries--;
        }

        if (!resultOK) {
            CheckinManager.getInstance(mContext).logDeviceOp(
                    "WATCH_PROVISION", null,
                    "FAILURE", 0L);
        }
        mContext.unregisterReceiver(broadcastReceiver);
        return null;
    }

    private void sendProvisionIntent(String serialNum) {
        Intent i = new Intent(ACTION_REQUEST_FOR_DEVICE_ID);
        i.putExtra(ARG_WATCH_SERIAL, serialNum);
        i.setPackage(mContext.getApplicationContext().getPackageName());
        Log.d(TAG, "serial num " + serialNum);
        mContext.sendBroadcast(i);
    }

    private boolean handleIntent(Intent intent){
        boolean resultOK = false;

        String requestResult = intent.getStringExtra("wsResponse");
        Log.d(TAG, "request result" + requestResult);

        Gson gson = new Gson();
        RequestResultObject reqResultObj = gson.fromJson(requestResult, RequestResultObject.class);

        if (reqResultObj != null) {
            Log.d(TAG, "resultObj" + reqResultObj.toString());
            if (reqResultObj.response != null) {
                Log.d(TAG, "resObj" + reqResultObj.response.toString());
                PayloadObject payloadObject = gson.fromJson(reqResultObj.response.payload,
                        PayloadObject.class);
                if (payloadObject != null) {
                    Log.d(TAG, "payloadObject" + payloadObject.toString());
                }

                if (payloadObject != null && "OK".equals(payloadObject.error)) {
                    resultOK = true;
                    if (payloadObject.deviceId != null) {
                        mDevice =
                                XClockProduct.getXClockDevice(mContext, mDevice.productSpecificId);
                        if (mDevice != null) {
                            ((XClockProduct.XClockDeviceBundle) mDevice.productBundle).deviceId =
                                    payloadObject.deviceId;
                            mDevice.save(mContext,
                                    "bundle_product");
                            CheckinManager.getInstance(mContext).logDeviceOp(
                                    "WATCH_PROVISION",
                                    payloadObject.deviceId,
                                    "SUCCESS", 0L);
                        } else {
                            Log.d(TAG, "Watch device has disappeared... Someone must have removed it");
                        }
                    }
                }
            }
        }
        return resultOK;
    }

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

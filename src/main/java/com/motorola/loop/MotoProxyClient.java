package com.motorola.loop;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.utils.Log;
import com.motorola.transport.TransportHandler;

import java.io.File;
import java.io.FileInputStream;

/**
 * Sends requests and watch-face data to the watch through TransportHandler as data-map requests on
 * fixed paths.
 */
public class MotoProxyClient {

    public static interface OnWatchFaceUpdateListener {
        void OnWatchFaceUpdate(String watchface, String modelnumber, String customid);

        void OnMotoMakerInfoUpdate(String customer);

        void OnSyncWatchFaceXML(String watchface, String response_data, String cursorid);
    }

    private final static String TAG = MotoProxyClient.class.getSimpleName();
    private static MotoProxyClient sMotoProxyClient;

    private OnWatchFaceUpdateListener mOnWatchFaceUpdate;

    /**
     * Only the first call creates the instance, and the constructor does not use the context.
     */
    public static MotoProxyClient getInstance(Context context) {
        if (sMotoProxyClient == null) {
            sMotoProxyClient = new MotoProxyClient(context);
        }
        return sMotoProxyClient;
    }

    public MotoProxyClient(Context context) {

    }

    public void setOnWatchFaceUpdateListener(OnWatchFaceUpdateListener mCallback) {
        this.mOnWatchFaceUpdate = mCallback;
    }

    public OnWatchFaceUpdateListener getOnWatchFaceUpdateListener() {
        return mOnWatchFaceUpdate;
    }

    public boolean isConnected(Context context) {
        return TransportHandler.getInstance(context).isConnected();
    }

    public static void sendBatteryRequest(Context context) {
        Log.d(TAG, "send battery request");

        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("com.motorola.loop.battery");
        // One appended segment with no authority gives the path "/com.motorola.loop.battery".
        PutDataMapRequest dataMap = PutDataMapRequest.create(builder.build().getPath());
        PutDataRequest request = dataMap.asPutDataRequest();
        // The request has no data entries; the path alone names what is asked for.
        TransportHandler.getInstance(context).sendMessage(request, null);
    }

    public static void sendSerialRequest(Context context) {
        Log.d(TAG, "send serial request");

        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("com.motorola.loop.serial");
        PutDataMapRequest dataMap = PutDataMapRequest.create(builder.build().getPath());
        PutDataRequest request = dataMap.asPutDataRequest();
        TransportHandler.getInstance(context).sendMessage(request, null);
    }

    public void sendDataWatchface(final Context context, final String wf, final String xml) {
        // A new thread per call keeps the caller from blocking; a failure is only logged.
        Thread sending = new Thread() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = new Uri.Builder();
                    builder.appendPath("com.motorola.loop.watchface.inner");
                    PutDataMapRequest dataMap = PutDataMapRequest.create(builder.build()
                            .getPath());
                    DataMap dm = dataMap.getDataMap();
                    dm.putString("watchface", wf);
                    dm.putString("xml", xml);
                    PutDataRequest request = dataMap.asPutDataRequest();
                    TransportHandler.getInstance(context).sendMessage(request, null);
                } catch (Exception e) {
                    Log.d(TAG, "sendDataWatchface() failed " + e);
                }
            }
        };

        sending.start();
    }

    /**
     * Reads the file on the caller's thread; any exception, such as a missing file, is logged and
     * nothing is sent.
     */
    public void sendCustomWatchface(final Context context, final String path,
                                    final String xml, final String wf, final String customid) {
        try {
            Uri.Builder builder = new Uri.Builder();
            // Same path as sendDataWatchface, with the extra customid and zip entries.
            builder.appendPath("com.motorola.loop.watchface.inner");
            PutDataMapRequest dataMap = PutDataMapRequest.create(builder.build().getPath());
            DataMap dm = dataMap.getDataMap();
            File file = new File(path);
            FileInputStream filein = new FileInputStream(file);
            // The whole file goes into one array, and the length is cast to int, so the file must
            // stay below 2 GiB.
            byte[] inputData = new byte[(int) file.length()];
            filein.read(inputData);
            filein.close();
            dm.putString("watchface", wf);
            dm.putString("xml", xml);
            dm.putString("customid", customid);
            dm.putByteArray("zip", inputData);
            Log.i(TAG, wf);
            PutDataRequest request = dataMap.asPutDataRequest();
            TransportHandler.getInstance(context).sendMessageAsync(request, null);
        } catch (Exception e) {
            Log.d(TAG, "sendCustomWatchface failed " + e);
        }
    }
}

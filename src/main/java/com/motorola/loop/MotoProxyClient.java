/*
 * Builds Wearable data-map requests and sends them to the phone through TransportHandler: battery
 * and serial requests or replies, device info, a request to open the My Design editor, and
 * watch-face updates. The static senders need only a Context. The watch-face senders are instance
 * methods, reached through the lazily created shared instance from getInstance. Each message is
 * addressed by a single path segment, and the battery and serial paths each carry both the empty
 * request form and the filled-in reply form. The registered watch-face listener is only stored and
 * returned here.
 */
package com.motorola.loop;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.utils.Log;
import com.motorola.transport.TransportHandler;

import java.io.File;
import java.io.FileInputStream;

public class MotoProxyClient {

    /**
     * Callback for watch-face and custom-design updates; this class stores it through the setter
     * and never calls it itself.
     */
    public static interface OnWatchFaceUpdateListener {
        void OnWatchFaceUpdate(String watchface, String modelnumber, String customid);

        void OnMotoMakerInfoUpdate(String customer);

        void OnSyncWatchFaceXML(String watchface, String response_data, String cursorid);
    }

    private final static String TAG = MotoProxyClient.class.getSimpleName();
    private static MotoProxyClient sMotoProxyClient;

    private OnWatchFaceUpdateListener mOnWatchFaceUpdate;

    /**
     * The first call creates the shared instance; later calls return it and ignore the context
     * passed.
     */
    public static MotoProxyClient getInstance(Context context) {
        if (sMotoProxyClient == null) {
            sMotoProxyClient = new MotoProxyClient(context);
        }
        return sMotoProxyClient;
    }

    /**
     * The context argument is not kept.
     */
    public MotoProxyClient(Context context) {

    }

    public void setOnWatchFaceUpdateListener(OnWatchFaceUpdateListener mCallback) {
        this.mOnWatchFaceUpdate = mCallback;
    }

    public OnWatchFaceUpdateListener getOnWatchFaceUpdateListener() {
        return mOnWatchFaceUpdate;
    }

    public boolean isConnected(Context context) {
        // Reports the TransportHandler connection state for the given context.
        return TransportHandler.getInstance(context).isConnected();
    }

    public static void sendBatteryRequest(Context context) {
        Log.d(TAG, "send battery request");

        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("com.motorola.loop.battery");
        // A one-segment Uri path such as "/com.motorola.loop.battery" becomes the data item path;
        // this request carries an empty data map.
        PutDataMapRequest dataMap = PutDataMapRequest.create(builder.build().getPath());
        PutDataRequest request = dataMap.asPutDataRequest();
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

    /**
     * Sends the watch's battery level and scale on "/com.motorola.loop.battery".
     */
    public static void sendBatteryStatus(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns its last value
        // without subscribing to later ones.
        Intent battery = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Level and scale fall back to -1 when no battery intent is available or an extra is
        // missing, so the phone still gets a message, reading -1/-1.
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        Log.d(TAG, "send battery status " + level + "/" + scale);
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("com.motorola.loop.battery");
        PutDataMapRequest dataMap = PutDataMapRequest.create(builder.build().getPath());
        dataMap.getDataMap().putInt("level", level);
        dataMap.getDataMap().putInt("scale", scale);
        TransportHandler.getInstance(context).sendMessage(dataMap.asPutDataRequest(), null);
    }

    /**
     * Sends the watch's serial, Bluetooth name, product name and Wear SDK level on
     * "/com.motorola.loop.serial".
     */
    public static void sendDeviceInfo(Context context) {
        Log.d(TAG, "send device info");
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("com.motorola.loop.serial");
        PutDataMapRequest dataMap = PutDataMapRequest.create(builder.build().getPath());
        DataMap dm = dataMap.getDataMap();
        dm.putString("serial", Build.SERIAL);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String btName = null;
        try {
            // bt_name stays null when there is no adapter or reading the name throws a
            // SecurityException; the message is still sent.
            btName = adapter == null ? null : adapter.getName();
        } catch (SecurityException e) {
            Log.d(TAG, "no Bluetooth name " + e);
        }
        dm.putString("bt_name", btName);
        dm.putString("product_name", LoopApplication.PRODUCT_NAME);
        dm.putInt("wear_sdk_version", Build.VERSION.SDK_INT);
        TransportHandler.getInstance(context).sendMessage(dataMap.asPutDataRequest(), null);
    }

    /**
     * Asks the phone to open its My Design editor ("/com.motorola.loop.watchface.start").
     */
    public void sendOpenMyDesign(Context context) {
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("com.motorola.loop.watchface.start");
        PutDataMapRequest dataMap = PutDataMapRequest.create(builder.build().getPath());
        TransportHandler.getInstance(context).sendMessage(dataMap.asPutDataRequest(), null);
    }

    /**
     * Tells the phone which face the watch shows, with that face's saved description.
     */
    public void sendDataWatchface(final Context context, final String wf) {
        // The description XML is loaded on the calling thread before the sending thread starts.
        sendDataWatchface(context, wf,
                WatchFaceDescription.loadWatchFaceDescriptionXML(context, wf));
    }

    public void sendDataWatchface(final Context context, final String wf, final String xml) {
        // Sends on a new thread so the caller does not wait on the transport; any failure is only
        // logged and is not retried.
        Thread sending = new Thread() {
            @Override
            public void run() {
                try {
                    Uri.Builder builder = new Uri.Builder();
                    // Same path as sendCustomWatchface, whose message adds customid and zip
                    // entries.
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

    public void sendCustomWatchface(final Context context, final String path,
                                    final String xml, final String wf, final String customid) {
        // Runs on the calling thread: the whole file at path is read into memory before sending,
        // and a missing or unreadable file is only logged, with nothing sent.
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.appendPath("com.motorola.loop.watchface.inner");
            PutDataMapRequest dataMap = PutDataMapRequest.create(builder.build().getPath());
            DataMap dm = dataMap.getDataMap();
            File file = new File(path);
            FileInputStream filein = new FileInputStream(file);
            // The buffer is sized from the file length, cast to int.
            byte[] inputData = new byte[(int) file.length()];
            filein.read(inputData);
            filein.close();
            dm.putString("watchface", wf);
            dm.putString("xml", xml);
            dm.putString("customid", customid);
            dm.putByteArray("zip", inputData);
            Log.i(TAG, wf);
            PutDataRequest request = dataMap.asPutDataRequest();
            // Uses sendMessageAsync, where the other senders here use sendMessage.
            TransportHandler.getInstance(context).sendMessageAsync(request, null);
        } catch (Exception e) {
            Log.d(TAG, "sendCustomWatchface failed " + e);
        }
    }
}

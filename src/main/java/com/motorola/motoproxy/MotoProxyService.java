/*
 * Relays Wearable Data API and Message API events to the rest of this package as broadcasts. The
 * first path segment of each item or message becomes the intent action, and the payload is
 * attached as a PutDataRequest under data_item_changed. onCreate builds and connects a
 * GoogleApiClient, which onDestroy disconnects, and reads whether it runs on the watch. That
 * mIsWatch flag then chooses between analytics reporting on the watch and CalendarDataReceiver
 * calls on the phone. Data items carry a data_sender_from_watch flag, so each side ignores its own
 * writes and forwards and then deletes the other side's. Peer connect and disconnect are passed on
 * to apps through ConnectionStatusMonitor.
 */
package com.motorola.motoproxy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.motorola.loop.PhoneIdentificationIntentService;
import com.motorola.motoproxy.calendar.CalendarDataReceiver;
import com.motorola.transport.TransportHandler;

import java.util.List;

public class MotoProxyService extends WearableListenerService {

    private static final String TAG = "MotoProxyService";

    /**
     * Used only to delete forwarded data items; connected in onCreate and disconnected in
     * onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Stays true until detectWatchDevice runs in onCreate; the event handlers branch on it to pick
     * the watch or phone path.
     */
    private boolean mIsWatch = true;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onCreate");
        }

        // Both calls must run before the calendar check below, because that check reads mIsWatch.
        initializeGoogleApiClient();
        detectWatchDevice();

        // On the phone only, the calendar's initial state is detected while CalendarDataReceiver
        // reports that it is not yet initialized.
        if (!mIsWatch && !CalendarDataReceiver.isInitialized()) {
            CalendarDataReceiver.detectInitialStatus(MotoProxyService.this);
        }
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onDestroy");
        }

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        super.onDestroy();
    }

    /**
     * Reached only for items written by the other side. For an item at path /foo/bar, the
     * broadcast action is foo.
     */
    private void onReceiveData(DataItem dataItem) {
        String action = dataItem.getUri().getPathSegments().get(0);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onReceiveData: " + dataItem.getUri().getPath());
        }

        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
            PutDataMapRequest dataRequest = PutDataMapRequest.createFromDataMapItem(dataMapItem);
            DataMap dataMap = dataRequest.getDataMap();
            // Removes the sender flag so receivers see only the keys the sender itself put in.
            dataMap.remove("data_sender_from_watch");

            PutDataRequest putDataRequest = dataRequest.asPutDataRequest();
            // The payload of the received item, without the internal flag, is copied into the forwarded request.
            putDataRequest.setData(dataMap.toByteArray());

            // Receivers read the forwarded request under data_item_changed.
            intent.putExtra("data_item_changed", putDataRequest);
            intent.setPackage(getPackageName());

            sendBroadcast(intent);

            // collecting analytics from watch side
            if (mIsWatch) {
                // On the watch, each received item is counted as analytics with send 0 and recv
                // equal to the raw payload size. The key is the full path, while onDataChanged
                // keys its send stats by the first segment only.
                byte[] data = dataItem.getData();
                String staKey = dataItem.getUri().getPath();
                if (data != null && staKey != null) {
                    Intent statsIntent = new Intent();
                    statsIntent.setAction("com.motorola.loop.analytics.ProxyStats");
                    statsIntent.setPackage(getPackageName());

                    Bundle bundle = new Bundle();
                    bundle.putString("app", staKey);
                    bundle.putLong("send", 0);
                    bundle.putLong("recv", data.length);
                    statsIntent.putExtras(bundle);
                    startService(statsIntent);
                }
            }

            // to remove the data item from the data api
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Wearable.DataApi.deleteDataItems(mGoogleApiClient, dataItem.getUri());
            }
        }
    }

    /**
     * Only logs the deleted item's URI; nothing is forwarded to apps.
     */
    private void onDeleteData(DataItem dataItem) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onDeleteData: " + dataItem.getUri());
        }
    }

    @Override
    public void onPeerConnected(Node node) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onPeerConnected: " + node);
        }

        // send broadcast for applications
        ConnectionStatusMonitor.onConnected(this, node);

        // analytics logging
        if (mIsWatch) {
            Intent intent = new Intent();
            intent.setAction("com.motorola.loop.analytics.ConnStats");
            intent.setPackage(getPackageName());

            Bundle bundle = new Bundle();
            bundle.putBoolean("conn", true);
            intent.putExtras(bundle);
            startService(intent);

            PhoneIdentificationIntentService.actionPhoneConnected(this);
        } else {
            // calendar
            CalendarDataReceiver.onConnected(true, this);
        }
    }

    @Override
    public void onPeerDisconnected(Node node) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onPeerDisconnected: " + node);
        }

        // analytics logging
        if (mIsWatch) {
            Intent intent = new Intent();
            intent.setAction("com.motorola.loop.analytics.ConnStats");
            intent.setPackage(getPackageName());

            Bundle bundle = new Bundle();
            bundle.putBoolean("conn", false);
            intent.putExtras(bundle);
            startService(intent);
        } else {
            // calendar
            CalendarDataReceiver.onConnected(false, this);
        }

        // send broadcast for applications
        ConnectionStatusMonitor.onDisconnected(this, node);
    }

    /*
     * The watch role comes from the watch feature, as in the rest of the program.
     */
    private void detectWatchDevice() {
        mIsWatch = TransportHandler.getInstance(getApplicationContext()).isWatch();

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "detectWatchDevice: mIsWatch=" + mIsWatch);
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // freezeIterable gives frozen copies of the events, so they stay usable apart from the
        // buffer.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        for (DataEvent event : events) {
            DataItem item = event.getDataItem();
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // proxy received data item
                if (item.getData() != null) {

                    boolean dataFromWatch = dataItemFromWatch(item);

                    // data item sent by this side itself is not delivered locally
                    if ((mIsWatch && dataFromWatch) || (!mIsWatch && !dataFromWatch)) {
                        // The watch counts its own writes as analytics with send equal to the
                        // payload size; the phone records nothing for its own writes.
                        if (mIsWatch) {
                            // data send from watch
                            String staKey = item.getUri().getPathSegments().get(0);
                            if (!TextUtils.isEmpty(staKey)) {
                                Intent intent = new Intent();
                                intent.setAction("com.motorola.loop.analytics.ProxyStats");
                                intent.setPackage(getPackageName());

                                Bundle bundle = new Bundle();
                                bundle.putString("app", staKey);
                                bundle.putLong("send", item.getData().length);
                                bundle.putLong("recv", 0);
                                intent.putExtras(bundle);
                                startService(intent);
                            }
                        }
                    } else {
                        onReceiveData(item);
                    }
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                onDeleteData(item);
            }
        }
    }

    /**
     * Parses the payload as a DataMap. A missing flag reads as false, as does a null map, so any
     * item without the flag counts as written by the phone.
     */
    private boolean dataItemFromWatch(DataItem dataItem) {
        boolean ret = false;
        byte[] dataByte = dataItem.getData();
        DataMap dataMap = DataMap.fromByteArray(dataByte);
        if (dataMap != null) {
            ret = dataMap.getBoolean("data_sender_from_watch");
        }
        return ret;
    }

    // message
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The Uri is built only to split the message path into segments; for example, /foo/bar
        // gives the action foo.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.path(messageEvent.getPath());
        Uri uri = uriBuilder.build();
        String action = uri.getPathSegments().get(0);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onMessageReceived: " + action);
        }

        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            // Wraps the raw message bytes in a PutDataRequest at the same path, so receivers
            // handle messages and data items the same way through data_item_changed.
            PutDataMapRequest dataRequest = PutDataMapRequest.create(messageEvent.getPath());
            PutDataRequest putDataRequest = dataRequest.asPutDataRequest();
            putDataRequest.setData(messageEvent.getData());

            // calendar
            if (!mIsWatch) {
                // On the phone, CalendarDataReceiver sees each message before the broadcast goes
                // out.
                CalendarDataReceiver.updateWatchFace(putDataRequest, this);
            }

            intent.putExtra("data_item_changed", putDataRequest);
            // Messages also carry the sending node's id, which forwarded data items do not.
            intent.putExtra("source_node_id", messageEvent.getSourceNodeId());
            intent.setPackage(getPackageName());

            sendBroadcast(intent);
        }

    }

    /**
     * The null check means repeated calls create and connect only one client. connect is
     * asynchronous, so the client may not be connected yet when the first events arrive.
     */
    private void initializeGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .build();

            mGoogleApiClient.connect();
        }
    }
}

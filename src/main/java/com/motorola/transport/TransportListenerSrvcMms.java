/*
 * Hosts TransportListener inside a Mobvoi wearable listener service: each callback converts the
 * Mobvoi node, data event or message to its Google Play services counterpart with
 * MobvoiDataConverter and hands it on. onCreate must run first, because it builds the listener and
 * connects the listener's ApiClient, which onDestroy disconnects.
 */
package com.motorola.transport;

import com.mobvoi.android.common.MobvoiDataConverter;
import com.mobvoi.android.common.data.FreezableUtils;
import com.mobvoi.android.wearable.DataEvent;
import com.mobvoi.android.wearable.DataEventBuffer;
import com.mobvoi.android.wearable.MessageEvent;
import com.mobvoi.android.wearable.Node;
import com.mobvoi.android.wearable.WearableListenerService;
import com.motorola.loop.utils.Log;
import com.motorola.motoproxy.calendar.CalendarDataReceiver;

import java.util.List;

/**
 * Wearable listener service for the Mobvoi API that forwards events to TransportListener.
 */
public class TransportListenerSrvcMms extends WearableListenerService {
    /**
     * The constant TAG.
     */
    public static final String TAG = "TransportListenerSrvc";
    private ApiClient mApiClient;
    private TransportListener mTransListener;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        TransportHandler handler = TransportHandler.getInstance(getApplicationContext());
        // On the phone, the calendar push first learns whether the watch shows a classic face.
        if (!handler.isWatch() && !CalendarDataReceiver.isInitialized()) {
            CalendarDataReceiver.detectInitialStatus(this);
        }
        // The application context is passed, so the listener and its ApiClient work from that
        // context rather than from this service.
        mTransListener = new TransportListener(getApplicationContext());
        mApiClient = mTransListener.getApiClient();

        // Connecting here lets TransportListener delete items it has dispatched, which it does
        // only while this client is connected.
        mApiClient.connect();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (mApiClient != null) {
            mApiClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public void onPeerConnected(Node p) {
        Log.d(TAG, "onPeerConnected: " + p);
        mTransListener.onPeerConnected(MobvoiDataConverter.convertToGoogle(p));
    }

    @Override
    public void onPeerDisconnected(Node p) {
        Log.d(TAG, "onPeerDisconnected: " + p);
        mTransListener.onPeerDisconnected(MobvoiDataConverter.convertToGoogle(p));
    }

    @Override
    public void onDataChanged(DataEventBuffer dataItems) {
        // The buffer's events are frozen into a list first, then converted and passed on one by
        // one in the list's order.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataItems);
        for (DataEvent event : events) {
            mTransListener.onDataChanged(MobvoiDataConverter.convertToGoogle(event));
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(TAG, "onMessageReceived: " + messageEvent.getPath());
        mTransListener.onMessageReceived(MobvoiDataConverter.convertToGoogle(messageEvent));
    }
}

// Stand-in for the paired watch: a peer of the gms stand-in's wearable network. It keeps what the
// phone sends it and answers the phone's requests as the watch's side does: the battery and serial
// requests (/com.motorola.loop.battery, /com.motorola.loop.serial) with the data maps that the
// phone's ClockStatusReceiver reads, sent back on the same path. A request carries an empty map; a
// message on those paths that carries data is a status, not a request, and gets no answer.
package com.motorola.watchstub;

import android.content.Context;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableNetwork;

import java.util.ArrayList;
import java.util.List;

public class WatchPeer implements WearableNetwork.Peer {
    public final String nodeId;
    public final String btAddress;
    public final String btName;
    public final String serial;
    public final String productName;
    public int wearSdkVersion = 25;
    public int batteryLevel = 80;
    public int batteryScale = 100;
    /** Messages received, in order. */
    public final List<MessageEvent> messages = new ArrayList<MessageEvent>();
    /** Data items changed on the network, in order. */
    public final List<DataEvent> dataEvents = new ArrayList<DataEvent>();

    public WatchPeer(String nodeId, String btAddress, String btName, String serial,
            String productName) {
        this.nodeId = nodeId;
        this.btAddress = btAddress;
        this.btName = btName;
        this.serial = serial;
        this.productName = productName;
    }

    /** Pairs this watch with the phone: it shows up as a connected node. */
    public WatchPeer connect(Context context) {
        WearableNetwork.connectPeer(context, nodeId, btName, this);
        return this;
    }

    public void disconnect(Context context) {
        WearableNetwork.disconnectPeer(context, nodeId);
    }

    /** The last message received on a path, or null. */
    public synchronized MessageEvent lastMessage(String path) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getPath().equals(path)) {
                return messages.get(i);
            }
        }
        return null;
    }

    @Override
    public synchronized void onMessageReceived(Context context, MessageEvent messageEvent) {
        messages.add(messageEvent);
        String path = messageEvent.getPath();
        byte[] data = messageEvent.getData();
        if (data != null && !DataMap.fromByteArray(data).isEmpty()) {
            return;
        }
        if ("/com.motorola.loop.battery".equals(path)) {
            DataMap map = new DataMap();
            map.putString("bt_address", btAddress);
            map.putInt("level", batteryLevel);
            map.putInt("scale", batteryScale);
            WearableNetwork.receiveMessage(context, nodeId, path, map.toByteArray());
        } else if ("/com.motorola.loop.serial".equals(path)) {
            DataMap map = new DataMap();
            map.putString("bt_address", btAddress);
            map.putString("serial", serial);
            map.putString("bt_name", btName);
            map.putString("product_name", productName);
            map.putInt("wear_sdk_version", wearSdkVersion);
            WearableNetwork.receiveMessage(context, nodeId, path, map.toByteArray());
        }
    }

    @Override
    public synchronized void onDataChanged(Context context, DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            this.dataEvents.add(event);
        }
    }
}

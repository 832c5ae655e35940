// Part of the stand-in for Google Play services' wearable data layer: the in-process network that
// Wearable's APIs work on. This device is the local node; paired devices are peers that a test or
// the start command connects. Messages sent to a peer, and data items put or deleted, are delivered
// to the program's own WearableListenerService subclasses declared in the manifest (action
// BIND_LISTENER, or MESSAGE_RECEIVED / DATA_CHANGED with a wear: URI matching the path), on the
// main thread, with a source node id as the receiving side sees it. A peer connected with a Peer
// (a stand-in device) gets the messages sent to it and the data items put here, and answers
// through receiveMessage; a peer connected without one is the program itself, answering with its
// own listener code.
package com.google.android.gms.wearable;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WearableNetwork {
    public static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";
    public static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    public static final String DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    /** Status code of a message sent to a node that is not connected. */
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    /**
     * A fixed id stands for this device; on a real device the local node id is assigned by the
     * platform and differs per device.
     */
    private static final String LOCAL_NODE_ID = "local";

    private static final Map<String, PeerNode> sPeers = new LinkedHashMap<String, PeerNode>();
    private static final Map<String, Item> sItems = new LinkedHashMap<String, Item>();
    private static int sNextRequestId = 1;

    private WearableNetwork() {
    }

    /** The device side of a stand-in peer: what it does with what this device sends it. */
    public interface Peer {
        void onMessageReceived(Context context, MessageEvent messageEvent);

        void onDataChanged(Context context, DataEventBuffer dataEvents);
    }

    /** Pairs a peer and tells the listeners, as a device connecting does. */
    public static void connectPeer(Context context, String id, String displayName,
            String... capabilities) {
        connectPeer(context, id, displayName, null, capabilities);
    }

    /** Pairs a stand-in peer device and tells the listeners. */
    public static void connectPeer(Context context, String id, String displayName, Peer peer,
            String... capabilities) {
        // Every peer is created nearby, so capableNodes with FILTER_REACHABLE never drops one; a
        // real node reached only through the cloud reports isNearby false.
        PeerNode node = new PeerNode(id, displayName, true,
                new HashSet<String>(Arrays.asList(capabilities)), peer);
        synchronized (WearableNetwork.class) {
            sPeers.put(id, node);
        }
        deliverPeer(context, node, true);
    }

    /** Unpairs a peer and tells the listeners. */
    public static void disconnectPeer(Context context, String id) {
        PeerNode node;
        synchronized (WearableNetwork.class) {
            node = sPeers.remove(id);
        }
        if (node != null) {
            deliverPeer(context, node, false);
        }
    }

    /** A message that a peer sends to this device. */
    public static void receiveMessage(Context context, String sourceNodeId, String path,
            byte[] data) {
        deliverMessage(context, new Message(nextRequestId(), path, data, sourceNodeId));
    }

    /** Forgets every peer and data item (between tests). */
    public static synchronized void reset() {
        sPeers.clear();
        sItems.clear();
    }

    static synchronized List<Node> connectedNodes() {
        return new ArrayList<Node>(sPeers.values());
    }

    static synchronized Set<Node> capableNodes(String capability, int filter) {
        Set<Node> nodes = new LinkedHashSet<Node>();
        for (PeerNode node : sPeers.values()) {
            if (node.mCapabilities.contains(capability)
                    && (filter != CapabilityApi.FILTER_REACHABLE || node.isNearby())) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    static MessageApi.SendMessageResult sendMessage(Context context, String nodeId, String path,
            byte[] data) {
        final PeerNode peer;
        final int requestId = nextRequestId();
        synchronized (WearableNetwork.class) {
            peer = sPeers.get(nodeId);
        }
        final boolean connected = peer != null;
        final Status status;
        if (peer != null && peer.mPeer != null) {
            final Context app = appContext(context);
            final Message message = new Message(requestId, path, data, LOCAL_NODE_ID);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    peer.mPeer.onMessageReceived(app, message);
                }
            });
            status = new Status(CommonStatusCodes.SUCCESS);
        } else if (connected) {
            deliverMessage(context, new Message(requestId, path, data, LOCAL_NODE_ID));
            status = new Status(CommonStatusCodes.SUCCESS);
        } else {
            status = new Status(TARGET_NODE_NOT_CONNECTED);
        }
        return new MessageApi.SendMessageResult() {
            @Override
            public int getRequestId() {
                return connected ? requestId : MessageApi.UNKNOWN_REQUEST_ID;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        };
    }

    static DataItem putDataItem(Context context, PutDataRequest request) {
        Uri uri = request.getUri().buildUpon().authority(LOCAL_NODE_ID).build();
        Item item = new Item(uri, request.getData());
        synchronized (WearableNetwork.class) {
            sItems.put(uri.toString(), item);
        }
        // Fires TYPE_CHANGED on every put, even when the bytes equal the stored ones; the real
        // data layer raises onDataChanged only when the item's content changes.
        deliverData(context, Collections.<DataEvent>singletonList(new Event(DataEvent.TYPE_CHANGED,
                item)), uri);
        return item;
    }

    static int deleteDataItems(Context context, Uri uri) {
        List<DataEvent> events = new ArrayList<DataEvent>();
        synchronized (WearableNetwork.class) {
            for (Item item : new ArrayList<Item>(sItems.values())) {
                if (item.getUri().getPath().equals(uri.getPath()) && (uri.getAuthority() == null
                        || uri.getAuthority().isEmpty()
                        || uri.getAuthority().equals(item.getUri().getAuthority()))) {
                    sItems.remove(item.getUri().toString());
                    events.add(new Event(DataEvent.TYPE_DELETED, new Item(item.getUri(), null)));
                }
            }
        }
        if (!events.isEmpty()) {
            deliverData(context, events, uri);
        }
        return events.size();
    }

    private static synchronized int nextRequestId() {
        return sNextRequestId++;
    }

    private interface Call {
        void on(WearableListenerService service);
    }

    private static void deliverPeer(Context context, final Node node, final boolean connected) {
        deliver(context, null, null, new Call() {
            @Override
            public void on(WearableListenerService service) {
                if (connected) {
                    service.onPeerConnected(node);
                } else {
                    service.onPeerDisconnected(node);
                }
            }
        });
    }

    private static void deliverMessage(Context context, final Message message) {
        Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME)
                .authority(message.getSourceNodeId()).path(message.getPath()).build();
        deliver(context, MESSAGE_RECEIVED, uri, new Call() {
            @Override
            public void on(WearableListenerService service) {
                service.onMessageReceived(message);
            }
        });
    }

    private static void deliverData(Context context, final List<DataEvent> events, Uri uri) {
        final Context app = appContext(context);
        final List<Peer> peers = new ArrayList<Peer>();
        synchronized (WearableNetwork.class) {
            for (PeerNode node : sPeers.values()) {
                if (node.mPeer != null) {
                    peers.add(node.mPeer);
                }
            }
        }
        if (!peers.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (Peer peer : peers) {
                        peer.onDataChanged(app, new DataEventBuffer(events));
                    }
                }
            });
        }
        deliver(context, DATA_CHANGED, uri, new Call() {
            @Override
            public void on(WearableListenerService service) {
                service.onDataChanged(new DataEventBuffer(events));
            }
        });
    }

    private static Context appContext(Context context) {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Starts each matching listener service, hands it the event and stops it, on the main thread. */
    private static void deliver(Context context, String action, Uri uri, final Call call) {
        final Context app = appContext(context);
        final Set<String> classes = new LinkedHashSet<String>();
        addServices(app, new Intent(BIND_LISTENER), classes);
        if (action != null) {
            addServices(app, new Intent(action, uri), classes);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String className : classes) {
                    WearableListenerService service;
                    try {
                        service = (WearableListenerService) Class.forName(className)
                                .getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException | ClassCastException e) {
                        throw new IllegalStateException("Cannot start " + className, e);
                    }
                    attach(service, app, className);
                    service.onCreate();
                    try {
                        call.on(service);
                    } finally {
                        service.onDestroy();
                    }
                }
            }
        });
    }

    private static void addServices(Context app, Intent intent, Set<String> classes) {
        intent.setPackage(app.getPackageName());
        List<ResolveInfo> infos = app.getPackageManager().queryIntentServices(intent, 0);
        if (infos == null) {
            return;
        }
        for (ResolveInfo info : infos) {
            if (info.serviceInfo != null) {
                classes.add(info.serviceInfo.name);
            }
        }
    }

    /** Gives the service its context and application, as the system does before onCreate. */
    private static void attach(Service service, Context app, String className) {
        for (Method method : Service.class.getDeclaredMethods()) {
            if (method.getName().equals("attach") && method.getParameterTypes().length == 6) {
                try {
                    method.setAccessible(true);
                    method.invoke(service, app, null, className, null,
                            app instanceof Application ? app : null, null);
                    return;
                } catch (ReflectiveOperationException | RuntimeException e) {
                    break;
                }
            }
        }
        ((WearableListenerService) service).attachContext(app);
    }

    private static final class PeerNode implements Node {
        private final String mId;
        private final String mDisplayName;
        private final boolean mNearby;
        private final Set<String> mCapabilities;

        private final Peer mPeer;

        PeerNode(String id, String displayName, boolean nearby, Set<String> capabilities,
                Peer peer) {
            mPeer = peer;
            mId = id;
            mDisplayName = displayName;
            mNearby = nearby;
            mCapabilities = capabilities;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getDisplayName() {
            return mDisplayName;
        }

        @Override
        public boolean isNearby() {
            return mNearby;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Node && mId.equals(((Node) o).getId());
        }

        @Override
        public int hashCode() {
            return mId.hashCode();
        }

        @Override
        public String toString() {
            return "Node{" + mDisplayName + ", id=" + mId + "}";
        }
    }

    private static final class Item implements DataItem {
        private final Uri mUri;
        private final byte[] mData;

        Item(Uri uri, byte[] data) {
            mUri = uri;
            mData = data;
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public String toString() {
            return "DataItem{" + mUri + "}";
        }
    }

    private static final class Event implements DataEvent {
        private final int mType;
        private final DataItem mItem;

        Event(int type, DataItem item) {
            mType = type;
            mItem = item;
        }

        @Override
        public int getType() {
            return mType;
        }

        @Override
        public DataItem getDataItem() {
            return mItem;
        }
    }

    private static final class Message implements MessageEvent {
        private final int mRequestId;
        private final String mPath;
        private final byte[] mData;
        private final String mSourceNodeId;

        Message(int requestId, String path, byte[] data, String sourceNodeId) {
            mRequestId = requestId;
            mPath = path;
            mData = data;
            mSourceNodeId = sourceNodeId;
        }

        @Override
        public int getRequestId() {
            return mRequestId;
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public String getSourceNodeId() {
            return mSourceNodeId;
        }
    }
}

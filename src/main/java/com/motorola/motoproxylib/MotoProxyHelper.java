/*
 * Wraps the Wearable API for sending data items and messages from this device to connected nodes.
 * Most static methods build, connect and disconnect their own short-lived GoogleApiClient and
 * block the calling thread while they wait. sendMessageAsync instead hands the work to an intent
 * service in another package and gets results back through a binder callback. A singleton keeps
 * one shared client in static fields, which its instance methods use for connection checks and
 * release. sendData rewrites each item's path with a process-wide sequence number and marks
 * whether the sender is a watch.
 */
package com.motorola.motoproxylib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.motorola.transport.TransportHandler;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MotoProxyHelper {
    private static MotoProxyHelper mInstance = null;

    /**
     * Shared with the singleton; getInstance compares it by reference to decide whether to
     * rebuild.
     */
    private static Context mContext = null;
    private static GoogleApiClient mGoogleApiClient = null;
    /**
     * Gives each sendData call its own path suffix; it is read and advanced only through
     * nextSequenceNumber.
     */
    private static int mDataItemSequenceNumber = 0;

    private static boolean mDeviceConnected = false;
    /**
     * Read outside the lock by the waiting thread, so it is volatile to make the worker's reset
     * visible.
     */
    private static volatile boolean mWaitResult = false;
    private static final Object lockObject = new Object();

    /**
     * connect() returns at once and connects in the background, so isReady can be false right
     * after construction.
     */
    private MotoProxyHelper(Context context) {
        mContext = context;
        mGoogleApiClient = new GoogleApiClient.Builder(mContext).addApi(Wearable.API).build();
        mGoogleApiClient.connect();
    }

    /**
     * Passing a different Context object, even one of the same app, disconnects the old shared
     * client and builds a new one.
     */
    public static MotoProxyHelper getInstance(Context context) {
        if (mInstance == null || context != mContext) {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
            mInstance = new MotoProxyHelper(context);
        }
        return mInstance;
    }

    /**
     * Blocks for up to 30 seconds to connect and then until putDataItem completes. If the
     * connection fails, it returns an ERROR status without sending. The temporary client is
     * disconnected on both branches.
     */
    public static Status sendData(Context context, PutDataRequest data) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(
                Wearable.API).build();

        Status result;
        if (!connectApiClient(googleApiClient)) {
            result = new Status(CommonStatusCodes.ERROR);
        } else {
            // The item is stored under a new numbered path carrying the original payload plus a
            // sender flag, not under the caller's own URI.
            PutDataRequest saveData = prepareSendData(context, data);
            DataApi.DataItemResult dataResult = Wearable.DataApi.putDataItem(googleApiClient, saveData)
                    .await();
            result = dataResult.getStatus();
            if (!result.isSuccess()) {
                Log.e("MotoProxyLib", "Failed to sendData: " + result);
            }
            if (Log.isLoggable("MotoProxyLib", Log.DEBUG)) {
                Log.d("MotoProxyLib", "sendData :" + data.getUri().getPath()
                        + ",result:" + result);
            }
        }
        googleApiClient.disconnect();
        return result;
    }

    /**
     * Sends the request's path and bytes as a message to every connected node. The callback, if
     * given, runs once per node with that node's status under "send_message_result".
     */
    public static void sendMessage(Context context, final PutDataRequest data,
            final ResultCallback callback) {
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(
                Wearable.API).build();

        if (connectApiClient(googleApiClient)) {
            Collection<String> nodes = getNodes(googleApiClient);
            // Counts replies still outstanding, so the last callback to finish is the one that
            // disconnects the shared temporary client.
            final AtomicInteger remaining = new AtomicInteger(nodes.size());
            // With no nodes, no callback will ever run, so the client is disconnected here and the
            // caller's callback is never invoked.
            if (nodes.isEmpty()) {
                googleApiClient.disconnect();
            }

            for (String node : nodes) {
                PendingResult<MessageApi.SendMessageResult> pendingResult = Wearable.MessageApi
                        .sendMessage(googleApiClient, node,
                                data.getUri().getPath(), data.getData());

                pendingResult.setResultCallback(
                        new com.google.android.gms.common.api.ResultCallback<MessageApi.SendMessageResult>() {

                    @Override
                    public void onResult(MessageApi.SendMessageResult result) {
                        Status status = result.getStatus();
                        if (!status.isSuccess()) {
                            Log.e("MotoProxyLib", "Failed to send message: " + status);
                        } else {
                            if (Log.isLoggable("MotoProxyLib", Log.DEBUG)) {
                                Log.d("MotoProxyLib", "sendMessage :" + data.getUri().getPath()
                                        + ", status:" + status);
                            }
                        }
                        if (callback != null) {
                            Bundle callbackParam = new Bundle();
                            callbackParam.putParcelable("send_message_result", status);
                            callback.onResult(callbackParam);
                        }
                        // For example, with three nodes the third reply brings the count from 1 to
                        // 0 and disconnects, whatever order the replies arrive in.
                        if (remaining.decrementAndGet() == 0) {
                            googleApiClient.disconnect();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns at once, without blocking. The request and an optional binder callback go in a
     * bundle under "INTENT_BUNDLE", and the service reports back through sendResult.
     */
    public static void sendMessageAsync(Context context, final PutDataRequest data,
            final ResultCallback callback) {
        IMotoProxyCallback ApiCallback = new IMotoProxyCallback.Stub() {

            @Override
            public void sendResult(Bundle result) throws RemoteException {
                // The service is expected to place a Status under "result_status". The whole
                // bundle is passed on to the caller unchanged.
                Status status = (Status) result.getParcelable("result_status");
                if (Log.isLoggable("MotoProxyLib", Log.DEBUG)) {
                    Log.d("MotoProxyLib", "sendMessageAsync :" + data.getUri().getPath() + ", result:"
                            + status);
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };

        Intent intent = new Intent("com.motorola.motoproxy.MotoProxyIntentService.SEND_MESSAGE");
        // The component is named explicitly in another package, so this works only where that
        // package and service are installed.
        intent.setClassName("com.motorola.targetnotif", "com.motorola.motoproxy.MotoProxyIntentService");
        Bundle bundledData = new Bundle();
        // The binder is added only when there is a callback, so the service can tell from a
        // missing "CALLBACK" entry that no reply is needed.
        if (callback != null) {
            bundledData.putBinder("CALLBACK", ApiCallback.asBinder());
        }
        bundledData.putParcelable("DATA", data);
        intent.putExtra("INTENT_BUNDLE", bundledData);
        context.startService(intent);
    }

    /**
     * An already connected client returns true at once; otherwise the caller blocks up to 30
     * seconds.
     */
    private static boolean connectApiClient(GoogleApiClient googleApiClient) {
        if (!googleApiClient.isConnected()) {
            ConnectionResult connectionResult = googleApiClient
                    .blockingConnect(30, TimeUnit.SECONDS);
            if (!connectionResult.isSuccess()) {
                if (Log.isLoggable("MotoProxyLib", Log.DEBUG)) {
                    Log.d("MotoProxyLib", "failed to connect to GoogleApiClient.");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Blocks until the node query completes. The set removes duplicate ids, and a null result
     * gives an empty collection.
     */
    private static Collection<String> getNodes(GoogleApiClient googleApiClient) {
        HashSet<String> results = new HashSet<String>();
        PendingResult<NodeApi.GetConnectedNodesResult> pendingResult = Wearable.NodeApi
                .getConnectedNodes(googleApiClient);
        NodeApi.GetConnectedNodesResult nodesResult = pendingResult.await();

        if (nodesResult != null) {
            for (Node node : nodesResult.getNodes()) {
                results.add(node.getId());
            }
        }
        return results;
    }

    /**
     * Keeps only the scheme and first path segment of the original URI and appends the next
     * sequence number. For example, a first segment "x" with counter 4 gives a path ending in "x"
     * followed by "4"; any deeper segments are dropped.
     */
    private static PutDataRequest prepareSendData(Context context, PutDataRequest data) {
        PutDataRequest saveData;
        Uri oldUri = data.getUri();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(oldUri.getScheme());
        builder.path(oldUri.getPathSegments().get(0));
        builder.appendPath(String.valueOf(nextSequenceNumber()));

        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(builder.build().getPath());
        saveData = dataMapRequest.asPutDataRequest();

        // Mark whether the data is sent from the watch itself.
        DataMap dataMap = DataMap.fromByteArray(data.getData());
        // Lets a receiver distinguish items written on the watch from those written on the phone.
        dataMap.putBoolean("data_sender_from_watch",
                TransportHandler.getInstance(context).isWatch());
        saveData.setData(dataMap.toByteArray());

        return saveData;
    }

    /**
     * Synchronized, so concurrent senders never share a number. Post-increment makes the first
     * value 0, and the int wraps to negative after Integer.MAX_VALUE.
     */
    private static synchronized int nextSequenceNumber() {
        return mDataItemSequenceNumber++;
    }

    public void sendMessage(PutDataRequest data, ResultCallback callback) {
        sendMessageAsync(mContext, data, callback);
    }

    /**
     * Checks for nodes on a worker thread and waits at most 3 seconds for the answer. A timeout
     * returns false, because the flag is reset before the thread starts.
     */
    public boolean isConnected() {
        // Wait until the result is returned.
        mWaitResult = true;
        mDeviceConnected = false;
        Thread connectionTestThread = new Thread(new Runnable() {
            public void run() {
                Collection<String> nodes = getNodes(mGoogleApiClient);
                synchronized (lockObject) {
                    mWaitResult = false;
                    mDeviceConnected = (nodes != null && nodes.size() > 0) ? true : false;
                    lockObject.notify();

                    if (Log.isLoggable("MotoProxyLib", Log.DEBUG)) {
                        Log.d("MotoProxyLib", "In thread to get connection status:"
                                + mDeviceConnected);
                    }
                }
            }

        });
        connectionTestThread.start();

        // The flag is rechecked inside the lock, so a worker that already finished and notified
        // does not leave this thread waiting the full 3 seconds.
        if (mWaitResult) {
            synchronized (lockObject) {
                try {
                    if (mWaitResult) {
                        lockObject.wait(3000);
                    }
                } catch (InterruptedException e) {
                    Log.d("MotoProxyLib", "isConnected: InterruptedException:" + e);
                }
            }
            mWaitResult = false;
        }

        if (Log.isLoggable("MotoProxyLib", Log.DEBUG)) {
            Log.d("MotoProxyLib", "Device connection status:" + mDeviceConnected);
        }
        return mDeviceConnected;
    }

    /**
     * True once the shared client has connected.
     */
    public boolean isReady() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * Disconnects the shared client; the next getInstance builds a new one.
     */
    public void release() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mInstance = null;
    }

    /**
     * A blocking check on a temporary client that is disconnected before returning; a failed
     * connection counts as not connected.
     */
    public static boolean isConnected(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(
                Wearable.API).build();
        boolean isConnected = false;
        if (connectApiClient(googleApiClient)) {
            Collection<String> nodes = getNodes(googleApiClient);
            if (nodes != null && nodes.size() > 0) {
                isConnected = true;
            }
        }
        googleApiClient.disconnect();
        return isConnected;
    }
}

/*
 * Binds to a location service through an intent action and exchanges Messenger messages with it,
 * subscribing and unsubscribing listeners on the caller's behalf. While no connection exists,
 * addListener queues a handler and starts a bind; onServiceConnected then moves every queued
 * handler into the active list and sends its subscribe message. Each ListenerHandler owns its own
 * Messenger, sent as replyTo, so location replies land in that handler's handleMessage and reach
 * only its listener. All list and connection state is guarded by mLock.
 */
package com.google.android.clockwork.sogou;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Client for sgLocationService to receive location update.
 * Usage:
 * -_sgLocationService_client = SgLocationClient.create(context);
 * -_sgLocationService_client.addListener(LocationRequest.create().setIntervalMillis(3000), new SgLocationListener() {
 *      // do something
 * });
 * ......
 * -_sgLocationService_client.removeListener(listener);
 * -_sgLocationService_client.close();
 */
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class SgLocationClient {

    // intent
    private static final String LOCATION_ACTION = "com.google.android.clockwork.home.sogou.LOCATION";

    // Message types sent to the service.
    private static final int SUBSCRIBE = 1;
    private static final int UNSUBSCRIBE = 2;

    // Package name
    private static final String WEAR_PACKAGE = "com.google.android.wearable.app";

    // Package name for CN
    private static final String WEAR_COMPANION_PACKAGE = "com.google.android.wearable.app.cn";

    // Message type received from the service.
    private static final int LOCATION = 3;

    // error code key in bundle.
    private static final String ERROR_CODE_KEY = "error_code";

    // error message key in bundle.
    private static final String ERROR_MESSAGE_KEY = "error_message";

    private static final String TAG = "SGLocation";

    private final Context mContext;

    private final ServiceConnection mServiceConnection;

    private final Object mLock = new Object();

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or close; whether
     * it is null decides if addListener queues or subscribes directly.
     */
    private Messenger mService = null;

    // Whether bindService has been called since the last unbind.
    private boolean mBound = false;

    // The listener handlers subscribed to the service.
    private final List<ListenerHandler> mListenerHandlers;

    // The listener registrations made before the service connection
    // was established.
    private final Queue<ListenerHandler> mPendingListenerHandlers;

    private SgLocationClient(Context context) {
        mListenerHandlers = new ArrayList<>();
        mPendingListenerHandlers = new ArrayDeque<>();
        mServiceConnection = new Connection();
        mContext = context;
    }

    public static SgLocationClient create(Context context) {
        return new SgLocationClient(context);
    }

    /**
     * Must run on a thread with a Looper, because the ListenerHandler built here uses the
     * no-argument Handler constructor, which binds to the current thread's Looper; that thread
     * also receives the listener callbacks.
     */
    public void addListener(LocationRequest request, SgLocationListener listener) {
        ListenerHandler listenerHandler = new ListenerHandler(request, listener);
        synchronized (mLock) {
            if (mService == null) {
                connect();
                mPendingListenerHandlers.add(listenerHandler);
            } else {
                mListenerHandlers.add(listenerHandler);
                subscribeListenerHandler(listenerHandler);
            }
        }
    }

    public void removeListener(SgLocationListener listener) {
        synchronized (mLock) {
            ListenerHandler listenerHandler = findHandler(listener);
            if (listenerHandler == null) {
                Log.d(TAG, "Request to remove unknown listener: " + listener);
                return;
            }

            // A handler still in the queue was never sent to the service, so dropping it from the
            // queue is enough; only an active handler needs an unsubscribe message, and only while
            // a Messenger exists.
            if (!mPendingListenerHandlers.remove(listenerHandler)) {
                if (mListenerHandlers.remove(listenerHandler)) {
                    if (mService != null) {
                        disconnectListener(listenerHandler);
                    }
                }
            }
        }
    }

    /**
     * Sends over mService, so callers check that it is non-null first; a RemoteException is only
     * logged, and the caller has already dropped the handler from its list.
     */
    private void disconnectListener(ListenerHandler listenerHandler) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Disconnecting listener: " + listenerHandler.mListener);
        }

        try {
            mService.send(listenerHandler.createUnsubscribeRequest());
        } catch (RemoteException e) {
            Log.d(TAG, "Error unsubscribing listener.", e);
        }
    }

    /**
     * Matches by reference, checking the pending queue before the active list and returning the
     * first hit; if one listener object was added twice, each removeListener call removes one of
     * its handlers.
     */
    private ListenerHandler findHandler(SgLocationListener listener) {
        for (ListenerHandler handler : mPendingListenerHandlers) {
            if (handler.mListener == listener) {
                return handler;
            }
        }
        for (ListenerHandler handler : mListenerHandlers) {
            if (handler.mListener == listener) {
                return handler;
            }
        }
        return null;
    }

    public void close() {
        synchronized (mLock) {
            for (ListenerHandler listenerHandler : mListenerHandlers) {
                disconnectListener(listenerHandler);
            }
            mListenerHandlers.clear();
            mPendingListenerHandlers.clear();
            mService = null;
            // Unbind after the listeners have been unsubscribed.
            if (mBound) {
                mBound = false;
                mContext.unbindService(mServiceConnection);
            }
        }
    }

    private void connect() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Connecting to location service");
        }
        Intent intent = new Intent(LOCATION_ACTION);
        intent.setPackage(getWearPackage());
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Set whatever bindService returns, so close calls unbindService after any connect
        // attempt.
        mBound = true;
    }

    /**
     * Prefers the companion package when getPackageInfo finds it installed, and otherwise falls
     * back to WEAR_PACKAGE; the intent is limited to the package chosen here.
     */
    private String getWearPackage() {
        try {
            mContext.getPackageManager().getPackageInfo(WEAR_COMPANION_PACKAGE, 0);
            return WEAR_COMPANION_PACKAGE;
        } catch (PackageManager.NameNotFoundException e) {
            // Fall back to the default package.
        }
        return WEAR_PACKAGE;
    }

    private void subscribeListenerHandler(ListenerHandler listenerHandler) {
        if (mService == null) {
            Log.e(TAG, "Not currently connected, cannot subscribe");
            return;
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Subscribing listener");
        }

        try {
            mService.send(listenerHandler.createSubscribeRequest());
        } catch (RemoteException e) {
            Log.d(TAG, "Error subscribing listener.", e);
        }
    }

    private class Connection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Service connected: " + name);
            }
            synchronized (mLock) {
                // Runs under mLock, so a concurrent addListener either queues before the drain
                // below or sees mService set and subscribes itself.
                mService = new Messenger(service);
                // Subscribe the listeners registered before the connection.
                while (!mPendingListenerHandlers.isEmpty()) {
                    ListenerHandler listenerHandler = mPendingListenerHandlers.remove();
                    mListenerHandlers.add(listenerHandler);
                    subscribeListenerHandler(listenerHandler);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Disconnected from: " + name);
            }

            // If the location service has disconnected, clear all state.
            synchronized (mLock) {
                // Only references are dropped: no unsubscribe is sent, mBound stays true so close
                // still unbinds, and earlier listeners must be added again to be subscribed.
                mService = null;
                mListenerHandlers.clear();
                mPendingListenerHandlers.clear();
            }
        }
    }

    // Encapsulate the listener and its LocationRequest.
    private static class ListenerHandler extends Handler {
        private final Messenger mIncoming;
        private final LocationRequest mRequest;
        private final SgLocationListener mListener;

        public ListenerHandler(
                LocationRequest request,
                SgLocationListener listener) {

            // Sent as replyTo on both subscribe and unsubscribe messages, so the service's replies
            // are dispatched to handleMessage on this handler's thread.
            mIncoming = new Messenger(this);
            mRequest = request;
            mListener = listener;
        }

        /* package */ Message createSubscribeRequest() {
            Message message = new Message();
            message.what = SUBSCRIBE;
            // The request's own Bundle is attached, carrying the update interval.
            message.setData(mRequest.asBundle());
            message.replyTo = mIncoming;
            return message;
        }

        /* package */ Message createUnsubscribeRequest() {
            Message message = new Message();
            message.what = UNSUBSCRIBE;
            message.replyTo = mIncoming;
            return message;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != LOCATION) {
                Log.w(TAG, "Unsupported message type: " + msg.what);
                return;
            }
            Bundle data = msg.getData();
            if (data == null) {
                Log.w(TAG, "Received message with no data");
                return;
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.w(TAG, "Received location message: " + msg.getData());
            }

            // An error_code key takes precedence over any location fields: the listener gets
            // onLocationError with the code and the error_message string, which is null when that
            // key is absent.
            if (data.containsKey(ERROR_CODE_KEY)) {
                String message = data.getString(ERROR_MESSAGE_KEY);
                mListener.onLocationError(data.getInt(ERROR_CODE_KEY), message);
                return;
            }
            // The Bundle is wrapped as is, and fields it lacks read back as LocationInfo's
            // defaults, 0 or an empty string.
            LocationInfo info = LocationInfo.fromBundle(data);
            mListener.onLocationChanged(info);
        }
    }
}

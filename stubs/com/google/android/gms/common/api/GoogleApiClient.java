// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api). The
// in-process stand-in has nothing to bind to, so a connect succeeds at once and the connection
// callbacks are posted to the main thread, as Play services delivers them.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api> mApis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners =
                new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * This builds even when no API was added, whereas the library's build throws
         * IllegalArgumentException in that case.
         */
        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(mContext.getApplicationContext() != null
                    ? mContext.getApplicationContext() : mContext, mApis);
            client.mCallbacks.addAll(mCallbacks);
            client.mFailedListeners.addAll(mFailedListeners);
            return client;
        }
    }

    private final Context mContext;
    private final List<Api> mApis;
    private final List<ConnectionCallbacks> mCallbacks =
            new CopyOnWriteArrayList<ConnectionCallbacks>();
    /**
     * Failed listeners are stored but never called here, because connect cannot fail.
     */
    private final List<OnConnectionFailedListener> mFailedListeners =
            new CopyOnWriteArrayList<OnConnectionFailedListener>();
    private volatile boolean mConnected;

    private GoogleApiClient(Context context, List<Api> apis) {
        mContext = context;
        mApis = new ArrayList<Api>(apis);
    }

    /** The context the client was built with; the stand-in's APIs work in it. */
    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnected) {
            return;
        }
        // The client counts as connected before onConnected runs, and isConnecting always returns
        // false; the library reports connecting until the callback arrives.
        mConnected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnected) {
                    return;
                }
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /**
     * This succeeds at once on any thread, while the library's blockingConnect throws when called
     * on the main thread; the timeout overload ignores its arguments.
     */
    public ConnectionResult blockingConnect() {
        mConnected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return blockingConnect();
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return false;
    }

    /**
     * A callback registered while already connected is not called at once, as the library would
     * call it.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (!mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        if (!mFailedListeners.contains(listener)) {
            mFailedListeners.add(listener);
        }
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.remove(listener);
    }
}

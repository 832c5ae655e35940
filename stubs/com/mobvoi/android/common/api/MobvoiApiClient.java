// Stand-in for Mobvoi's API (com.mobvoi.android.common.api.MobvoiApiClient): works on the Google
// stand-in's client underneath, so both APIs share the same in-process wearable network.
package com.mobvoi.android.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mobvoi.android.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class MobvoiApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new GoogleApiClient.Builder(context);
        }

        public Builder addApi(Api api) {
            mBuilder.addApi(api);
            return this;
        }

        public MobvoiApiClient build() {
            return new MobvoiApiClient(mBuilder.build());
        }
    }

    private final GoogleApiClient mClient;
    private final Map<ConnectionCallbacks, GoogleApiClient.ConnectionCallbacks> mCallbacks =
            new HashMap<ConnectionCallbacks, GoogleApiClient.ConnectionCallbacks>();
    private final Map<OnConnectionFailedListener, GoogleApiClient.OnConnectionFailedListener>
            mFailedListeners =
            new HashMap<OnConnectionFailedListener, GoogleApiClient.OnConnectionFailedListener>();

    private MobvoiApiClient(GoogleApiClient client) {
        mClient = client;
    }

    /** The Google stand-in's client this one works on. */
    public GoogleApiClient getClient() {
        return mClient;
    }

    public void connect() {
        mClient.connect();
    }

    public ConnectionResult blockingConnect() {
        return new ConnectionResult(mClient.blockingConnect().getErrorCode());
    }

    public void reconnect() {
        mClient.reconnect();
    }

    public void disconnect() {
        mClient.disconnect();
    }

    public boolean isConnected() {
        return mClient.isConnected();
    }

    public boolean isConnecting() {
        return mClient.isConnecting();
    }

    public synchronized void registerConnectionCallbacks(final ConnectionCallbacks callbacks) {
        GoogleApiClient.ConnectionCallbacks bridge = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                callbacks.onConnected(connectionHint);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                callbacks.onConnectionSuspended(cause);
            }
        };
        mCallbacks.put(callbacks, bridge);
        mClient.registerConnectionCallbacks(bridge);
    }

    public synchronized void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        GoogleApiClient.ConnectionCallbacks bridge = mCallbacks.remove(callbacks);
        if (bridge != null) {
            mClient.unregisterConnectionCallbacks(bridge);
        }
    }

    public synchronized void registerConnectionFailedListener(
            final OnConnectionFailedListener listener) {
        GoogleApiClient.OnConnectionFailedListener bridge =
                new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(
                            com.google.android.gms.common.ConnectionResult result) {
                        listener.onConnectionFailed(new ConnectionResult(result.getErrorCode()));
                    }
                };
        mFailedListeners.put(listener, bridge);
        mClient.registerConnectionFailedListener(bridge);
    }

    public synchronized void unregisterConnectionFailedListener(
            OnConnectionFailedListener listener) {
        GoogleApiClient.OnConnectionFailedListener bridge = mFailedListeners.remove(listener);
        if (bridge != null) {
            mClient.unregisterConnectionFailedListener(bridge);
        }
    }
}

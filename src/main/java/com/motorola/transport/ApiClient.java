/*
 * Wraps exactly one wearable transport client behind a Google-typed interface: Mobvoi when Mobvoi
 * services are available at construction, Google Play services otherwise. Each operation checks
 * the Google client first and falls back to the Mobvoi one, converting Mobvoi arguments and
 * results with MobvoiDataConverter. In Google mode, connection callbacks are registered on the
 * Google client directly. In Mobvoi mode this object registers itself and relays events to the
 * stored Google callbacks. The node, message and data calls block the calling thread on await().
 */
package com.motorola.transport;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.mobvoi.android.common.ConnectionResult;
import com.mobvoi.android.common.MobvoiApiManager;
import com.mobvoi.android.common.MobvoiDataConverter;
import com.mobvoi.android.common.api.MobvoiApiClient;
import com.motorola.loop.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ApiClient implements MobvoiApiClient.ConnectionCallbacks,
        MobvoiApiClient.OnConnectionFailedListener {

    private static final String TAG = ApiClient.class.getSimpleName();

    private Context mContext;
    private MobvoiApiClient mMobvoiApiClient;
    private GoogleApiClient mGoogleApiClient;
    private GoogleApiClient.ConnectionCallbacks mGmsConnectionCallbacks;
    private GoogleApiClient.OnConnectionFailedListener mGmsConnectionFailedListener;

    /**
     * needsLocation adds the matching location API alongside the wearable API on whichever client
     * is built, and the choice between clients never changes afterwards.
     */
    public ApiClient(Context context, boolean needsLocation) {
        mContext = context;
        if (MobvoiApiManager.getInstance().isMmsAvailable(mContext)) {
            initMobvoiClient(needsLocation);
        } else {
            initGoogleClient(needsLocation);
        }
    }

    private void initGoogleClient(boolean needsLocation) {
        // The null check makes a repeated init call keep the existing client and its registrations
        // instead of building a new one.
        if (mGoogleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext)
                    .addApi(Wearable.API);
            if (needsLocation) {
                builder.addApi(LocationServices.API);
            }
            mGoogleApiClient = builder.build();
        }
    }

    private void initMobvoiClient(boolean needsLocation) {
        if (mMobvoiApiClient == null) {
            MobvoiApiClient.Builder builder = new MobvoiApiClient.Builder(mContext)
                    .addApi(com.mobvoi.android.wearable.Wearable.API);
            if (needsLocation) {
                builder.addApi(com.mobvoi.android.location.LocationServices.API);
            }
            mMobvoiApiClient = builder.build();
        }
    }

    /**
     * Lifecycle calls go to whichever client exists; if neither was built they do nothing, and
     * isConnecting then reports false.
     */
    public void connect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        } else if (mMobvoiApiClient != null) {
            mMobvoiApiClient.connect();
        }
    }

    public void blockingConnect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.blockingConnect();
        } else if (mMobvoiApiClient != null) {
            mMobvoiApiClient.blockingConnect();
        }
    }

    public void reconnect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.reconnect();
        } else if (mMobvoiApiClient != null) {
            mMobvoiApiClient.reconnect();
        }
    }

    public void disconnect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        } else if (mMobvoiApiClient != null) {
            mMobvoiApiClient.disconnect();
        }
    }

    public boolean isConnecting() {
        boolean isConnecting = false;
        if (mGoogleApiClient != null) {
            isConnecting = mGoogleApiClient.isConnecting();
        } else if (mMobvoiApiClient != null) {
            isConnecting = mMobvoiApiClient.isConnecting();
        }
        return isConnecting;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Relayed only in Mobvoi mode; in Google mode the caller's callbacks are registered on the
        // Google client and receive events directly.
        if (mMobvoiApiClient != null && mGmsConnectionCallbacks != null) {
            mGmsConnectionCallbacks.onConnected(bundle);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (mMobvoiApiClient != null && mGmsConnectionCallbacks != null) {
            mGmsConnectionCallbacks.onConnectionSuspended(i);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (mMobvoiApiClient != null && mGmsConnectionFailedListener != null) {
            // The Mobvoi ConnectionResult is converted so the Google-typed listener can handle it.
            mGmsConnectionFailedListener.onConnectionFailed(MobvoiDataConverter.convertToGoogle(connectionResult));
        }
    }

    /**
     * Exactly one of isGmsClient and isMmsClient is true, fixed at construction, and callers such
     * as LocationProviderWrapper branch on them.
     */
    public boolean isGmsClient() {
        return mGoogleApiClient != null;
    }

    public boolean isMmsClient() {
        return mMobvoiApiClient != null;
    }

    public GoogleApiClient getGmsClient() {
        return mGoogleApiClient;
    }

    public MobvoiApiClient getMmsClient() {
        return mMobvoiApiClient;
    }

    public boolean isConnected() {
        return ((mGoogleApiClient != null && mGoogleApiClient.isConnected())
                || (mMobvoiApiClient != null && mMobvoiApiClient.isConnected()));
    }

    /**
     * Only one callbacks object is stored, so a second registration replaces the first for Mobvoi
     * relaying. In Mobvoi mode this object is registered instead, and onConnected and
     * onConnectionSuspended forward to the stored value.
     */
    public void registerConnectionCallbacks(GoogleApiClient.ConnectionCallbacks connection) {
        mGmsConnectionCallbacks = connection;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.registerConnectionCallbacks(mGmsConnectionCallbacks);
        } else if (mMobvoiApiClient != null) {
            mMobvoiApiClient.registerConnectionCallbacks(this);
        }

    }

    /**
     * Same pattern as registerConnectionCallbacks: one stored listener, relayed through
     * onConnectionFailed in Mobvoi mode.
     */
    public void registerConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        mGmsConnectionFailedListener = listener;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.registerConnectionFailedListener(mGmsConnectionFailedListener);
        } else if (mMobvoiApiClient != null) {
            mMobvoiApiClient.registerConnectionFailedListener(this);
        }
    }

    /**
     * The stored callbacks are cleared whatever the argument; in Mobvoi mode this object is
     * unregistered, which stops relaying for any registered callbacks.
     */
    public void unregisterConnectionCallbacks(GoogleApiClient.ConnectionCallbacks connection) {
        mGmsConnectionCallbacks = null;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(connection);
        } else if (mMobvoiApiClient != null) {
            mMobvoiApiClient.unregisterConnectionCallbacks(this);
        }
    }

    /**
     * Like unregisterConnectionCallbacks, this clears the stored listener regardless of which one
     * is passed.
     */
    public void unregisterConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        mGmsConnectionFailedListener = null;
        if (mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionFailedListener(listener);
        } else if (mMobvoiApiClient != null) {
            mMobvoiApiClient.unregisterConnectionFailedListener(this);
        }
    }

    /**
     * Blocks the calling thread until the node query completes; returns null if neither client
     * exists.
     */
    public List<Node> getConnectedNodes() {
        List<Node> nodes = null;
        if (mGoogleApiClient != null) {
            NodeApi.GetConnectedNodesResult result =
                    Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
            nodes = result.getNodes();
        } else if (mMobvoiApiClient != null) {
            com.mobvoi.android.wearable.NodeApi.GetConnectedNodesResult mvResult =
                    com.mobvoi.android.wearable.Wearable.NodeApi.getConnectedNodes(mMobvoiApiClient)
                            .await();
            NodeApi.GetConnectedNodesResult result = MobvoiDataConverter.convertToGoogle(mvResult);
            nodes = result.getNodes();
        }
        return nodes;
    }

    /**
     * Blocks until the result is available, so call it off the UI thread.
     * The Mobvoi client has no capability lookup and returns all connected nodes.
     */
    public List<Node> getConnectedNodes(String wearableCapabilityToMatch) {
        List<Node> nodes = null;
        if (mGoogleApiClient != null) {
            CapabilityApi.GetCapabilityResult existingCapabilityResult =
                    Wearable.CapabilityApi.getCapability(mGoogleApiClient, wearableCapabilityToMatch, CapabilityApi.FILTER_REACHABLE).await();
            CapabilityInfo capabilityInfo = existingCapabilityResult.getCapability();
            // getNodes returns a set of reachable nodes with the capability, copied into a list to
            // match the return type of the Mobvoi branch.
            nodes = new ArrayList<Node>(capabilityInfo.getNodes());
        } else if (mMobvoiApiClient != null) {
            com.mobvoi.android.wearable.NodeApi.GetConnectedNodesResult mvResult =
                    com.mobvoi.android.wearable.Wearable.NodeApi.getConnectedNodes(mMobvoiApiClient)
                            .await();
            NodeApi.GetConnectedNodesResult result = MobvoiDataConverter.convertToGoogle(mvResult);
            nodes = result.getNodes();
        }
        return nodes;
    }

    /**
     * The message path is taken from the request's URI and the payload from its data, so a
     * PutDataRequest doubles as a message description. Both branches block on await(), and the
     * result is null when neither client exists.
     */
    public MessageApi.SendMessageResult sendMessage(Node node, PutDataRequest request) {
        MessageApi.SendMessageResult result = null;
        if (mGoogleApiClient != null) {
            result = Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                    request.getUri().getPath(), request.getData()).await();
        } else if (mMobvoiApiClient != null) {
            // The Google node is converted so that its id can be passed in the form the Mobvoi
            // message API takes.
            com.mobvoi.android.wearable.Node mvNode =
                    MobvoiDataConverter.convertToMobvoi(node);
            com.mobvoi.android.wearable.MessageApi.SendMessageResult mvResult =
                    com.mobvoi.android.wearable.Wearable.MessageApi.sendMessage
                            (mMobvoiApiClient, mvNode.getId(), request.getUri().getPath(),
                                    request.getData()).await();
            result = MobvoiDataConverter.convertToGoogle(mvResult);
        }
        return result;
    }

    public DataApi.DataItemResult sendData(PutDataRequest request) {
        DataApi.DataItemResult result = null;
        if (mGoogleApiClient != null) {
            // Blocks until the data item is stored; the Mobvoi branch converts the request, stores
            // it, then converts the result back.
            result = Wearable.DataApi.putDataItem(mGoogleApiClient, request).await();
        } else if (mMobvoiApiClient != null) {
            com.mobvoi.android.wearable.PutDataRequest mvRequest =
                    MobvoiDataConverter.convertToMobvoi(request);
            com.mobvoi.android.wearable.DataApi.DataItemResult mvResult =
                    com.mobvoi.android.wearable.Wearable.DataApi.putDataItem
                            (mMobvoiApiClient, mvRequest).await();
            // Debug logging of the path and status happens only on the Mobvoi path.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "send data:" + request.getUri().getPath() + ", result:" + mvResult.getStatus());
            }
            result = MobvoiDataConverter.convertToGoogle(mvResult);
        }
        return result;
    }

    /**
     * Unlike the other transport calls this does not await, so it returns before deletion finishes
     * and its pending result is discarded.
     */
    public void deleteDataItems(Uri uri) {
        if (mGoogleApiClient != null) {
            Wearable.DataApi.deleteDataItems(mGoogleApiClient, uri);
        } else if (mMobvoiApiClient != null) {
            com.mobvoi.android.wearable.Wearable.DataApi.deleteDataItems(mMobvoiApiClient, uri);
        }
    }
}

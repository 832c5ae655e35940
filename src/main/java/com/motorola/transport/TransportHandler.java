/*
 * Keeps one process-wide handler that owns a Wearable GoogleApiClient. It connects the client when
 * first created and reconnects after a suspension or any failure not judged lasting. Messages and
 * data items are sent by AsyncTasks queued on one shared executor built over AsyncTask's thread
 * pool, and each task blocks its worker on await. On a watch, messages go only to nodes
 * advertising the handheld capability; otherwise they go to every connected node. Data items get a
 * sequence-numbered path and a flag naming the sending side. The watch role is fixed when the
 * handler is constructed.
 */
package com.motorola.transport;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.motorola.loop.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

public class TransportHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  /**
   * Created lazily by getInstance and then shared by every caller in the process.
   */
  private static TransportHandler sTransportHandler = null;
  /**
   * Suffix for data item paths. It starts at 0, is read only through nextDataItemSequenceNumber
   * and is not persisted, so it restarts at 0 in each new process.
   */
  private static long sDataItemSequenceNumber = 0L;
  /**
   * True only on API 20 or newer when the package manager reports the watch hardware feature.
   */
  private final boolean isWatch;
  private final Context mContext;
  private final Executor mSerialExecutor;
  private GoogleApiClient mApiClient;
  private boolean isInitialize = false;
  /**
   * Read once from the "cn.google" system feature; isSideWearAvailable returns this cached value
   * and ignores its argument.
   */
  private boolean isSideWearAvailable = false;

  private TransportHandler(Context context) {
    this.mContext = context;
    this.mSerialExecutor = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    // Below API 20 the device is always treated as a handheld.
    if (Build.VERSION.SDK_INT >= 20) {
      this.isWatch = context.getPackageManager().hasSystemFeature("android.hardware.type.watch");
    } else {
      this.isWatch = false;
    }
    this.isSideWearAvailable = context.getPackageManager().hasSystemFeature("cn.google");
  }

  /**
   * Only the first call builds and connects the handler; later calls return that instance and
   * their context is ignored.
   */
  public static TransportHandler getInstance(Context context) {
    if(sTransportHandler == null) {
      sTransportHandler = new TransportHandler(context);
      sTransportHandler.init(context);
    }
    return sTransportHandler;
  }

  /**
   * Guarded by isInitialize, so repeated calls do not build a second client. The callbacks are
   * registered before connect() so that the result of this first attempt reaches them.
   */
  public void init(Context context) {
    if(!this.isInitialize) {
      this.mApiClient = (new GoogleApiClient.Builder(context)).addApi(Wearable.API).build();
      this.mApiClient.registerConnectionCallbacks(this);
      this.mApiClient.registerConnectionFailedListener(this);
      this.mApiClient.connect();
      this.isInitialize = true;
    }
  }

  public boolean isGmsAvailable(Context context) {
    return true;
  }

  public boolean isWatch() {
    return this.isWatch;
  }

  public void onConnected(Bundle bundle) {
    Log.d("TransportHandler", "onConnected");
  }

  /**
   * Reconnects unless an attempt is already in progress, which avoids starting a second concurrent
   * connect.
   */
  public void onConnectionSuspended(int i) {
    Log.d("TransportHandler", "onConnectionSuspended");
    if(!this.mApiClient.isConnecting()) {
      this.mApiClient.connect();
    }

  }

  public void onConnectionFailed(ConnectionResult cr) {
    Log.e("TransportHandler", "onConnectionFailed");
    // Retries only transient errors. For example, SERVICE_MISSING is lasting, so no retry follows
    // and the client stays disconnected until something else calls connect.
    if(!isLastingFailure(cr.getErrorCode()) && !this.mApiClient.isConnecting()) {
      this.mApiClient.connect();
    }

  }

  /**
   * These codes mean Play services is missing, needs an update, is disabled or invalid, or the
   * Wearable API is unavailable; a plain reconnect cannot fix any of them.
   */
  private static boolean isLastingFailure(int errorCode) {
    return errorCode == ConnectionResult.SERVICE_MISSING
        || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        || errorCode == ConnectionResult.SERVICE_DISABLED
        || errorCode == ConnectionResult.SERVICE_INVALID
        || errorCode == ConnectionResult.API_UNAVAILABLE;
  }

  /**
   * Blocks the calling thread until the node list arrives, so it belongs on a worker thread rather
   * than the main thread.
   */
  public List<Node> getConnectedNodes() {
    NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi
        .getConnectedNodes(this.mApiClient).await();
    return nodes.getNodes();
  }

  public void sendMessage(PutDataRequest request, ResultCallback<MessageApi.SendMessageResult> resultCallback) {
    this.sendMessageAsync(request, resultCallback);
  }

  /**
   * A null capability name makes the task fall back to every connected node. This is the handheld
   * case.
   */
  public void sendMessageAsync(PutDataRequest request, ResultCallback<MessageApi.SendMessageResult> resultCallback) {
    String capabilityName = null;
    if(this.isWatch) {
      capabilityName = "handheld_device";
    }

    SendMessageTask task = new SendMessageTask(this.mContext, this.mApiClient, request, resultCallback, capabilityName);
    // Queued behind any earlier send or data task submitted to the same executor.
    task.executeOnExecutor(this.mSerialExecutor, new Void[0]);
  }

  /**
   * Stores the request as a data item, synced to every node, on the same serial executor as the
   * messages. The item's path is the request's first segment plus a sequence number, so repeated
   * payloads stay distinct, and its map is flagged with the sending side.
   */
  public void sendDataAsync(PutDataRequest request, ResultCallback<DataApi.DataItemResult> resultCallback) {
    SendDataTask task = new SendDataTask(this.mApiClient, request, resultCallback, this.isWatch);
    task.executeOnExecutor(this.mSerialExecutor, new Void[0]);
  }

  /**
   * Synchronized so that concurrent data tasks always get distinct numbers. The post-increment
   * returns 0 first, then 1, 2 and so on.
   */
  private static synchronized long nextDataItemSequenceNumber() {
    return sDataItemSequenceNumber++;
  }

  /**
   * True only when the client is already connected and at least one connected node reports
   * isNearby. It returns false without trying to connect and blocks while it fetches the nodes.
   */
  public boolean isConnected() {
    boolean nearByDeviceFound = false;
    if(this.mApiClient != null && this.mApiClient.isConnected()) {
      List<Node> connectedDevices = this.getConnectedNodes();
      if(connectedDevices != null && !connectedDevices.isEmpty()) {
        Iterator deviceIterator = connectedDevices.iterator();

        while(deviceIterator.hasNext()) {
          Node conDevice = (Node)deviceIterator.next();
          if(conDevice.isNearby()) {
            nearByDeviceFound = true;
            break;
          }
        }
      }
    }

    return nearByDeviceFound;
  }

  public String getWearPackageName() {
    return "com.google.android.wearable.app";
  }

  public String getWearStatusActivity() {
    return "com.google.android.clockwork.companion.StatusActivity";
  }

  public String getWearAppName() {
    return "Android Wear";
  }

  public String getStoreUrl() {
    return "market://details?id=com.google.android.wearable.app";
  }

  public boolean isSideWearAvailable(Context context) {
    return this.isSideWearAvailable;
  }

  /**
   * Rewrites the request into a fresh data map request and stores it with putDataItem, handing the
   * result to the optional callback on the main thread.
   */
  private static class SendDataTask extends AsyncTask<Void, Void, DataApi.DataItemResult> {
    private final GoogleApiClient mGoogleApiClient;
    private final PutDataRequest mRequest;
    private final boolean mFromWatch;
    private final ResultCallback<DataApi.DataItemResult> mCallback;

    SendDataTask(GoogleApiClient googleApiClient, PutDataRequest request,
        ResultCallback<DataApi.DataItemResult> resultCallback, boolean fromWatch) {
      // Fails at construction, so doInBackground can assume both are present; the callback may be
      // null.
      if(request == null || googleApiClient == null) {
        throw new NullPointerException();
      }
      this.mGoogleApiClient = googleApiClient;
      this.mRequest = request;
      this.mCallback = resultCallback;
      this.mFromWatch = fromWatch;
    }

    protected DataApi.DataItemResult doInBackground(Void... voids) {
      // A disconnected client is connected synchronously on the worker thread. If that fails, null
      // is returned and onPostExecute skips the callback.
      if(!this.mGoogleApiClient.isConnected()) {
        this.mGoogleApiClient.blockingConnect();
        if(!this.mGoogleApiClient.isConnected()) {
          Log.w("TransportHandler", " Google API client not connected, can\'t send data.");
          return null;
        }
      }

      Uri oldUri = this.mRequest.getUri();
      Uri.Builder builder = new Uri.Builder();
      // Keeps only the first path segment and appends the sequence number. For example,
      // "/com.example.ACTION/x" with counter 5 becomes "/com.example.ACTION/5".
      builder.path("/" + oldUri.getPathSegments().get(0));
      builder.appendPath(String.valueOf(nextDataItemSequenceNumber()));
      PutDataMapRequest mapRequest = PutDataMapRequest.create(builder.build().getPath());
      // The request's bytes must be a serialized DataMap, since they are parsed as one here.
      DataMap dataMap = DataMap.fromByteArray(this.mRequest.getData());
      // Receivers compare this flag with their own role to skip items their own side wrote.
      dataMap.putBoolean("data_sender_from_watch", this.mFromWatch);
      mapRequest.getDataMap().putAll(dataMap);
      return Wearable.DataApi.putDataItem(this.mGoogleApiClient, mapRequest.asPutDataRequest()).await();
    }

    /**
     * Runs on the main thread. A null result, from a failed connect, produces no callback.
     */
    protected void onPostExecute(DataApi.DataItemResult result) {
      if(this.mCallback != null && result != null) {
        this.mCallback.onResult(result);
      }
    }
  }

  /**
   * Sends the request's path and bytes as a message to each target node, one after another, and
   * delivers each node's result separately.
   */
  private static class SendMessageTask extends AsyncTask<Void, Void, Void> {
    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private PutDataRequest mRequest;
    private String mCapabilityName;
    private List<MessageApi.SendMessageResult> results;
    /**
     * Weak, so a queued task does not keep the callback or its owner alive. If it is collected
     * before the task ends, the results are simply dropped.
     */
    private WeakReference<ResultCallback<MessageApi.SendMessageResult>> weakRefCallback;

    public SendMessageTask(Context context, GoogleApiClient googleApiClient, PutDataRequest request,
        ResultCallback<MessageApi.SendMessageResult> resultCallback, String capabilityName) {
      this.results = new ArrayList();
      // The context, client and request are all required. A missing one throws before any field is
      // set.
      if(request != null && googleApiClient != null && context != null) {
        this.mContext = context;
        this.mGoogleApiClient = googleApiClient;
        this.mRequest = request;
        this.mCapabilityName = capabilityName;
        if( resultCallback != null) {
          this.weakRefCallback = new WeakReference<>(resultCallback);
        }
      } else {
        throw new NullPointerException();
      }
    }

    protected Void doInBackground(Void... voids) {
      if(!this.mGoogleApiClient.isConnected()) {
        Log.w("TransportHandler", "SendMessageTask: Google API client not connected, waiting until connect...");
        this.mGoogleApiClient.blockingConnect();
        if(!this.mGoogleApiClient.isConnected()) {
          Log.w("TransportHandler", " Google API client not connected, can\'t send message.");
          return null;
        }
      }

      CapabilityApi.GetCapabilityResult capability = null;
      List nodes = null;
      if(this.mCapabilityName != null) {
        capability = Wearable.CapabilityApi.getCapability(this
            .mGoogleApiClient, this.mCapabilityName, 1).await();
        // With no capability info, nodes stays null and the request is aborted below.
        if(capability.getCapability() != null) {
          // Copies the capability's node set into a list so that both branches produce a List.
          nodes = new ArrayList(capability.getCapability().getNodes());
        }
      } else {
        NodeApi.GetConnectedNodesResult connectedNodesResult = Wearable.NodeApi
            .getConnectedNodes(this.mGoogleApiClient).await();
        nodes = connectedNodesResult.getNodes();
      }

      if(nodes != null && !nodes.isEmpty()) {
        Node node;
        if (Log.isLoggable("TransportHandler", Log.DEBUG)) {
          StringBuilder builder = new StringBuilder();
          builder.append("Sending message to nodes: {");

          // Builds an id list such as "{a, b}" for two nodes: ", " follows every id except the
          // last, which is closed with "}".
          for(int i = 0; i < nodes.size(); ++i) {
            node = (Node)nodes.get(i);
            builder.append(node.getId());
            builder.append(nodes.size() - 1 > i ? ", " : "}");
          }

          Log.d("TransportHandler", builder.toString());
        }

        // Each send is awaited before the next one. Only non-null results are kept, so the results
        // hold at most one entry per node.
        for (Object o : nodes) {
          node = (Node) o;
          MessageApi.SendMessageResult smr = Wearable.MessageApi.sendMessage(this.mGoogleApiClient,
              node.getId(), this.mRequest.getUri().getPath(), this.mRequest.getData()).await();
          if (smr != null) {
            this.results.add(smr);
          }
        }
      }

      else {
        Log.d("TransportHandler", "No connected nodes detected, aborting request.");
      }

      return null;
    }

    /**
     * Calls the callback once per node result, on the main thread. It is not called at all when
     * nothing was sent.
     */
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      ResultCallback<MessageApi.SendMessageResult> callback = null;
      if(this.weakRefCallback != null) {
        callback = this.weakRefCallback.get();
      }

      if(callback != null) {
        Iterator resultIterator = this.results.iterator();

        while(resultIterator.hasNext()) {
          MessageApi.SendMessageResult result = (MessageApi.SendMessageResult)resultIterator.next();
          callback.onResult(result);
        }
      }

    }
  }
}

/*
 * Receives wearable data changes, messages and peer connection events and turns them into intents
 * for the rest of the app. Changed data items whose sender flag matches this device's role were
 * written locally, and on a watch they only feed send statistics. Items from the other side are
 * dispatched by their first path segment, used as the intent action, and then deleted. Messages
 * are dispatched the same way by path. The watch or phone role comes from the TransportHandler
 * singleton, while this service keeps its own API client, used only to delete handled items.
 */
package com.motorola.transport;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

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
import com.motorola.loop.utils.Log;
import com.motorola.motoproxy.calendar.CalendarDataReceiver;

import java.util.Iterator;
import java.util.List;

public class TransportListenerSrvc extends WearableListenerService {
  /**
   * Built and connected in onCreate and disconnected in onDestroy; its only use is deleting
   * received data items.
   */
  private GoogleApiClient mGoogleApiClient;

  public TransportListenerSrvc() {
  }

  public void onCreate() {
    super.onCreate();
    Log.d("TransportListenerSrvc", "onCreate");
    this.initializeGoogleApiClient();
    // On the phone, the calendar push first learns whether the watch shows a classic face.
    if(!this.isWatch() && !CalendarDataReceiver.isInitialized()) {
      CalendarDataReceiver.detectInitialStatus(this);
    }
  }

  public void onDestroy() {
    Log.d("TransportListenerSrvc", "onDestroy");
    if(this.mGoogleApiClient != null) {
      this.mGoogleApiClient.disconnect();
    }

    super.onDestroy();
  }

  /**
   * Does nothing when a client already exists, so a repeated call cannot leak a second connection.
   */
  private void initializeGoogleApiClient() {
    if(this.mGoogleApiClient == null) {
      this.mGoogleApiClient = (new GoogleApiClient.Builder(this)).addApi(Wearable.API).build();
      this.mGoogleApiClient.connect();
    }

  }

  /**
   * Its first call in a process may create the TransportHandler singleton and start its
   * connection.
   */
  private boolean isWatch() {
    return TransportHandler.getInstance(getApplicationContext()).isWatch();
  }

  /**
   * Turns one data item from the other side into an intent routed by action. It records received
   * bytes on a watch and then deletes the item from the data layer.
   */
  private void onReceiveData(DataItem item) {
    // The first path segment is the action: a sender path "/com.example.ACTION/7" gives
    // "com.example.ACTION", and the sequence suffix is ignored.
    String action = item.getUri().getPathSegments().get(0);
    Log.d("TransportListenerSrvc", "onReceiveData: " + item.getUri().getPath());
    if(!TextUtils.isEmpty(action)) {
      Intent intent = new Intent(action);
      DataMapItem mapItem = DataMapItem.fromDataItem(item);
      PutDataMapRequest mapRequest = PutDataMapRequest.createFromDataMapItem(mapItem);
      // Removes the sender flag so receivers see only the payload the sender put in.
      mapRequest.getDataMap().remove("data_sender_from_watch");
      PutDataRequest request = mapRequest.asPutDataRequest();
      // The request carries the received item's payload, without the sender flag.
      request.setData(mapRequest.getDataMap().toByteArray());
      // Receivers read the payload from the PutDataRequest under this key, the same key the
      // message path uses.
      intent.putExtra("data_item_changed", request);
      // Inner watch face updates stay inside the process through LocalBroadcastManager.
      if(action.equals("com.motorola.loop.watchface.inner")) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
      } else if(action.equals("com.motorola.loop.watchface.start")) {
        Intent launchIntent = new Intent();
        launchIntent.setAction("com.motorola.loop.CONFIG_CUSTOM");
        launchIntent.addCategory("com.google.android.wearable.watchface.category.COMPANION_CONFIGURATION");
        launchIntent.setComponent(new ComponentName("com.motorola.targetnotif", "com.motorola.loop.ui.signin.LauncherActivity"));
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
          this.startActivity(launchIntent);
        } catch (ActivityNotFoundException e) {
          Log.i("TransportListenerSrvc", "Activity not found", e);
        } catch (Exception ex) {
          Log.d("TransportListenerSrvc", "caught exception", ex);
        }
      } else if(action.equals("com.motorola.loop.analytics.ACTION_COMPLICATION_STATS")) {
        // Phone only: it first broadcasts a start request for the checkin service and then
        // forwards the stats. On a watch these items are not forwarded.
        if(!this.isWatch()) {
          Intent startintent = new Intent("com.motorola.loop.analytics.ACTION_START_CHECKIN_SERVICE");
          startintent.setPackage(this.getPackageName());
          this.sendBroadcast(startintent);
          intent.setPackage(this.getPackageName());
          this.sendBroadcast(intent);
        }
      } else {
        // Any other action goes out as a broadcast limited to this package.
        intent.setPackage(this.getPackageName());
        this.sendBroadcast(intent);
      }

      // A watch logs the bytes it received under the full item path, with zero sent.
      if(this.isWatch()) {
        byte[] recv = item.getData();
        String app = item.getUri().getPath();
        if (recv != null && app != null) {
          intent = new Intent();
          intent.setAction("com.motorola.loop.analytics.ProxyStats");
          intent.setPackage(this.getPackageName());
          Bundle bundle = new Bundle();
          bundle.putString("app", app);
          bundle.putLong("send", 0L);
          bundle.putLong("recv", (long) recv.length);
          intent.putExtras(bundle);
          this.startService(intent);
        }
      }

      // Deleting stops a handled item from staying in the data layer. If the client is not
      // connected yet, the item is left in place.
      if(this.mGoogleApiClient != null && this.mGoogleApiClient.isConnected()) {
        Wearable.DataApi.deleteDataItems(this.mGoogleApiClient, item.getUri());
      }
    }
  }

  private void onDeleteData(DataItem item) {
    Log.d("TransportListenerSrvc", "onDeleteData: " + item.getUri());
  }

  /**
   * The connection broadcast goes out first. The watch then reports connection stats and phone
   * identification, while the phone informs the calendar receiver.
   */
  public void onPeerConnected(Node peer) {
    Log.d("TransportListenerSrvc", "onPeerConnected: " + peer);
    ConnectionStatusMntr.onConnected(this, peer);
    if(this.isWatch()) {
      Intent intent = new Intent();
      intent.setAction("com.motorola.loop.analytics.ConnStats");
      intent.setPackage(this.getPackageName());
      Bundle bundle = new Bundle();
      bundle.putBoolean("conn", true);
      intent.putExtras(bundle);
      this.startService(intent);
      PhoneIdentificationIntentService.actionPhoneConnected(this);
    } else {
      CalendarDataReceiver.onConnected(true, this);
    }

  }

  /**
   * The order mirrors onPeerConnected: role-specific handling runs first and the disconnect
   * broadcast is sent last.
   */
  public void onPeerDisconnected(Node peer) {
    Log.d("TransportListenerSrvc", "onPeerDisconnected: " + peer);
    if(this.isWatch()) {
      Intent intent = new Intent();
      intent.setAction("com.motorola.loop.analytics.ConnStats");
      intent.setPackage(this.getPackageName());
      Bundle bundle = new Bundle();
      bundle.putBoolean("conn", false);
      intent.putExtras(bundle);
      this.startService(intent);
    } else {
      CalendarDataReceiver.onConnected(false, this);
    }

    ConnectionStatusMntr.onDisconnected(this, peer);
  }

  public void onDataChanged(DataEventBuffer dataEvents) {
    Log.d("TransportListenerSrvc", "onDataChanged");
    // Freezing copies the events, so they stay usable after the buffer is released.
    List events = FreezableUtils.freezeIterable(dataEvents);
    Iterator eventIterator = events.iterator();

    // The outer loop runs once: the inner loop drains every event and then returns.
    while(true) {
      while(eventIterator.hasNext()) {
        DataEvent event = (DataEvent)eventIterator.next();
        DataItem dataItem = event.getDataItem();
        if(event.getType() == DataEvent.TYPE_CHANGED) {
          // Changed items without data are ignored.
          if(dataItem.getData() != null) {
            boolean senderAtWatch = this.dataItemFromWatch(dataItem);
            boolean isWatchApp = this.isWatch();
            // True when the sender's side equals this side, meaning the item is this device's own
            // write echoed back. For example, a watch seeing a flag of true skips dispatch, and a
            // phone seeing a flag of false does the same.
            if(isWatchApp && senderAtWatch || !isWatchApp && !senderAtWatch) {
              if(isWatchApp) {
                // Only a watch records the size of its own outgoing item, under the action name,
                // with zero received.
                String action = dataItem.getUri().getPathSegments().get(0);
                if (!TextUtils.isEmpty(action)) {
                  Intent intent = new Intent();
                  intent.setAction("com.motorola.loop.analytics.ProxyStats");
                  intent.setPackage(this.getPackageName());
                  Bundle bundle = new Bundle();
                  bundle.putString("app", action);
                  bundle.putLong("send", (long) dataItem.getData().length);
                  bundle.putLong("recv", 0L);
                  intent.putExtras(bundle);
                  this.startService(intent);
                }
              }
            } else {
              // The item came from the other side, so it is dispatched.
              this.onReceiveData(dataItem);
            }
          }
        } else if(event.getType() == DataEvent.TYPE_DELETED) {
          // Deletions, including those this service makes in onReceiveData, are only logged.
          this.onDeleteData(dataItem);
        }
      }

      return;
    }
  }

  private boolean dataItemFromWatch(DataItem item) {
    DataMap map = DataMap.fromByteArray(item.getData());
    // A missing flag reads as false, so an item without one counts as written by the phone.
    return map != null && map.getBoolean("data_sender_from_watch");
  }

  public void onMessageReceived(MessageEvent messageEvent) {
    Log.d("TransportListenerSrvc", "onMessageReceived: " + messageEvent.getPath());
    // The path is parsed as a URI to take its first segment; for example, "/a.b.ACTION/x" gives
    // "a.b.ACTION".
    Uri.Builder parser = new Uri.Builder();
    parser.path(messageEvent.getPath());
    Uri uri = parser.build();
    String action = uri.getPathSegments().get(0);
    Log.d("TransportListenerSrvc", "Message action: " + action);
    if(!TextUtils.isEmpty(action)) {
      // On a watch, any of these six actions also triggers an in-process "Connected" broadcast.
      if(this.isWatch() && (action.equals("com.motorola.loop.battery")
          || action.equals("com.motorola.omni.ACTION_HANDLE_DATA")
          || action.equals("com.motorola.loop.watchface.inner")
          || action.equals("com.motorola.loop.watchface.complication")
          || action.equals("com.motorola.loop.watchface.start")
          || action.equals("com.motorola.loop.serial"))) {
        Intent intent = new Intent("com.motorola.loop.Connected");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
      }

      // The start action opens the configuration activity on either side, and is not forwarded as
      // a broadcast.
      if(action.equals("com.motorola.loop.watchface.start")) {
        Intent launchIntent = new Intent();
        launchIntent.setAction("com.motorola.loop.CONFIG_CUSTOM");
        launchIntent.addCategory("com.google.android.wearable.watchface.category.COMPANION_CONFIGURATION");
        launchIntent.setComponent(new ComponentName("com.motorola.targetnotif", "com.motorola.loop.ui.signin.LauncherActivity"));
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
          this.startActivity(launchIntent);
        } catch (ActivityNotFoundException e) {
          Log.i("TransportListenerSrvc", "Activity not found", e);
        } catch (Exception ex) {
          Log.d("TransportListenerSrvc", "caught exception", ex);
        }
      } else {
        // Wraps the message path and bytes in a PutDataRequest, so receivers read the same extra
        // as for data items.
        PutDataMapRequest mapRequest = PutDataMapRequest.create(messageEvent.getPath());
        PutDataRequest request = mapRequest.asPutDataRequest();
        request.setData(messageEvent.getData());
        // The phone passes every non-start message to the calendar receiver before broadcasting
        // it.
        if(!this.isWatch()) {
          CalendarDataReceiver.updateWatchFace(request, this);
        }
        Intent messageIntent = new Intent(action);
        messageIntent.putExtra("data_item_changed", request);
        // Adds the sending node's id, which intents built from data items do not carry.
        messageIntent.putExtra("source_node_id", messageEvent.getSourceNodeId());
        if(action.equals("com.motorola.loop.analytics.ACTION_COMPLICATION_STATS")) {
          // As with data items, stats messages are forwarded only on the phone, after the checkin
          // service start broadcast.
          if(!this.isWatch()) {
            Intent startintent = new Intent("com.motorola.loop.analytics.ACTION_START_CHECKIN_SERVICE");
            startintent.setPackage(this.getPackageName());
            this.sendBroadcast(startintent);
            messageIntent.setPackage(this.getPackageName());
            this.sendBroadcast(messageIntent);
          }
        } else {
          messageIntent.setPackage(this.getPackageName());
          this.sendBroadcast(messageIntent);
        }
      }
    }

  }
}

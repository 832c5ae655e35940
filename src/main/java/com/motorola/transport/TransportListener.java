/*
 * Turns wearable data-layer events, messages and peer connection changes into Android intents for
 * the rest of the app, and acts differently on the watch and on the phone as TransportHandler
 * reports. Data-change events are sorted by a sender flag kept in each item's data map. Items
 * written by this same side only produce size statistics, and only on the watch. Items from the
 * other side go through onReceiveData, which rebroadcasts them and then deletes them from the data
 * layer. Messages are wrapped in a PutDataRequest, so receivers read the same "data_item_changed"
 * extra for both.
 */
package com.motorola.transport;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.PhoneIdentificationIntentService;
import com.motorola.loop.utils.Log;
import com.motorola.motoproxy.calendar.CalendarDataReceiver;

public class TransportListener {
    private static final String TAG = "TransUtility";

    private static final String ACTION_WATCH_FACE = "com.motorola.loop.watchface.inner";
    private static final String ACTION_WATCHFACE_COMPLICATION = "com.motorola.loop.watchface.complication";

    //Strings for intents
    private static final String ACTION_START_ACTIVITY = "com.motorola.loop.watchface.start";
    private static final String ACTION_SEND_SERIAL = "com.motorola.loop.serial";
    private static final String ACTION_CONNECTED = "com.motorola.loop.Connected";
    private static final String ACTION_BATTERY_UPDATE = "com.motorola.loop.battery";
    private static final String ACTION_OMNI_UPDATE= "com.motorola.omni.ACTION_HANDLE_DATA";
    /**
     * Boolean key in each item's data map, where true marks an item written by the watch;
     * dataItemFromWatch reads it, and onReceiveData strips it before rebroadcasting.
     */
    private static final String FLAG_DATA_SENDER = "data_sender_from_watch";

    private Context mContext;
    /**
     * Created with false as its second argument; onReceiveData deletes handled items through it
     * only while it reports being connected, and the hosting service does the connecting.
     */
    private ApiClient mApiClient;

    private static final String ACTION_PROXY_STATS =
            "com.motorola.loop.analytics.ProxyStats";

    private static final String ACTION_CONN_STATS =
            "com.motorola.loop.analytics.ConnStats";


    /**
     * Instantiates a new TransportListener.
     *
     * @param context the context
     */
    public TransportListener(Context context) {
        this.mContext = context;
        mApiClient = new ApiClient(mContext, false);
    }

    public ApiClient getApiClient() {
        return mApiClient;
    }

    /**
     * Handles an item written by the other side. Its first path segment becomes the intent action,
     * so an item at /com.motorola.omni.ACTION_HANDLE_DATA/x goes out as a
     * com.motorola.omni.ACTION_HANDLE_DATA broadcast; the URI must have at least one segment for
     * get(0).
     */
    public void onReceiveData(DataItem dataItem) {
        String action = dataItem.getUri().getPathSegments().get(0);
        Log.d(TAG, "onReceiveData: " + dataItem.getUri().getPath());

        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.createFromDataMapItem(dataMapItem);
            // Removing the flag from the copied map means receivers see only the payload keys; the
            // item held in the data layer is not rewritten here.
            putDataMapRequest.getDataMap().remove(FLAG_DATA_SENDER);

            // Copy the data item to send it back to the target process
            PutDataRequest dataRequest = putDataMapRequest.asPutDataRequest();

            // The request carries the received item's payload, without the sender flag.
            dataRequest.setData(putDataMapRequest.getDataMap().toByteArray());

            intent.putExtra("data_item_changed", dataRequest);

            // Watch-face updates stay in-process through LocalBroadcastManager, while the generic
            // branch sends broadcasts limited to this app's package.
            if (action.equals(ACTION_WATCH_FACE)) {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            } else if(action.equals(ACTION_START_ACTIVITY)) {
                // For this action the data is not forwarded; the companion configuration activity
                // is opened instead, with FLAG_ACTIVITY_NEW_TASK since the context need not be an
                // activity, and launch failures are only logged.
                Intent startIntent = new Intent();
                startIntent.setAction("com.motorola.loop.CONFIG_CUSTOM");
                startIntent.addCategory("com.google.android.wearable.watchface.category.COMPANION_CONFIGURATION");
                startIntent.setComponent(new ComponentName("com.motorola.targetnotif",
                        "com.motorola.loop.ui.signin.LauncherActivity"));
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mContext.startActivity(startIntent);
                } catch (ActivityNotFoundException e) {
                    Log.i(TAG, "Activity not found", e);
                } catch (Exception e) {
                    Log.d(TAG, "caught exception", e);
                }
            }
            else if (action.equals("com.motorola.loop.analytics.ACTION_COMPLICATION_STATS")) {
                // Complication statistics are handled only on the phone: the check-in service
                // start broadcast goes first, then the data itself, and on the watch the item is
                // dropped.
                if(!isWatch()) {
                    Intent serviceIntent = new Intent("com.motorola.loop.analytics.ACTION_START_CHECKIN_SERVICE");
                    mContext.sendBroadcast(serviceIntent);
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                }
            } else {
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
            }

            // Report received data size to the proxy stats service
            if (isWatch()) {
                // The size comes from the item's original bytes, sender flag included, and "send"
                // is 0 because this is received traffic.
                byte[] data = dataItem.getData();
                String tag = dataItem.getUri().getPath();
                if (data != null && tag != null) {
                    Intent wpsIntent = new Intent();
                    wpsIntent.setAction(ACTION_PROXY_STATS);
                    wpsIntent.setPackage(mContext.getPackageName());
                    Bundle b = new Bundle();
                    b.putString("app", tag);
                    b.putLong("send", 0);
                    b.putLong("recv", (long) data.length);
                    wpsIntent.putExtras(b);
                    mContext.startService(wpsIntent);
                }
            }

            //Delete data that's synced and process
            if ((mApiClient != null) && mApiClient.isConnected()) {
                mApiClient.deleteDataItems(dataItem.getUri());
            }
        }
    }

    /**
     * The monitor is told before the side-specific work here, whereas onPeerDisconnected tells it
     * afterwards.
     */
    public void onPeerConnected(Node peer) {
        ConnectionStatusMntr.onConnected(mContext, peer);

        if (isWatch()) {
            // Notify the proxy stats service of the connection event
            Intent intent2 = new Intent();
            intent2.setAction(ACTION_CONN_STATS);
            intent2.setPackage(mContext.getPackageName());
            Bundle b2 = new Bundle();
            b2.putBoolean("conn", true);
            intent2.putExtras(b2);
            mContext.startService(intent2);
            PhoneIdentificationIntentService.actionPhoneConnected(mContext);
        } else {
            CalendarDataReceiver.onConnected(true, mContext);
        }
    }

    public void onPeerDisconnected(Node peer) {

        if (isWatch()) {
            // Notify the proxy stats service of the disconnection event
            Intent intent2 = new Intent();
            intent2.setAction(ACTION_CONN_STATS);
            intent2.setPackage(mContext.getPackageName());
            Bundle b2 = new Bundle();
            b2.putBoolean("conn", false);
            intent2.putExtras(b2);
            mContext.startService(intent2);
        } else {
            CalendarDataReceiver.onConnected(false, mContext);
        }

        ConnectionStatusMntr.onDisconnected(mContext, peer);

    }

    /**
     * Compares the sender flag with isWatch to spot this side's own writes: on the watch a true
     * flag means its own write, on the phone a false or absent flag does. Example: the phone sees
     * a flag of true, the sides differ, and onReceiveData runs. Changed items with null data are
     * ignored.
     */
    public void onDataChanged(DataEvent event) {
        DataItem dataItem = event.getDataItem();

        if (event.getType() == DataEvent.TYPE_CHANGED) {
            if (dataItem.getData() != null) {

                boolean dataFromWatch = dataItemFromWatch(dataItem);
                boolean isWatch = isWatch();

                // Data sent by this side: only report stats; otherwise process it
                if ((isWatch && dataFromWatch) || (!isWatch && !dataFromWatch)) {
                    // Own writes on the phone produce nothing; on the watch the first path segment
                    // labels the sent-bytes statistic and "recv" stays 0.
                    if (isWatch) {
                        String tag = dataItem.getUri().getPathSegments().get(0);
                        if (!TextUtils.isEmpty(tag)) {
                            // Report sent data size to the proxy stats service
                            Intent wpsIntent = new Intent();
                            wpsIntent.setAction(ACTION_PROXY_STATS);
                            wpsIntent.setPackage(mContext.getPackageName());
                            Bundle b = new Bundle();
                            b.putString("app", tag);
                            b.putLong("send", (long) dataItem.getData().length);
                            b.putLong("recv", 0);
                            wpsIntent.putExtras(b);
                            mContext.startService(wpsIntent);
                        }
                    }
                } else {
                    onReceiveData(dataItem);
                }
            }
        } else if (event.getType() == DataEvent.TYPE_DELETED) {
            // Deletions, including those made by onReceiveData, reach onDeleteData, which only
            // logs them.
            onDeleteData(dataItem);
        }
    }

    public void onMessageReceived(MessageEvent messageEvent) {
        // The message path is parsed through a Uri so its first segment can serve as the action,
        // as it does for data items.
        Uri.Builder builder = new Uri.Builder();
        builder.path(messageEvent.getPath());
        // Extract the URI from the messageEvent
        Uri uri = builder.build();
        String action = uri.getPathSegments().get(0);

        Log.d(TAG, "Message action: " + action);

        if (!TextUtils.isEmpty(action)) {
            // On the watch, any of these actions arriving shows the phone is reachable, so a local
            // ACTION_CONNECTED broadcast goes out before the action is handled.
            if (isWatch() && (action.equals(ACTION_BATTERY_UPDATE) || action.equals(ACTION_OMNI_UPDATE) ||
                    action.equals(ACTION_WATCH_FACE) || action.equals(ACTION_WATCHFACE_COMPLICATION) ||
                    action.equals(ACTION_START_ACTIVITY) || action.equals(ACTION_SEND_SERIAL))) {

                Intent connectedIntent = new Intent(ACTION_CONNECTED);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(connectedIntent);
            }

            if (action.equals(ACTION_START_ACTIVITY)) {
                Intent intent = new Intent();
                intent.setAction("com.motorola.loop.CONFIG_CUSTOM");
                intent.addCategory("com.google.android.wearable.watchface.category.COMPANION_CONFIGURATION");
                intent.setComponent(new ComponentName("com.motorola.targetnotif",
                        "com.motorola.loop.ui.signin.LauncherActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.i(TAG, "Activity not found", e);
                } catch (Exception e) {
                    Log.d(TAG, "caught exception", e);
                }
            } else {
                // Wraps the raw message bytes in a request at the message path, giving receivers
                // the same extra type as onReceiveData. Unlike data items, the source node id is
                // added and nothing is deleted afterwards.
                PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(messageEvent.getPath());
                PutDataRequest dataRequest = putDataMapRequest.asPutDataRequest();
                dataRequest.setData(messageEvent.getData());
                // Only the phone hands the request to the calendar receiver, and it does so for
                // every action except the configuration launch.
                if (!isWatch()) {
                    CalendarDataReceiver.updateWatchFace(dataRequest, mContext);
                }
                Intent intent = new Intent(action);
                intent.putExtra("data_item_changed", dataRequest);
                intent.putExtra("source_node_id", messageEvent.getSourceNodeId());
                if(action.equals("com.motorola.loop.analytics.ACTION_COMPLICATION_STATS")) {
                    if(!isWatch()) {
                        Intent serviceIntent = new Intent("com.motorola.loop.analytics.ACTION_START_CHECKIN_SERVICE");
                        mContext.sendBroadcast(serviceIntent);
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(intent);
                    }
                } else {
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                }
            }
        }
    }

    private boolean isWatch() {
        // The side is looked up from the TransportHandler singleton on every call rather than
        // stored in this class.
        return (TransportHandler.getInstance(mContext).isWatch());
    }

    private void onDeleteData(DataItem dataItem) {
        Log.d(TAG, "onDeleteData: " + dataItem.getUri());
    }

    private boolean dataItemFromWatch(DataItem dataItem) {
        // Parses the item bytes as a DataMap; a missing flag reads as false, so such items count
        // as written by the phone.
        DataMap dataMap = DataMap.fromByteArray(dataItem.getData());
        return dataMap != null && dataMap.getBoolean(FLAG_DATA_SENDER);
    }
}

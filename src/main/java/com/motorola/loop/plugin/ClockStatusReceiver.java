/*
 * Updates stored watch records from two kinds of broadcast. A connection broadcast carries a
 * connected flag and a peer id. The matching device gets its seen flag, connection state and
 * last-seen date updated, and ConnectService sends a serial request when the device is unknown or
 * still has no serial. Every other action carries a serialized DataMap with a Bluetooth address.
 * The device found by that address is marked connected and its wearable node id refreshed, then
 * battery or serial data is applied and the record saved.
 */
package com.motorola.loop.plugin;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.util.Log;

import java.util.Date;

/**
 * Receive watch status change broadcast
 */
public class ClockStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "LoopUI." + ClockStatusReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "handle action: " + action);

        // Only the data-item branch below reads dataReq; the connection branch works from the
        // intent's own extras.
        PutDataRequest dataReq = (PutDataRequest) intent.getParcelableExtra("data_item_changed");
        ContentResolver resolver = context.getContentResolver();

        if ("com.motorola.motoproxy.connection".equals(action)) {
            Log.d(TAG, "check for serial and request it");
            // Without status_update there is no way to tell connected from disconnected, so
            // nothing is changed.
            if (!intent.hasExtra("status_update")) {
                Log.e(TAG, "No connection extra found");
            } else {
                boolean connected = intent.getBooleanExtra("status_update", false);
                String peerId = intent.getStringExtra("peer_id");
                Log.d(TAG, "connected status: " + connected + " peer: " + peerId);
                Device<XClockProduct.XClockDeviceBundle> device
                        = XClockProduct.getXClockDeviceFromNodeId(resolver, peerId);
                // No stored record matches the peer id, so nothing is saved here; only a serial
                // request is started.
                if (device == null) {
                    Log.d(TAG, "haven't paired this device with a BT addr yet... (" + peerId + ")");
                    sendSerialRequest(context);
                } else {
                    device.fastBundle.seen = connected;
                    device.connectionState = connected ? ConnectionState.CONNECTED
                            : ConnectionState.DISCONNECTED;
                    device.lastSeenDate = new Date();
                    // A connected device with a null or empty serial triggers another request; a
                    // disconnected device is saved without one.
                    if (connected && TextUtils.isEmpty(device.productBundle.serialNum)) {
                        sendSerialRequest(context);
                    }
                    device.save(resolver);
                }
            }
        } else {
            // Any action other than the connection action is treated as a data-item broadcast
            // whose payload is a serialized DataMap.
            DataMap dataMap = DataMap.fromByteArray(dataReq.getData());
            if (dataMap == null) {
                Log.e(TAG, "No data provided for action: " + action);
            } else {
                String btAddress = dataMap.getString("bt_address");
                if (btAddress == null) {
                    Log.e(TAG, "Null value returned from watch for btAddress");
                } else {
                    Device<XClockProduct.XClockDeviceBundle> xClockDevice =
                            XClockProduct.getXClockDevice(resolver, btAddress);

                    Log.d(TAG, "Got a device? " + xClockDevice);
                    if (xClockDevice == null) {
                        Log.e(TAG, "xClockDevice should never be null by this point");
                    } else {
                        // Any data item counts as proof the watch is connected, but these changes
                        // reach storage only on the battery and serial actions, because every
                        // other action returns before the save.
                        xClockDevice.fastBundle.seen = true;
                        xClockDevice.connectionState = ConnectionState.CONNECTED;
                        xClockDevice.lastSeenDate = new Date();

                        {
                            // The id of the node that sent the item replaces the stored one when
                            // it is unset or differs, so afterwards the stored value always equals
                            // the sent id.
                            String id = intent.getStringExtra("source_node_id");
                            Log.v(TAG, "Source node: " + id);
                            Log.v(TAG, "Existing id: " + xClockDevice.productBundle.wearableNodeId);
                            if (xClockDevice.productBundle.wearableNodeId == null) {
                                xClockDevice.productBundle.wearableNodeId = id;
                            } else if (!xClockDevice.productBundle.wearableNodeId.equals(id)) {
                                Log.e(TAG, "The wearable node ID changed");
                                xClockDevice.productBundle.wearableNodeId = id;
                            }
                        }

                        if ("com.motorola.loop.battery".equals(action)) {
                            int currentLevel = dataMap.getInt("level", -1);
                            int scale = dataMap.getInt("scale", -1);

                            if (btAddress == null) {
                                Log.e(TAG, "no bluetooth address received from battery action");
                                return;
                            }

                            // The level is stored as a fraction, so level 45 with scale 100 stores
                            // 0.45; a missing or zero scale leaves the old value in place.
                            if (scale > 0) {
                                float level = (float) currentLevel / (float) scale;
                                Log.d(TAG, String.format("Battery of watch is %.2f%%", level));
                                xClockDevice.fastBundle.batteryLevel = level;
                            }
                        } else if ("com.motorola.loop.serial".equals(action)) {
                            String serialNum = dataMap.getString("serial");
                            String btName = dataMap.getString("bt_name");
                            String productName = dataMap.getString("product_name");

                            Log.d(TAG, String.format(
                                    "serial: %s, %s, %s ___ %s",
                                    serialNum, btName, btAddress, productName));

                            // The serial is assigned before the null check, but a null serial
                            // returns early, so that value is never saved.
                            xClockDevice.productBundle.serialNum = serialNum;
                            if (serialNum != null) {
                                // Provisioning starts only once a serial is known, and the device
                                // is saved after it below.
                                XClockProduct.provisionWatch(context, xClockDevice);
                            } else {
                                Log.e(TAG, "serial response is null");
                                return;
                            }

                        } else {
                            Log.w(TAG, "Unknown action received: " + action);
                            return;
                        }

                        // save
                        xClockDevice.save(resolver);
                    }
                }
            }
        }
    }

    // the serial request is sent from a background service
    private void sendSerialRequest(Context context) {
        // The work goes to ConnectService, an IntentService, so XClockProduct.sendSerialRequest
        // runs on its worker thread instead of inside onReceive.
        Intent serialIntent = new Intent(context, ConnectService.class);
        serialIntent.setClass(context, ConnectService.class);
        context.startService(serialIntent);
    }

    /**
     * Handles each start intent on the IntentService worker thread, using it only for logging; the
     * service stops itself once its queue is empty.
     */
    public static class ConnectService extends IntentService {

        public ConnectService() {
            super("ConnectService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            Log.v(TAG, "Service-onHandleIntent: " + intent);
            XClockProduct.sendSerialRequest(getApplicationContext());
        }
    }
}

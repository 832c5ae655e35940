/*
 * Keeps the phone's stored record of each watch in step with broadcasts from the watch side. Boot
 * and package-replace events only start serial and battery requests. Connection broadcasts look
 * the watch up by node id, then update its seen flag, connection state, time and location, and ask
 * for the serial when it is unknown. Any other action is treated as a data-item reply carrying a
 * DataMap keyed by Bluetooth address: battery replies set the battery fraction, and serial replies
 * fill in serial, product name and SDK version and then start provisioning. Changes are made in
 * memory first and then persisted with save, which is skipped for replies that fail validation.
 */
package com.motorola.loop.plugin.xclockplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.loop.ILoopAppHack;
import com.motorola.loop.MotoProxyClient;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.Device;
import com.motorola.loop.plugin.xclockplugin.products.XClockProduct;
import com.motorola.loop.util.Log;
import com.motorola.transport.TransportHandler;

import java.util.Date;

/**
 * Receives callbacks from the Watch (XClock) app
 */
public class ClockStatusReceiver extends BroadcastReceiver {

    private static final String TAG = ClockStatusReceiver.class.getSimpleName();

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        // Phone and watch share one manifest; on the watch these actions are its own requests.
        if (TransportHandler.getInstance(context).isWatch()) {
            return;
        }
        String action = intent.getAction();
        Log.d(TAG, "handle action: " + action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // init and start TransportHandler
            TransportHandler.getInstance(context);
            // also initialize connection status
            MotoProxyClient.sendSerialRequest(context);
            MotoProxyClient.sendBatteryRequest(context);
        } else if ("com.motorola.motoproxy.connection".equals(action)) {
            Log.d(TAG, "check for serial and request it");

            // Without status_update the connected flag cannot be told apart from its false
            // default, so the broadcast is dropped.
            if (!intent.hasExtra("status_update")) {
                Log.e(TAG, "No connection extra found");
                return;
            }

            boolean connected = intent.getBooleanExtra("status_update", false);
            String peerId = intent.getStringExtra("peer_id");
            Log.d(TAG, "connected status: " + connected + " peer: " + peerId);

            // This lookup is by Wear node id, so a null result means no stored record carries this
            // node id yet.
            Device<XClockProduct.XClockDeviceBundle> d = XClockProduct.getXClockDeviceFromNodeId(context, peerId);
            if (d == null) { // we haven't learned the serial # for this device yet
                Log.d(TAG, "haven't paired this device with a BT addr yet... (" + peerId + ")");
                if (connected) {
                    // Ask for the serial number only if the device is nearby
                    boolean isNearby = intent.getBooleanExtra("peer_isnearby", true);
                    // peer_isnearby defaults to true when absent, so only an explicit false
                    // suppresses the serial request.
                    if (isNearby) {
                        MotoProxyClient.sendSerialRequest(context);
                    }
                }
            } else {
                if (connected) {
                    // The nag helper decides for itself whether to show anything, so it can be
                    // called on every connect.
                    NagUtil.showLaunchMotoConnectNagNotification(context);
                    MotoProxyClient.sendBatteryRequest(context);
                }
                // These fields are written for both connect and disconnect, so a disconnect also
                // stamps lastSeenDate and location.
                d.fastBundle.seen = connected;
                d.connectionState = connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
                d.lastSeenDate = new Date();
                d.slowBundle.lastSeenLocation = ((ILoopAppHack) context.getApplicationContext()).getLocation();
                // Provisioning needs both a serial and a product name, and it runs only while
                // deviceId is still null, so an already provisioned watch is not sent again.
                if (!TextUtils.isEmpty(d.productBundle.serialNum) && !TextUtils.isEmpty(d.productBundle.productName)) {
                    // we have serial and product name
                    if (d.productBundle.deviceId == null) {
                        XClockProduct.provisionWatch(context, d);
                    }
                } else {
                    // we don't have serial and product name, and we are connected...
                    if (connected) {
                        MotoProxyClient.sendSerialRequest(context);
                    }
                }
                // The record is saved on every connection broadcast for a known device, whether or
                // not a provisioning or serial request happened.
                d.save(context);
            }
        } else {
            // handle normal callback
            PutDataRequest putData = intent.getParcelableExtra("data_item_changed");
            // The payload arrives as a PutDataRequest whose raw bytes are decoded into a DataMap.
            DataMap dataMap = DataMap.fromByteArray(putData.getData());

            if (dataMap == null) {
                Log.e(TAG, "No data provided for action: " + action);
                return;
            }
            // This flag is cleared by a null serial or an unknown action; when it is false, the
            // in-memory changes to d are not saved.
            boolean validResponse = true;

            String btAddress = dataMap.getString("bt_address");
            if (btAddress == null) {
                Log.e(TAG, "Null value returned from watch for btAddress");
            } else {
                // Here the device is found by Bluetooth address, unlike the connection branch,
                // which uses the node id.
                Device<XClockProduct.XClockDeviceBundle> d = XClockProduct.getXClockDevice(context, btAddress);

                Log.d(TAG, "Got a device? " + d);
                if (d == null) {
                    Log.d(TAG, "xClockDevice has not been found by bluetooth yet.");
                } else {
                    d.fastBundle.seen = true;
                    d.connectionState = ConnectionState.CONNECTED;
                    d.lastSeenDate = new Date();
                    d.slowBundle.lastSeenLocation =
                            ((ILoopAppHack) context.getApplicationContext()).getLocation();

                    final String sourceId = intent.getStringExtra("source_node_id");
                    Log.v(TAG, "Source node: " + sourceId);
                    Log.v(TAG, "Existing id: " + d.productBundle.wearableNodeId);

                    // The sending node id is recorded so that later connection broadcasts, which
                    // look devices up by node id, can find this device.
                    if (d.productBundle.wearableNodeId == null) {
                        d.productBundle.wearableNodeId = sourceId;
                    } else if (!d.productBundle.wearableNodeId.equals(sourceId)) {
                        Log.e(TAG, "The wearable node ID changed");
                        d.productBundle.wearableNodeId = sourceId;
                    }

                    if ("com.motorola.loop.battery".equals(action)) {
                        // Missing keys give -1, and the scale > 0 check then skips the update; for
                        // example, level 45 and scale 100 store 0.45, a fraction rather than a
                        // percent.
                        int level = dataMap.getInt("level", -1);
                        int scale = dataMap.getInt("scale", -1);
                        if (scale > 0) {
                            float batteryLevel = (float) level / scale;
                            Log.d(TAG, String.format("Battery of watch is %.2f%%", batteryLevel));
                            d.fastBundle.batteryLevel = batteryLevel;
                        }
                    } else if ("com.motorola.loop.serial".equals(action)) {
                        String serial = dataMap.getString("serial");
                        String btName = dataMap.getString("bt_name");
                        String productName = dataMap.getString("product_name");
                        // getInt without a default yields 0 when the key is absent.
                        int wearSDKVersion = dataMap.getInt("wear_sdk_version");
                        Log.d(TAG, String.format(
                                "serial: %s, %s, %s ___ %s", serial, btName, btAddress, productName));
                        d.productBundle.serialNum = serial;
                        d.productBundle.productName = productName;
                        d.productBundle.wearSDKVersion = wearSDKVersion;
                        // Serial, product name and SDK version are already set on d, but with a
                        // null serial they stay unsaved because validResponse goes false.
                        if (serial == null) {
                            // no serial reported, so we just fail here....
                            Log.e(TAG, "serial response is null");
                            validResponse = false;
                        } else {
                            // Provisioning here runs without checking deviceId, unlike the
                            // connection branch.
                            XClockProduct.provisionWatch(context, d);
                        }
                    } else {
                        Log.w(TAG, "Unknown action received: " + action);
                        validResponse = false;
                    }
                    if (validResponse) {
                        d.save(context);
                    }
                }
            }
        }
    }
}

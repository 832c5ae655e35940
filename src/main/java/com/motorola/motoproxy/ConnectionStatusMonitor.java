/*
 * Sends a connection-state change for a wearable peer as a broadcast limited to this app's own
 * package. onConnected and onDisconnected differ only in the boolean they pass.
 */
package com.motorola.motoproxy;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.Node;

public class ConnectionStatusMonitor {
    private static final String TAG = "MotoProxyService";
    public static final String CONNECTION_STATUS_ACTION = "com.motorola.motoproxy.connection";
    public static final String STATUS_UPDATE = "status_update";
    public static final String PEER_ID = "peer_id";
    public static final String PEER_DISPLAY_NAME = "peer_display_name";

    public static void onConnected(Context context, Node node) {
        broadcastConnectionStatus(true, context, node);
    }
    public static void onDisconnected(Context context, Node node) {
        broadcastConnectionStatus(false, context, node);
    }

    /**
     * Does nothing when context is null. A null node still sends the broadcast, but without the
     * peer id and display name extras, so receivers must allow for those being absent.
     */
    private static void broadcastConnectionStatus(boolean status, Context context, Node node) {
        if (context != null) {
            Intent intent = new Intent(CONNECTION_STATUS_ACTION);
            intent.putExtra(STATUS_UPDATE, status);
            if (node != null) {
                intent.putExtra(PEER_ID, node.getId());
                intent.putExtra(PEER_DISPLAY_NAME, node.getDisplayName());
            }
            // Setting the package means only receivers inside this application get the intent.
            intent.setPackage(context.getPackageName());

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "ConnectionStatusMonitor:connected:" + status);
            }

            context.sendBroadcast(intent);
        }
    }
}

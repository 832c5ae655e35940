/*
 * Announces wearable peer connects and disconnects as one broadcast action whose boolean
 * "status_update" extra tells them apart. Both entry points share one builder that adds the peer's
 * id, display name and nearby flag only when a peer is given. Nothing is sent when the context is
 * null.
 */
package com.motorola.transport;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.Node;

public class ConnectionStatusMntr {
  public static void onConnected(Context context, Node peer) {
    broadcastConnectionStatus(true, context, peer);
  }

  public static void onDisconnected(Context context, Node peer) {
    broadcastConnectionStatus(false, context, peer);
  }

  private static void broadcastConnectionStatus(boolean status, Context context, Node peer) {
    if(context != null) {
      Intent intent = new Intent("com.motorola.motoproxy.connection");
      intent.putExtra("status_update", status);
      if(peer != null) {
        intent.putExtra("peer_id", peer.getId());
        intent.putExtra("peer_display_name", peer.getDisplayName());
        intent.putExtra("peer_isnearby", peer.isNearby());
      }

      // Limits delivery to receivers in the caller's own package.
      intent.setPackage(context.getPackageName());
      if(Log.isLoggable("ConnectionStatusMntr", Log.DEBUG)) {
        Log.d("ConnectionStatusMntr", "ConnectionStatusMonitor:connected:" + status);
      }

      context.sendBroadcast(intent);
    }
  }
}

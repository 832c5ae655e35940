// Stand-in for Google Play services' MessageEvent (com.google.android.gms.wearable): a message
// received from a node.
package com.google.android.gms.wearable;

public interface MessageEvent {
    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}

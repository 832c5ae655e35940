// Stand-in for Mobvoi's API (com.mobvoi.android.wearable.MessageEvent).
package com.mobvoi.android.wearable;

public interface MessageEvent {
    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}

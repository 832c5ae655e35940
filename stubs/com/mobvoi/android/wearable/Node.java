// Stand-in for Mobvoi's API (com.mobvoi.android.wearable.Node).
package com.mobvoi.android.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}

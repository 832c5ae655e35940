// Stand-in for Google Play services' Node (com.google.android.gms.wearable): a device of the
// wearable network.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}

// Stand-in for Google Play services' CapabilityInfo (com.google.android.gms.wearable): the nodes
// that advertise a capability.
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}

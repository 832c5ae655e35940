// Stand-in for Mobvoi's API (com.mobvoi.android.location.LocationListener).
package com.mobvoi.android.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

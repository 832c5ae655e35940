// Stand-in for Google Play services' DataItem (com.google.android.gms.wearable): a stored item, its
// URI (wear://<source node>/<path>) and bytes.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}

// Stand-in for Mobvoi's API (com.mobvoi.android.wearable.DataItem).
package com.mobvoi.android.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}

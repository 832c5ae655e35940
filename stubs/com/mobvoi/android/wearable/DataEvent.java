// Stand-in for Mobvoi's API (com.mobvoi.android.wearable.DataEvent).
package com.mobvoi.android.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}

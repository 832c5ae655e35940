// Stand-in for Google Play services' DataMapItem (com.google.android.gms.wearable): a data item
// read as a DataMap.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataMapItem {
    private final Uri mUri;
    private final DataMap mDataMap;

    private DataMapItem(DataItem item) {
        mUri = item.getUri();
        mDataMap = item.getData() == null ? new DataMap() : DataMap.fromByteArray(item.getData());
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(dataItem);
    }

    public Uri getUri() {
        return mUri;
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}

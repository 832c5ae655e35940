// Stand-in for Google Play services' PutDataMapRequest (com.google.android.gms.wearable): a path
// and a DataMap; asPutDataRequest() takes the map's bytes as they are at that moment.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {
    private final PutDataRequest mRequest;
    private final DataMap mDataMap = new DataMap();

    private PutDataMapRequest(PutDataRequest request) {
        mRequest = request;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(PutDataRequest.create(path));
    }

    public static PutDataMapRequest createFromDataMapItem(DataMapItem source) {
        PutDataMapRequest request = new PutDataMapRequest(
                PutDataRequest.create(source.getUri().getPath()));
        request.mDataMap.putAll(source.getDataMap());
        return request;
    }

    public Uri getUri() {
        return mRequest.getUri();
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    public PutDataRequest asPutDataRequest() {
        mRequest.setData(mDataMap.toByteArray());
        return mRequest;
    }
}

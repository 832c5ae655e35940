// Stand-in for Mobvoi's API (com.mobvoi.android.wearable.PutDataRequest).
package com.mobvoi.android.wearable;

import android.net.Uri;

public class PutDataRequest {
    private final Uri mUri;
    private byte[] mData;

    private PutDataRequest(Uri uri) {
        mUri = uri;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(new Uri.Builder().scheme("wear").path(path).build());
    }

    public Uri getUri() {
        return mUri;
    }

    public byte[] getData() {
        return mData;
    }

    public PutDataRequest setData(byte[] data) {
        mData = data;
        return this;
    }
}

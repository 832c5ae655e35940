// Stand-in for Google Play services' PutDataRequest (com.google.android.gms.wearable): a data item
// to store (a wear: URI and its bytes), parcelable so the program passes it in intents.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries only a URI and bytes; the real class also holds assets (putAsset, getAssets), which this
 * stub neither stores nor parcels.
 */
public class PutDataRequest implements Parcelable {
    public static final String WEAR_URI_SCHEME = "wear";

    private final Uri mUri;
    private byte[] mData;

    private PutDataRequest(Uri uri) {
        mUri = uri;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(new Uri.Builder().scheme(WEAR_URI_SCHEME).path(path).build());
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

    @Override
    public String toString() {
        return "PutDataRequest[uri=" + mUri + ", dataSz=" + (mData == null ? "null" : mData.length)
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUri.toString());
        dest.writeByteArray(mData);
    }

    public static final Creator<PutDataRequest> CREATOR = new Creator<PutDataRequest>() {
        @Override
        public PutDataRequest createFromParcel(Parcel in) {
            PutDataRequest request = new PutDataRequest(Uri.parse(in.readString()));
            request.mData = in.createByteArray();
            return request;
        }

        @Override
        public PutDataRequest[] newArray(int size) {
            return new PutDataRequest[size];
        }
    };
}

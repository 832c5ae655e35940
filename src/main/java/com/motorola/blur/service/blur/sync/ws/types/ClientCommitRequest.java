/*
 * Parcels a commit request: a message version, an optional message type and data format, a
 * full-sync recovery flag and a byte payload. Each optional string is preceded by a 1/0 presence
 * int that the reader checks before reading it, so both sides must keep the same field order.
 */
package com.motorola.blur.service.blur.sync.ws.types;

import android.os.Parcel;
import android.os.Parcelable;

public class ClientCommitRequest implements Parcelable {

    private Integer mMessageVersion;
    private String mMessageType;
    private String mDataFormat;
    public boolean mRequestFullSyncForRecovery;
    private byte [] mAppData;

    private ClientCommitRequest() {}

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Unboxing requires mMessageVersion to be non-null when writing.
        out.writeInt(mMessageVersion);
        
        if (null == mMessageType) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeString(mMessageType);
        }

        if (null == mDataFormat) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeString(mDataFormat);
        }

        out.writeInt(mRequestFullSyncForRecovery ? 1 : 0);

        // No presence flag is written for the payload, so mAppData must be non-null here.
        out.writeInt(mAppData.length);
        out.writeByteArray(mAppData);
    }

    public static final Parcelable.Creator<ClientCommitRequest> CREATOR
        = new Parcelable.Creator<ClientCommitRequest>() {
        public ClientCommitRequest createFromParcel(Parcel in) {
            ClientCommitRequest res = new ClientCommitRequest();

            res.mMessageVersion = in.readInt();
            
            if (1 == in.readInt()) {
                res.mMessageType = in.readString();
            }

            if (1 == in.readInt()) {
                res.mDataFormat = in.readString();
            }

            res.mRequestFullSyncForRecovery = (0 != in.readInt());

            int length = in.readInt();
            // A negative length, or one larger than the bytes left in the Parcel, is rejected
            // before allocating, so a corrupt prefix of, say, 2,000,000,000 cannot force a huge
            // array.
            if (length < 0 || length > in.dataAvail()) {
                throw new IllegalArgumentException("Invalid app data length: " + length);
            }
            res.mAppData = new byte[length];
            in.readByteArray(res.mAppData);
            
            return res;
        }

        public ClientCommitRequest[] newArray(int size) {
            return new ClientCommitRequest[size];
        }
    };

}

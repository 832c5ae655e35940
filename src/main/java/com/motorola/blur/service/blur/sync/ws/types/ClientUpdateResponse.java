/*
 * Parcels an update response: an optional error code, a status, an optional extended status, two
 * optional anchors, an optional data format, an optional byte payload and a more-data flag.
 * Nullable fields use a 1/0 presence int before their value, and the reader consumes them in the
 * same order, leaving a field null when its marker is not 1. The payload adds a length int after
 * its marker, and mIsMore ends the layout as a 1 or 0 int.
 */
package com.motorola.blur.service.blur.sync.ws.types;

import android.os.Parcel;
import android.os.Parcelable;

public class ClientUpdateResponse implements Parcelable {

    private Integer mWSErrorCode;

    private Integer mStatus;
    private String mExtendedStatus;
    private Long mChangesSinceAnchor;
    private Long mCurrentServerAnchor;
    private String mDataFormat;
    private byte[] mAppData;

    private boolean mIsMore;

    private ClientUpdateResponse() {}

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        if (null == mWSErrorCode) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(mWSErrorCode);
        }

        // mStatus has no presence flag, so it must be non-null here.
        out.writeInt(mStatus);

        if (null == mExtendedStatus) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeString(mExtendedStatus);
        }

        if (null == mChangesSinceAnchor) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeLong(mChangesSinceAnchor);
        }

        if (null == mCurrentServerAnchor) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeLong(mCurrentServerAnchor);
        }

        if (null == mDataFormat) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeString(mDataFormat);
        }
        
        // Unlike the commit request, a null payload is allowed here: it writes only the 0 marker,
        // with no length or bytes.
        if (null == mAppData) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(mAppData.length);
            out.writeByteArray(mAppData);
        }

        if (mIsMore) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
    }

    public static final Parcelable.Creator<ClientUpdateResponse> CREATOR
        = new Parcelable.Creator<ClientUpdateResponse>() {

        public ClientUpdateResponse createFromParcel(Parcel source) {
            ClientUpdateResponse res = new ClientUpdateResponse();

            if (1 == source.readInt()) {
                res.mWSErrorCode = source.readInt();
            }

            res.mStatus = source.readInt();

            if (1 == source.readInt()) {
                res.mExtendedStatus = source.readString();
            }
            
            if (1 == source.readInt()) {
                res.mChangesSinceAnchor = source.readLong();
            }
            
            if (1 == source.readInt()) {
                res.mCurrentServerAnchor = source.readLong();
            }

            if (1 == source.readInt()) {
                res.mDataFormat = source.readString();
            }

            if (1 == source.readInt()) {
                int length = source.readInt();
                // The length is checked against dataAvail before allocation; with 10 bytes left,
                // for example, a length of 50 throws IllegalArgumentException instead of reading
                // past the data.
                if (length < 0 || length > source.dataAvail()) {
                    throw new IllegalArgumentException("Invalid app data length: " + length);
                }
                res.mAppData = new byte[length];
                source.readByteArray(res.mAppData);
            }
            
            // Any nonzero value reads as true, though the writer only emits 1 or 0.
            res.mIsMore = (0 != source.readInt());

            return res;
        }

        public ClientUpdateResponse[] newArray(int size) {
            return new ClientUpdateResponse[size];
        }
    };

}

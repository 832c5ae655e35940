/*
 * Parcels a commit response: an optional web-service error code, a message version, an optional
 * message type, a status, an optional extended status and optional last-client and new-server
 * anchors. Each nullable field is written as a presence int, either 1 followed by the value or 0
 * alone, and the reader mirrors that order, leaving the field null when the marker is not 1.
 */
package com.motorola.blur.service.blur.sync.ws.types;

import android.os.Parcel;
import android.os.Parcelable;

public class ClientCommitResponse implements Parcelable {

    private Integer mWSErrorCode;
    private Integer mMessageVersion;
    private String mMessageType;
    private Integer mStatus;
    private String mExtendedStatus;
    private Long mLastClientAnchor;
    private Long mNewServerAnchor;

    private ClientCommitResponse() {}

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

        // mMessageVersion and mStatus have no presence flag, so both must be non-null before
        // writing or the unboxing throws.
        out.writeInt(mMessageVersion);

        if (null == mMessageType) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeString(mMessageType);
        }

        out.writeInt(mStatus);

        if (null == mExtendedStatus) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeString(mExtendedStatus);
        }

        if (null == mLastClientAnchor) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeLong(mLastClientAnchor);
        }

        if (null == mNewServerAnchor) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeLong(mNewServerAnchor);
        }
    }

    public static final Parcelable.Creator<ClientCommitResponse> CREATOR
        = new Parcelable.Creator<ClientCommitResponse>() {
        public ClientCommitResponse createFromParcel(Parcel in) {
            ClientCommitResponse res = new ClientCommitResponse();

            // A marker of 0 leaves mWSErrorCode null and consumes no further int, so the next read
            // is the message version.
            if (1 == in.readInt()) {
                res.mWSErrorCode = in.readInt();
            }

            res.mMessageVersion = in.readInt();

            if (1 == in.readInt()) {
                res.mMessageType = in.readString();
            }

            res.mStatus = in.readInt();

            if (1 == in.readInt()) {
                res.mExtendedStatus = in.readString();
            }

            // Anchors are written with writeLong, so the reader must use readLong; reading them as
            // ints would shift every later field.
            if (1 == in.readInt()) {
                res.mLastClientAnchor = in.readLong();
            }

            if (1 == in.readInt()) {
                res.mNewServerAnchor = in.readLong();
            }

            return res;
        }

        public ClientCommitResponse[] newArray(int size) {
            return new ClientCommitResponse[size];
        }
    };

}

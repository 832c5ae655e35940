/*
 * Carries an authentication request across a Binder boundary: a byte payload, an optional remote
 * callback, two option bundles, a mode, a level and an optional UUID. The private constructor,
 * reached through CREATOR, reads the fields in exactly the order writeToParcel writes them, with
 * each optional object preceded by a 1/0 presence flag.
 */
package com.motorola.mod;

import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

public class ModAuthRequest implements Parcelable {
    private byte[] data;

    private RemoteCallback callback;

    private Bundle extras;

    private int mode;

    private int level;

    private ParcelUuid uuid;

    private Bundle options;

    /**
     * The leading count doubles as a presence marker: zero or less leaves data null, so an empty
     * array written by the other side arrives as null, not as a zero-length array.
     */
    private ModAuthRequest(Parcel in) {
        int len = in.readInt();
        if (len > 0) {
            byte[] buffer = new byte[len];
            in.readByteArray(buffer);
            data = buffer;
        }

        // A flag of 1 means a RemoteCallback follows; its creator itself yields null if the
        // carried binder is null.
        if (in.readInt() == 1) {
            callback = RemoteCallback.CREATOR.createFromParcel(in);
        }

        if (in.readInt() == 1) {
            extras = Bundle.CREATOR.createFromParcel(in);
        }

        mode = in.readInt();
        level = in.readInt();

        if (in.readInt() == 1) {
            uuid = ParcelUuid.CREATOR.createFromParcel(in);
        }

        if (in.readInt() == 1) {
            options = Bundle.CREATOR.createFromParcel(in);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null and empty payloads both write a count of 0, which the reader turns into null. Any
        // field added here must be read at the same point in the constructor.
        if (data != null && data.length > 0) {
            dest.writeInt(data.length);
            dest.writeByteArray(data);
        } else {
            dest.writeInt(0);
        }

        if (callback != null) {
            dest.writeInt(1);
            callback.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        if (extras != null) {
            dest.writeInt(1);
            extras.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        dest.writeInt(mode);
        dest.writeInt(level);

        if (uuid != null) {
            dest.writeInt(1);
            uuid.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        if (options != null) {
            dest.writeInt(1);
            options.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ModAuthRequest> CREATOR = new Parcelable.Creator<ModAuthRequest>() {
        @Override
        public ModAuthRequest createFromParcel(Parcel in) {
            return new ModAuthRequest(in);
        }

        @Override
        public ModAuthRequest[] newArray(int size) {
            return new ModAuthRequest[size];
        }
    };
}

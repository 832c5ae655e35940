/*
 * Stand-in for ModDevice of the Moto Mods SDK (a device-side library that can't be had): one
 * attached mod as the mod service reports it, with only the members this program calls.
 */
package com.motorola.mod;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * Holds a mod's id, vendor and product numbers and firmware version, and parcels them in that
 * order; the id goes as a string, so a null id comes back as null.
 */
public class ModDevice implements Parcelable {
    private final UUID mUniqueId;
    private final int mVendorId;
    private final int mProductId;
    private final String mFirmwareVersion;

    public ModDevice(UUID uniqueId, int vendorId, int productId, String firmwareVersion) {
        mUniqueId = uniqueId;
        mVendorId = vendorId;
        mProductId = productId;
        mFirmwareVersion = firmwareVersion;
    }

    public UUID getUniqueId() {
        return mUniqueId;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUniqueId == null ? null : mUniqueId.toString());
        out.writeInt(mVendorId);
        out.writeInt(mProductId);
        out.writeString(mFirmwareVersion);
    }

    public static final Parcelable.Creator<ModDevice> CREATOR = new Parcelable.Creator<ModDevice>() {
        @Override
        public ModDevice createFromParcel(Parcel in) {
            String uid = in.readString();
            return new ModDevice(uid == null ? null : UUID.fromString(uid), in.readInt(),
                    in.readInt(), in.readString());
        }

        @Override
        public ModDevice[] newArray(int size) {
            return new ModDevice[size];
        }
    };
}

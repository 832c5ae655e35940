/*
 * Flattens a delegated interface description (name, description, mode, version, protocol and an
 * optional device interface) into a Parcel and rebuilds it. writeToParcel and the private
 * constructor use the same field order, ending in a length slot; the protocol travels as its
 * integer value and is mapped back through ModProtocol.Protocol.toProtocol.
 */
package com.motorola.mod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * {@hide}
 */
public class ModInterfaceDelegation implements Parcelable {

    private String name;

    private String description;

    private int mode;

    private int version;

    private ModProtocol.Protocol protocol;

    private ModDevice.Interface deviceInterface;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Utils.writeNullableString(out, name);
        Utils.writeNullableString(out, description);

        out.writeInt(mode);
        out.writeInt(version);
        // protocol must be non-null here, since its value is read without a check.
        out.writeInt(protocol.getValue());

        if (deviceInterface != null) {
            out.writeInt(1);
            deviceInterface.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }

        // Leave a slot to write the length
        int lenPos = out.dataPosition();
        out.writeInt(0);

        // Every field precedes the slot, so pos - lenPos is only the slot's own width, 4 bytes for
        // one int; that value is patched into the slot and the position is then restored to the
        // end.
        int pos = out.dataPosition();
        out.setDataPosition(lenPos);
        out.writeInt(pos - lenPos);
        out.setDataPosition(pos);
    }

    public static final Creator<ModInterfaceDelegation> CREATOR =
            new Creator<ModInterfaceDelegation>() {
                @Override
                public ModInterfaceDelegation createFromParcel(
                        Parcel in) {
                    return new ModInterfaceDelegation(in);
                }

                @Override
                public ModInterfaceDelegation[] newArray(int size) {
                    return new ModInterfaceDelegation[size];
                }
            };

    private ModInterfaceDelegation(Parcel in) {
        name = Utils.readNullableString(in);
        description = Utils.readNullableString(in);

        mode = in.readInt();
        version = in.readInt();
        protocol = ModProtocol.Protocol.toProtocol(in.readInt());

        if (in.readInt() == 1) {
            deviceInterface = ModDevice.Interface.CREATOR.createFromParcel(in);
        }

        // Java evaluates dataPosition() before readInt(), so with the stored 4 the position
        // becomes the slot start plus 4, exactly past the slot.
        in.setDataPosition(in.dataPosition() + in.readInt());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ModInterfaceDelegation)) {
            return false;
        }
        ModInterfaceDelegation other = (ModInterfaceDelegation) obj;
        // Equality compares name, description, mode, version and protocol only; deviceInterface
        // does not take part. TextUtils.equals treats two null strings as equal.
        return TextUtils.equals(name, other.name) &&
                TextUtils.equals(description, other.description) &&
                mode == other.mode &&
                version == other.version &&
                protocol == other.protocol;
    }
}

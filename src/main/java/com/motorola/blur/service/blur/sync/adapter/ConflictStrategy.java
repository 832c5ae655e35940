package com.motorola.blur.service.blur.sync.adapter;

import android.os.Parcel;
import android.os.Parcelable;

public class ConflictStrategy implements Parcelable {
    public static final Parcelable.Creator<ConflictStrategy> CREATOR = new Parcelable.Creator<ConflictStrategy>() {

        // Returns null instead of throwing when the stored int matches no Types value, so anything
        // reading this from a parcel must handle a null strategy.
        public ConflictStrategy createFromParcel(Parcel in) {
            int conflictStrategyTypeInt = in.readInt();
            ConflictStrategy conflictStrategy = null;
            try {
                Types type = Types.fromValue(conflictStrategyTypeInt);
                conflictStrategy = new ConflictStrategy(type);
            } catch (IllegalArgumentException e) {
                conflictStrategy = null;
            }
            return conflictStrategy;
        }

        public ConflictStrategy[] newArray(int size) {
            return new ConflictStrategy[size];
        }
    };

    /**
     * The int values go over the parcel, so renumbering a constant changes how existing parcels
     * are read back.
     */
    public static enum Types {
        /**
         * the conflict resolution will be performed by the client of the sync
         * adapter, some sort of user dialog for instance
         */
        CUSTOM(0),
        /**
         * the client wants to override the server side data evidently without
         * regards for the server changes those should be lost
         */
        CLIENT_ALWAYS_WINS(1),
        /** the client wants to overide its changes with the server ones */
        SERVER_ALWAYS_WINS(2);

        private int mValue;

        Types(int value) {
            mValue = value;
        }

        /**
         * Matches the stored int, not the ordinal. An unknown value throws
         * IllegalArgumentException.
         */
        public static Types fromValue(int value) {
            for (Types iter : values()) {
                if (iter.mValue == value) {
                    return iter;
                }
            }
            throw new IllegalArgumentException("Invalid value for a conflict strategy type.");
        }

        public int toValue() {
            return mValue;
        }
    }

    private Types mType; 

    public ConflictStrategy(Types type) {
        mType = type;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Only the type's int is written, and createFromParcel maps it back through fromValue.
        out.writeInt(mType.toValue());
    }

}

/*
 * Wraps an IRemoteCallback so it can be passed through a Parcel as a strong binder and compared by
 * that binder's identity. Reading through CREATOR gives a BinderRemoteCallback around the
 * interface from IRemoteCallback.Stub.asInterface, or null when the parcel holds no binder.
 */
package com.motorola.mod;

import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A remote callback.
 * {@hide}
 */
public abstract class RemoteCallback implements Parcelable {
    final IRemoteCallback target;
    final Handler handler = null;

    RemoteCallback(IRemoteCallback target) {
        this.target = target;
    }

    @Override
    public boolean equals(Object otherObj) {
        if (otherObj == null) {
            return false;
        }
        // An argument that is not a RemoteCallback throws ClassCastException at the cast, which is
        // caught and reported as unequal.
        try {
            return target.asBinder().equals(((RemoteCallback) otherObj).target.asBinder());
        } catch (ClassCastException e) {
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same binder object.
        return target.asBinder().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStrongBinder(target.asBinder());
    }

    public static final Creator<RemoteCallback> CREATOR
            = new Creator<RemoteCallback>() {
        @Override
        public RemoteCallback createFromParcel(Parcel in) {
            IBinder target = in.readStrongBinder();
            return target != null ? new BinderRemoteCallback(IRemoteCallback.Stub.asInterface(target))
                    : null;
        }
        @Override
        public RemoteCallback[] newArray(int size) {
            return new RemoteCallback[size];
        }
    };

    /**
     * Concrete subclass used by CREATOR, since RemoteCallback itself is abstract.
     */
    static class BinderRemoteCallback extends RemoteCallback {
        BinderRemoteCallback(IRemoteCallback target) {
            super(target);
        }
    }
}

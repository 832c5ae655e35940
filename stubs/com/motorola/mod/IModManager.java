/*
 * Stand-in for IModManager of the Moto Mods SDK (a device-side library that can't be had): the
 * binder interface of the mod service, with only the call this program makes.
 */
package com.motorola.mod;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IModManager extends IInterface {
    /** Lists the mods the service knows; with onlineOnly, only the attached ones. */
    public List<ModDevice> getModList(boolean onlineOnly) throws RemoteException;

    public static abstract class Stub extends Binder implements IModManager {
        private static final String DESCRIPTOR = "com.motorola.mod.IModManager";
        static final int TRANSACTION_getModList = 0x00000001;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the service itself, any other binder a proxy that
         * forwards the calls to it. A null binder gives null.
         */
        public static IModManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IModManager) {
                return (IModManager) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getModList: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean onlineOnly = data.readInt() != 0;
                    List<ModDevice> result = this.getModList(onlineOnly);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                }

                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IModManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List<ModDevice> getModList(boolean onlineOnly) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(onlineOnly ? 1 : 0);
                    mRemote.transact(TRANSACTION_getModList, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(ModDevice.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

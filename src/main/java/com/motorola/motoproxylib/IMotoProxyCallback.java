/*
 * Binder interface with one call, sendResult, which carries a Bundle that may be null. Stub is the
 * receiving side: it unpacks each transaction and calls sendResult. Proxy is the sending side: it
 * packs the Bundle and blocks until the other side replies.
 */
package com.motorola.motoproxylib;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that MotoProxyIntentService calls with the result Bundle of a send.
 */
public interface IMotoProxyCallback extends IInterface {

    void sendResult(Bundle result) throws RemoteException;

    abstract class Stub extends Binder implements IMotoProxyCallback {
        private static final String DESCRIPTOR = "com.motorola.motoproxylib.IMotoProxyCallback";
        /**
         * Both sides must agree on this code; the Proxy sends it and onTransact dispatches on it.
         */
        static final int TRANSACTION_sendResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMotoProxyCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMotoProxyCallback) {
                return (IMotoProxyCallback) local;
            }
            // A binder from another process is wrapped, so calls go through transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == TRANSACTION_sendResult) {
                // Rejects a parcel that was not written with this interface's token.
                data.enforceInterface(DESCRIPTOR);
                // The leading int is a presence flag, matching the Proxy's writes: 0 means null,
                // and any other value means a Bundle follows.
                Bundle result = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                sendResult(result);
                reply.writeNoException();
                return true;
            }
            // Unknown codes go to Binder, which handles the standard ones.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMotoProxyCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void sendResult(Bundle result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes a two-way call that waits for the reply.
                    mRemote.transact(TRANSACTION_sendResult, data, reply, 0);
                    // Rethrows on this side any exception the receiver wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

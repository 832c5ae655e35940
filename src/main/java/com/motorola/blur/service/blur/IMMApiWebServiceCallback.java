/*
 * Carries a web service response string across processes: a caller holding a remote binder goes
 * through Proxy, which writes the interface token and the string into a parcel and transacts;
 * Stub.onTransact in the receiving process checks the token, reads the string back in the same
 * order and calls wsResponse. asInterface picks between the local object and a Proxy.
 */
package com.motorola.blur.service.blur;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface a client of {@link IMMApiWebService} registers to receive the JSON response of
 * each web service request.
 */
public interface IMMApiWebServiceCallback extends IInterface {
    public void wsResponse(String response) throws RemoteException;

    public static abstract class Stub extends Binder implements IMMApiWebServiceCallback {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.IMMApiWebServiceCallback";
        /**
         * Shared by Proxy and onTransact; 1 equals IBinder.FIRST_CALL_TRANSACTION, the first code
         * free for interface methods.
         */
        static final int TRANSACTION_wsResponse = 0x00000001;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Lets queryLocalInterface in asInterface find this object, so in-process callers skip
            // parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the callback itself, any other binder a proxy that
         * forwards the calls to it. A null binder gives null.
         */
        public static IMMApiWebServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMMApiWebServiceCallback) {
                return (IMMApiWebServiceCallback) iin;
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
                case TRANSACTION_wsResponse: {
                    // Fails the call when the token written by writeInterfaceToken is not
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the Proxy's write order: token, then string.
                    String response = data.readString();
                    this.wsResponse(response);
                    reply.writeNoException();
                    return true;
                }

                // Answers descriptor queries such as IBinder.getInterfaceDescriptor.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Other codes fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMMApiWebServiceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void wsResponse(String response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(response);
                    // Flags 0 make a blocking call that waits for the reply, not a one-way call.
                    mRemote.transact(TRANSACTION_wsResponse, data, reply, 0);
                    // Rethrows here an exception the receiving side wrote into the reply.
                    reply.readException();
                } finally {
                    // Runs even when transact throws, so both parcels always go back to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

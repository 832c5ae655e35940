/*
 * Defines a one-method binder callback that delivers a WSResponseParcel and returns a boolean.
 * Stub decodes the incoming transaction and calls the implementation, while Proxy encodes the same
 * call on the sending side. The two must agree on the layout: an interface token, a presence flag,
 * the parcel body, and then a reply with an exception header and an int result.
 */
package com.motorola.blur.service.blur;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWSRequestCallback extends IInterface {
    /**
    the actual functionality exposed by the AIDL file.
    */
    public boolean handleResponse(WSResponseParcel respParcel) throws RemoteException;

    public static abstract class Stub extends Binder
            implements IWSRequestCallback {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.IWSRequestCallback";
        static final int TRANSACTION_handleResponse = 0x00000001;

        /**
         * Cast an IBinder object into an IWSRequestCallback interface,
         * generating a proxy if needed.
         */
        public static IWSRequestCallback asInterface(IBinder obj) {
            // A null binder gives null, and a local match is returned directly without
            // marshalling.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IWSRequestCallback))) {
                return ((IWSRequestCallback) iin);
            }
            return new IWSRequestCallback.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {

                case TRANSACTION_handleResponse: {
                    data.enforceInterface(DESCRIPTOR);
                    WSResponseParcel respParcel ;
                    // A leading 0 means the sender passed null, so handleResponse may receive
                    // null.
                    if (0 != data.readInt()) {
                        respParcel = WSResponseParcel.CREATOR.createFromParcel(data);
                    }
                    else {
                        respParcel = null;
                    }
                    boolean result = this.handleResponse(respParcel);
                    reply.writeNoException();
                    reply.writeInt(result ? 0x00000001 : 0x00000000);
                    return true;
                }

                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWSRequestCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean handleResponse(WSResponseParcel respParcel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The initial true is overwritten whenever transact succeeds; if transact or
                // readException throws, the exception propagates instead.
                boolean result = true;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag lets the receiving Stub tell a null response from a present one.
                    if (null != respParcel) {
                        data.writeInt(1);
                        respParcel.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_handleResponse, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply counts as true.
                    result = (( 0 == reply.readInt()) ? false : true);
                } finally {
                    // Both parcels are recycled in finally, so they are released even when the
                    // call throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}

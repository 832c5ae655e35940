/*
 * Declares a binder interface through which clients register a named callback, unregister it and
 * submit web-service requests, plus the server-side Stub that unpacks incoming transactions and
 * passes them to these methods. A concrete service extends Stub and implements the three methods.
 * Callers must write the arguments in the same order the Stub reads them.
 */
package com.motorola.blur.service.blur;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMMApiWebService extends IInterface {
    /**
    the actual functionality exposed by the AIDL file.
     The string name is used to identify the source of the call
    */
    public boolean registerCallback(String clientName, IMMApiWebServiceCallback callback) throws RemoteException;
    public void unregisterCallback(String clientName) throws RemoteException;
    public boolean wsRequest(String name, String uri, byte [] body)throws RemoteException;

    public static abstract class Stub extends Binder implements IMMApiWebService {
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.IMMApiWebService";
        /**
         * The transaction codes identify each method across processes, so both sides must use the
         * same numbers.
         */
        static final int TRANSACTION_wsRequest = 0x00000001;
        static final int TRANSACTION_registerCallback = 0x00000002;
        static final int TRANSACTION_unregisterCallback = 0x00000003;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case checks the interface token, reads the arguments in call order, calls the
            // implementation, and then writes a no-exception header followed by any result.
            switch (code) {

                case TRANSACTION_wsRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    String uri = data.readString();
                    byte[] body = data.createByteArray();
                    boolean result = this.wsRequest(name, uri, body);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false.
                    reply.writeInt(result ? 0x00000001 : 0x00000000);
                    return true;
                }

                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    IMMApiWebServiceCallback callback = IMMApiWebServiceCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = this.registerCallback(name,callback);
                    reply.writeNoException();
                    reply.writeInt(result?0x00000001:0x00000000);
                    return true;
                }

                case TRANSACTION_unregisterCallback: {
                     data.enforceInterface(DESCRIPTOR);
                     String name = data.readString();
                     // Unregistering returns nothing, so only the no-exception header is written.
                     this.unregisterCallback(name);
                     reply.writeNoException();
                     return true;
                 }

                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }

            // Any other code falls through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}

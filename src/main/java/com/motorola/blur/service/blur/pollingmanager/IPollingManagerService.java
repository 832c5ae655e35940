/*
 * Carries the polling manager's five calls across a Binder boundary. A client gets a Proxy from
 * asInterface. Each Proxy method writes the interface token and its arguments into a parcel and
 * sends them under a fixed transaction code. Stub.onTransact reads them back in the same order,
 * calls the service's own implementation and writes the reply. Proxy and Stub must agree on every
 * code and on the order and type of every argument, so a change on one side has to be made on the
 * other as well.
 */
package com.motorola.blur.service.blur.pollingmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the polling manager: apps register to get their callback action broadcast
 * at a polling interval. The int results are 0 or one of the polling manager's error codes.
 */
public interface IPollingManagerService extends IInterface {
    /**
     * On the wire the arguments go in this order: three strings, a string array, a long, three
     * ints, and repeating as an int of 1 or 0; the reply holds the exception header and then the
     * int result.
     */
    public int registerApp(String appName, String appSecret, String cbAction, String[] cbCategories,
            long pollStartTime, int pollInterval, int pollToleranceLower, int pollToleranceUpper,
            boolean repeating) throws RemoteException;

    /**
     * Carries the same poll fields as registerApp but no callback action or categories, so those
     * cannot be changed through this call.
     */
    public int modifyApp(String appName, String appSecret, long pollStartTime, int pollInterval,
            int pollToleranceLower, int pollToleranceUpper, boolean repeating) throws RemoteException;

    /**
     * Sends only the name and secret and returns the int result.
     */
    public int unregisterApp(String appName, String appSecret) throws RemoteException;

    /**
     * Sends no arguments beyond the interface token; the reply carries only the exception header.
     */
    public void suspendNotifications() throws RemoteException;

    public void resumeNotifications() throws RemoteException;

    public static abstract class Stub extends Binder implements IPollingManagerService {
        /**
         * Written first into every request and checked by enforceInterface on the receiving side,
         * so both ends must use the same string; it is also the key that queryLocalInterface
         * matches.
         */
        private static final String DESCRIPTOR = "com.motorola.blur.service.blur.pollingmanager.IPollingManagerService";
        /**
         * These codes identify each call on the wire; the Proxy sends them and onTransact switches
         * on them, so both must keep the same numbers.
         */
        static final int TRANSACTION_registerApp = 0x00000001;
        static final int TRANSACTION_modifyApp = 0x00000002;
        static final int TRANSACTION_unregisterApp = 0x00000003;
        static final int TRANSACTION_suspendNotifications = 0x00000004;
        static final int TRANSACTION_resumeNotifications = 0x00000005;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object when the
            // caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process gives the service itself, any other binder a proxy that
         * forwards the calls to it. A null binder gives null.
         */
        public static IPollingManagerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process returns the Stub itself, so calls go straight to the
            // implementation without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPollingManagerService) {
                return (IPollingManagerService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes not listed here, including unknown ones, fall through to Binder's own handling
            // below.
            switch (code) {
                case TRANSACTION_registerApp: {
                    // Throws SecurityException when the request's token is not this DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String appName = data.readString();
                    String appSecret = data.readString();
                    String cbAction = data.readString();
                    // If the caller passed a null array, writeStringArray wrote a length of -1 and
                    // this gives back null.
                    String[] cbCategories = data.createStringArray();
                    long pollStartTime = data.readLong();
                    int pollInterval = data.readInt();
                    int pollToleranceLower = data.readInt();
                    int pollToleranceUpper = data.readInt();
                    // Any non-zero int counts as true, matching the 1 or 0 the Proxy writes.
                    boolean repeating = data.readInt() != 0;
                    int result = this.registerApp(appName, appSecret, cbAction, cbCategories,
                            pollStartTime, pollInterval, pollToleranceLower, pollToleranceUpper,
                            repeating);
                    // The header must come before the result, because the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_modifyApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String appName = data.readString();
                    String appSecret = data.readString();
                    // modifyApp's reads start with the long, unlike registerApp's, because the
                    // callback fields are absent here.
                    long pollStartTime = data.readLong();
                    int pollInterval = data.readInt();
                    int pollToleranceLower = data.readInt();
                    int pollToleranceUpper = data.readInt();
                    boolean repeating = data.readInt() != 0;
                    int result = this.modifyApp(appName, appSecret, pollStartTime, pollInterval,
                            pollToleranceLower, pollToleranceUpper, repeating);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_unregisterApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String appName = data.readString();
                    String appSecret = data.readString();
                    int result = this.unregisterApp(appName, appSecret);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_suspendNotifications: {
                    data.enforceInterface(DESCRIPTOR);
                    this.suspendNotifications();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_resumeNotifications: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resumeNotifications();
                    reply.writeNoException();
                    return true;
                }

                // Answers the framework's descriptor query with this interface's name.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Lets Binder answer its own codes; an unknown code ends up reported as not handled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPollingManagerService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int registerApp(String appName, String appSecret, String cbAction,
                    String[] cbCategories, long pollStartTime, int pollInterval,
                    int pollToleranceLower, int pollToleranceUpper, boolean repeating)
                    throws RemoteException {
                // Both parcels come from a pool and are recycled in the finally block, including
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first so that enforceInterface on the service side reads it
                    // before the arguments.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appName);
                    data.writeString(appSecret);
                    data.writeString(cbAction);
                    // The array is written with its length, or -1 for null, and then each string.
                    data.writeStringArray(cbCategories);
                    data.writeLong(pollStartTime);
                    data.writeInt(pollInterval);
                    data.writeInt(pollToleranceLower);
                    data.writeInt(pollToleranceUpper);
                    data.writeInt(repeating ? 1 : 0);
                    // Flags of 0 make this a blocking call that waits for the service to fill the
                    // reply.
                    mRemote.transact(TRANSACTION_registerApp, data, reply, 0);
                    // Rethrows an exception that the service side reported; otherwise it consumes
                    // the header so that readInt gets the result.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int modifyApp(String appName, String appSecret, long pollStartTime,
                    int pollInterval, int pollToleranceLower, int pollToleranceUpper,
                    boolean repeating) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appName);
                    data.writeString(appSecret);
                    // The order here must match the reads in the modifyApp case of onTransact:
                    // long, three ints, then repeating.
                    data.writeLong(pollStartTime);
                    data.writeInt(pollInterval);
                    data.writeInt(pollToleranceLower);
                    data.writeInt(pollToleranceUpper);
                    data.writeInt(repeating ? 1 : 0);
                    mRemote.transact(TRANSACTION_modifyApp, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int unregisterApp(String appName, String appSecret) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appName);
                    data.writeString(appSecret);
                    mRemote.transact(TRANSACTION_unregisterApp, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void suspendNotifications() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The reply carries no value, but readException still surfaces a failure on
                    // the service side.
                    mRemote.transact(TRANSACTION_suspendNotifications, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resumeNotifications() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_resumeNotifications, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

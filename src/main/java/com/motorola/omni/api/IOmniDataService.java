/*
 * Binder interface for reading daily histories, goals, the user profile and a boolean flag from
 * another process. Every call follows the same steps. The Proxy writes the interface token and the
 * arguments into a parcel, transacts with a code, and reads back either an exception or the
 * result. Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementing method and writes the result. The codes, the argument order and the result encoding
 * form the contract, so both sides must be built from the same definition.
 */
package com.motorola.omni.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The wellness data service's binder interface (action com.motorola.omni.api.IOmniDataService):
 * daily histories, goals and the user profile. Stub is the service side, Stub.asInterface gives
 * the caller's side; in one process it returns the Stub itself.
 */
public interface IOmniDataService extends IInterface {
    /**
     * Each history call takes a long and an int, passed through unchanged, and returns an int
     * array that may be null.
     */
    int[] getDailyStepsHistory(long lastDate, int days) throws RemoteException;
    int[] getDailyDistanceHistory(long lastDate, int days) throws RemoteException;
    int[] getDailyCaloriesHistory(long lastDate, int days) throws RemoteException;
    int[] getDailyHealthyMinutesHistory(long lastDate, int days) throws RemoteException;
    /**
     * Takes no arguments and returns an int array whose layout is set by the implementation.
     */
    int[] getUserProfile() throws RemoteException;
    int getStepsGoal() throws RemoteException;
    int getCaloriesGoal() throws RemoteException;
    int getDistanceGoal() throws RemoteException;
    int getHeartActivityGoal() throws RemoteException;
    /**
     * Sent over the binder as an int: 1 for true, 0 for false.
     */
    boolean isMicroAppEnabled() throws RemoteException;

    abstract class Stub extends Binder implements IOmniDataService {
        private static final String DESCRIPTOR = "com.motorola.omni.api.IOmniDataService";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in declaration order. Reordering or
         * inserting one changes the meaning of every later code for a peer built from the old
         * definition.
         */
        static final int TRANSACTION_getDailyStepsHistory = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getDailyDistanceHistory = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDailyCaloriesHistory = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getDailyHealthyMinutesHistory = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getUserProfile = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getStepsGoal = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getCaloriesGoal = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getDistanceGoal = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getHeartActivityGoal = IBinder.FIRST_CALL_TRANSACTION + 8;
        /**
         * The last code in use; a new method takes the next free offset.
         */
        static final int TRANSACTION_isMicroAppEnabled = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface finds it in the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IOmniDataService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder lives in this process and was registered by a Stub.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOmniDataService) {
                return (IOmniDataService) iin;
            }
            // Otherwise, calls go through transact to the remote object.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Answers the framework's descriptor query with the interface name; no token check is
            // done for this code.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getDailyStepsHistory: {
                    // Throws SecurityException if the caller's token differs, before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the long first and then the int, in the order the Proxy wrote them.
                    long lastDate = data.readLong();
                    int days = data.readInt();
                    int[] result = getDailyStepsHistory(lastDate, days);
                    // The no-exception marker must come before the result, because the Proxy calls
                    // readException before it reads the result.
                    reply.writeNoException();
                    // A null array is written with length -1, and createIntArray reads it back as
                    // null.
                    reply.writeIntArray(result);
                    return true;
                }
                // Same layout as the steps history: a long and an int in, an int array out.
                case TRANSACTION_getDailyDistanceHistory: {
                    data.enforceInterface(DESCRIPTOR);
                    long lastDate = data.readLong();
                    int days = data.readInt();
                    int[] result = getDailyDistanceHistory(lastDate, days);
                    reply.writeNoException();
                    reply.writeIntArray(result);
                    return true;
                }
                // Calories history, with the same argument and result layout.
                case TRANSACTION_getDailyCaloriesHistory: {
                    data.enforceInterface(DESCRIPTOR);
                    long lastDate = data.readLong();
                    int days = data.readInt();
                    int[] result = getDailyCaloriesHistory(lastDate, days);
                    reply.writeNoException();
                    reply.writeIntArray(result);
                    return true;
                }
                // Healthy minutes history, the last of the four calls with this layout.
                case TRANSACTION_getDailyHealthyMinutesHistory: {
                    data.enforceInterface(DESCRIPTOR);
                    long lastDate = data.readLong();
                    int days = data.readInt();
                    int[] result = getDailyHealthyMinutesHistory(lastDate, days);
                    reply.writeNoException();
                    reply.writeIntArray(result);
                    return true;
                }
                case TRANSACTION_getUserProfile: {
                    // Only the token is sent; there are no arguments to read.
                    data.enforceInterface(DESCRIPTOR);
                    int[] result = getUserProfile();
                    reply.writeNoException();
                    reply.writeIntArray(result);
                    return true;
                }
                case TRANSACTION_getStepsGoal: {
                    data.enforceInterface(DESCRIPTOR);
                    // Goals come back as a single int after the no-exception marker.
                    int result = getStepsGoal();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getCaloriesGoal: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getCaloriesGoal();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getDistanceGoal: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getDistanceGoal();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Uses the same single-int reply as the other goal calls.
                case TRANSACTION_getHeartActivityGoal: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getHeartActivityGoal();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_isMicroAppEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isMicroAppEnabled();
                    reply.writeNoException();
                    // Written as 1 or 0; the Proxy treats any non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            // Codes outside this list, such as the framework's own, are left to Binder.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOmniDataService {
            /**
             * The only state: the binder of the object in the other process.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this wrapper, so it can be handed on as
                // is.
                return mRemote;
            }

            @Override
            public int[] getDailyStepsHistory(long lastDate, int days) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token lets the Stub's enforceInterface reject a mismatched interface.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(lastDate);
                    data.writeInt(days);
                    // Flags 0 makes a two-way call, so this blocks until the remote method
                    // returns.
                    mRemote.transact(TRANSACTION_getDailyStepsHistory, data, reply, 0);
                    // Rethrows on this side any exception the Stub wrote, before any result is
                    // read.
                    reply.readException();
                    // Returns null if the Stub wrote a null array.
                    return reply.createIntArray();
                } finally {
                    // Recycled in finally, so both parcels return to the pool even if transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int[] getDailyDistanceHistory(long lastDate, int days) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(lastDate);
                    data.writeInt(days);
                    // Distance history, using the same write order as the steps call: long, then
                    // int.
                    mRemote.transact(TRANSACTION_getDailyDistanceHistory, data, reply, 0);
                    reply.readException();
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int[] getDailyCaloriesHistory(long lastDate, int days) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(lastDate);
                    data.writeInt(days);
                    // Calories history, with the same parcel layout.
                    mRemote.transact(TRANSACTION_getDailyCaloriesHistory, data, reply, 0);
                    reply.readException();
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int[] getDailyHealthyMinutesHistory(long lastDate, int days) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(lastDate);
                    data.writeInt(days);
                    // Healthy minutes history, with the same parcel layout.
                    mRemote.transact(TRANSACTION_getDailyHealthyMinutesHistory, data, reply, 0);
                    reply.readException();
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int[] getUserProfile() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is written; the call takes no arguments.
                    mRemote.transact(TRANSACTION_getUserProfile, data, reply, 0);
                    reply.readException();
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getStepsGoal() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getStepsGoal, data, reply, 0);
                    reply.readException();
                    // The goal is read as an int right after the exception check.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCaloriesGoal() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getCaloriesGoal, data, reply, 0);
                    reply.readException();
                    // Same single-int reply as the steps goal.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getDistanceGoal() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDistanceGoal, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getHeartActivityGoal() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getHeartActivityGoal, data, reply, 0);
                    reply.readException();
                    // Same single-int reply as the other goals.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isMicroAppEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isMicroAppEnabled, data, reply, 0);
                    reply.readException();
                    // Any non-zero value counts as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

/*
 * Stand-in for com.sec.spp.push.IPushClientService, the binder interface of the maker's push client
 * service, which no registry serves. Written from its caller in the AIDL form: the app binds the
 * service, takes the interface with Stub.asInterface and calls the three methods, which the proxy
 * sends over the binder.
 */
package com.sec.spp.push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPushClientService extends IInterface {

    void registration(String appId, String userData) throws RemoteException;

    void deregistration(String appId) throws RemoteException;

    void ackNotification(String notificationId) throws RemoteException;

    public static abstract class Stub extends Binder implements IPushClientService {
        private static final String DESCRIPTOR = "com.sec.spp.push.IPushClientService";
        static final int TRANSACTION_registration = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_deregistration = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_ackNotification = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service itself when in this process, else a proxy over the binder. */
        public static IPushClientService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPushClientService ? (IPushClientService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < TRANSACTION_registration || code > TRANSACTION_ackNotification) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_registration) {
                registration(data.readString(), data.readString());
            } else if (code == TRANSACTION_deregistration) {
                deregistration(data.readString());
            } else {
                ackNotification(data.readString());
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IPushClientService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registration(String appId, String userData) throws RemoteException {
                call(TRANSACTION_registration, appId, userData);
            }

            @Override
            public void deregistration(String appId) throws RemoteException {
                call(TRANSACTION_deregistration, appId);
            }

            @Override
            public void ackNotification(String notificationId) throws RemoteException {
                call(TRANSACTION_ackNotification, notificationId);
            }

            private void call(int code, String... args) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (String arg : args) {
                        data.writeString(arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

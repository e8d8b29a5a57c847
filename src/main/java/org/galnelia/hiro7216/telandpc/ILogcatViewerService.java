/*
 * Defines a Binder interface to a log-collecting service: getLogs returns the collected lines,
 * saveLogs writes them under a file name and returns a count, and stopCollecting ends collection.
 * Stub is the receiving side; it reads each incoming parcel and calls the matching method on the
 * implementation. Proxy is the calling side; it writes the interface token and arguments, sends
 * them with transact and reads the reply. Both sides must agree on the transaction codes (1
 * getLogs, 2 saveLogs, 3 stopCollecting) and on the parcel order: token first, then arguments, and
 * in the reply the exception status before the result.
 */
package org.galnelia.hiro7216.telandpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ILogcatViewerService extends IInterface {
    int saveLogs(String fileName) throws RemoteException;

    void stopCollecting() throws RemoteException;

    List<String> getLogs() throws RemoteException;

    public abstract static class Stub extends Binder implements ILogcatViewerService {

        /**
         * attachInterface registers this object under the descriptor, so queryLocalInterface in
         * asInterface returns it directly when caller and service share a process.
         */
        public Stub() {
            super();
            this.attachInterface(this, "org.galnelia.hiro7216.telandpc.ILogcatViewerService");
        }

        /**
         * Returns null for a null binder and the local object when it is in-process. Otherwise it
         * returns a Proxy that marshals each call over the binder.
         */
        public static ILogcatViewerService asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            }

            IInterface localInterface = binder.queryLocalInterface("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
            if(localInterface != null && localInterface instanceof ILogcatViewerService) {
                return ((ILogcatViewerService)localInterface);
            }

            return new Proxy(binder);
        }

        /**
         * This is the fallback that the proxies use when transact reports an unhandled code. It
         * stays null unless Proxy.sDefaultImpl is assigned.
         */
        public static ILogcatViewerService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Dispatches on the code: 1 getLogs, 2 saveLogs, 3 stopCollecting.
            // INTERFACE_TRANSACTION answers with the descriptor, and any other code goes to
            // Binder's default handling. Changing a number here without changing the matching
            // transact call in Proxy sends calls to the wrong method.
            if(code != 1) {
                if(code != 2) {
                    if(code != 3) {
                        if(code != INTERFACE_TRANSACTION) {
                            return super.onTransact(code, data, reply, flags);
                        }

                        reply.writeString("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
                        return true;
                    }

                    // Checks that the parcel starts with the token written by writeInterfaceToken
                    // and rejects parcels meant for another interface.
                    data.enforceInterface("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
                    this.stopCollecting();
                    reply.writeNoException();
                    return true;
                }

                data.enforceInterface("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
                int count = this.saveLogs(data.readString());
                // The no-exception marker must come before the result, because Proxy reads it with
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(count);
                return true;
            }

            data.enforceInterface("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
            List<String> logs = this.getLogs();
            reply.writeNoException();
            reply.writeStringList(logs);
            return true;
        }

        private static class Proxy implements ILogcatViewerService {
            /**
             * Static, so it is shared by every proxy in the process.
             */
            public static ILogcatViewerService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                super();
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public int saveLogs(String fileName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
                    data.writeString(fileName);
                    // transact returns false when the receiver does not handle the code. Only
                    // then, and only if a default implementation is set, is the call redirected to
                    // it. Otherwise the reply is read.
                    if(!this.mRemote.transact(2, data, reply, 0) && ILogcatViewerService.Stub.getDefaultImpl() != null) {
                        return ILogcatViewerService.Stub.getDefaultImpl().saveLogs(fileName);
                    }

                    // Rethrows an exception that the remote side recorded in the reply, and must
                    // run before the result is read.
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    // Recycling in finally returns both parcels to the pool even when the call
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopCollecting() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
                    if(!this.mRemote.transact(3, data, reply, 0) && ILogcatViewerService.Stub.getDefaultImpl() != null) {
                        ILogcatViewerService.Stub.getDefaultImpl().stopCollecting();
                        return;
                    }

                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getLogs() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
                    if(!this.mRemote.transact(1, data, reply, 0) && ILogcatViewerService.Stub.getDefaultImpl() != null) {
                        return ILogcatViewerService.Stub.getDefaultImpl().getLogs();
                    }

                    reply.readException();
                    // Reads the list that Stub wrote with writeStringList.
                    return reply.createStringArrayList();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

}

package org.galnelia.hiro7216.telandpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface LogcatViewerService2 extends IInterface {
    int countLogs(String text) throws RemoteException;

    void clearLogs() throws RemoteException;

    List<String> getLogs() throws RemoteException;

    public abstract static class Stub extends Binder implements LogcatViewerService2 {

        public Stub() {
            super();
            this.attachInterface(((IInterface)this), "org.galnelia.hiro7216.telandpc.ILogcatViewerService");
        }

        public static LogcatViewerService2 asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            }

            IInterface localInterface = binder.queryLocalInterface("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
            if(localInterface != null && localInterface instanceof LogcatViewerService2) {
                return ((LogcatViewerService2)localInterface);
            }

            return new Proxy(binder);
        }

        public static LogcatViewerService2 getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if(code != 1) {
                if(code != 2) {
                    if(code != 3) {
                        // INTERFACE_TRANSACTION
                        if(code != 1598968902) {
                            return super.onTransact(code, data, reply, flags);
                        }

                        reply.writeString("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
                        return true;
                    }

                    data.enforceInterface("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
                    this.clearLogs();
                    reply.writeNoException();
                    return true;
                }

                data.enforceInterface("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
                int count = this.countLogs(data.readString());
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

        private static class Proxy implements LogcatViewerService2 {
            public static LogcatViewerService2 sDefaultImpl;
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
            public int countLogs(String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
                    data.writeString(text);
                    if(!this.mRemote.transact(2, data, reply, 0) && LogcatViewerService2.Stub.getDefaultImpl() != null) {
                        return LogcatViewerService2.Stub.getDefaultImpl().countLogs(text);
                    }

                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearLogs() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("org.galnelia.hiro7216.telandpc.ILogcatViewerService");
                    if(!this.mRemote.transact(3, data, reply, 0) && LogcatViewerService2.Stub.getDefaultImpl() != null) {
                        LogcatViewerService2.Stub.getDefaultImpl().clearLogs();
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
                    if(!this.mRemote.transact(1, data, reply, 0) && LogcatViewerService2.Stub.getDefaultImpl() != null) {
                        return LogcatViewerService2.Stub.getDefaultImpl().getLogs();
                    }

                    reply.readException();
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

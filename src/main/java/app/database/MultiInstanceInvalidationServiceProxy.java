/*
 * Client-side Binder proxy for the invalidation service; remote must be set before any call. Each
 * method writes its arguments into a parcel and sends it to remote, and transaction codes 1, 2 and
 * 3 map to register, unregister and broadcastInvalidation. The write order in each method must
 * match the order in which the receiving side reads. Register and unregister wait for a reply;
 * broadcast is one-way.
 */
package app.database;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MultiInstanceInvalidationServiceProxy implements MultiInstanceInvalidationService {
    public IBinder remote;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override // app.database.MultiInstanceInvalidationService
    public final int register(MultiInstanceInvalidationCallback callback, String name) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MultiInstanceInvalidationService.DESCRIPTOR);
            data.writeStrongInterface(callback);
            data.writeString(name);
            this.remote.transact(1, data, reply, 0);
            // Rethrows any exception the remote side reported, before the int result is read.
            reply.readException();
            return reply.readInt();
        } finally {
            // Both parcels are recycled in finally, including when transact or readException
            // throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override // app.database.MultiInstanceInvalidationService
    public final void unregister(MultiInstanceInvalidationCallback callback, int clientId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MultiInstanceInvalidationService.DESCRIPTOR);
            data.writeStrongInterface(callback);
            data.writeInt(clientId);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override // app.database.MultiInstanceInvalidationService
    public final void broadcastInvalidation(int clientId, String[] tables) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(MultiInstanceInvalidationService.DESCRIPTOR);
            data.writeInt(clientId);
            data.writeStringArray(tables);
            // Flag 1 makes this call one-way: there is no reply parcel, and the call returns
            // without waiting for the service.
            this.remote.transact(3, data, null, 1);
        } finally {
            data.recycle();
        }
    }
}

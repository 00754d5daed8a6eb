/*
 * Client-side Binder proxy that sends the names of invalidated tables to a remote callback; remote
 * must be set before any call.
 */
package app.database;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class InvalidationCallbackProxy implements MultiInstanceInvalidationCallback {
    public IBinder remote;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override // app.database.MultiInstanceInvalidationCallback
    public final void onInvalidated(String[] tables) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(MultiInstanceInvalidationCallback.DESCRIPTOR);
            data.writeStringArray(tables);
            // Code 1 with flag 1 (one-way) passes no reply parcel, so the caller neither waits nor
            // sees remote exceptions.
            this.remote.transact(1, data, null, 1);
        } finally {
            data.recycle();
        }
    }
}

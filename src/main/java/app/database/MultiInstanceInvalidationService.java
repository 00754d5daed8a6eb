/*
 * Binder interface for a shared invalidation service. A client registers a callback under a name
 * and gets an int back, then broadcasts table invalidations or unregisters by client id.
 */
package app.database;

import android.os.IInterface;
import android.os.RemoteException;

public interface MultiInstanceInvalidationService extends IInterface {
    public static final String DESCRIPTOR = "androidx.room.IMultiInstanceInvalidationService";

    void broadcastInvalidation(int clientId, String[] tables) throws RemoteException;

    int register(MultiInstanceInvalidationCallback callback, String name) throws RemoteException;

    void unregister(MultiInstanceInvalidationCallback callback, int clientId) throws RemoteException;
}

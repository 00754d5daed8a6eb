/*
 * Binder interface for receiving the names of invalidated tables; DESCRIPTOR is the token that
 * both sides check.
 */
package app.database;

import android.os.IInterface;
import android.os.RemoteException;

public interface MultiInstanceInvalidationCallback extends IInterface {
    public static final String DESCRIPTOR = "androidx.room.IMultiInstanceInvalidationCallback";

    void onInvalidated(String[] tables) throws RemoteException;
}

/*
 * An Rx function that passes each Preferences snapshot to Storage.clearStore and returns the
 * Single it produces.
 */
package top.ralravex.script.js;

import androidx.datastore.preferences.core.Preferences;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

public final class StorageLookup implements Function<Preferences, Single<Preferences>> {
    @Override
    public final Single<Preferences> apply(Preferences snapshot) {
        return Storage.clearStore(snapshot);
    }
}

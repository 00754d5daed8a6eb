/*
 * Stand-in for androidx.datastore:datastore-preferences-rxjava3 (RxPreferenceDataStoreBuilder), which no
 * registry here serves: builds an RxDataStore of Preferences on the served DataStore Preferences core,
 * stored like the real one in <filesDir>/datastore/<name>.preferences_pb.
 */
package androidx.datastore.preferences.rxjava3;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.PreferenceDataStoreFactory;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.rxjava3.RxDataStore;

import java.io.File;
import java.util.Collections;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class RxPreferenceDataStoreBuilder {

    private final Context context;
    private final String name;

    public RxPreferenceDataStoreBuilder(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public RxDataStore<Preferences> build() {
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(
                Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null)));
        Context appContext = context.getApplicationContext();
        DataStore<Preferences> store = PreferenceDataStoreFactory.INSTANCE.create(null, Collections.emptyList(),
                scope, () -> new File(appContext.getFilesDir(), "datastore/" + name + ".preferences_pb"));
        return RxDataStore.create(store, scope);
    }
}

/*
 * Stand-in for androidx.datastore:datastore-rxjava3 (RxDataStore), which no registry here serves:
 * the RxJava 3 face of a DataStore. It hands on to the served DataStore core
 * (androidx.datastore:datastore-core) through kotlinx-coroutines-rx3. Only the members the app calls.
 */
package androidx.datastore.rxjava3;

import androidx.datastore.core.DataStore;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Function;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.rx3.RxAwaitKt;
import kotlinx.coroutines.rx3.RxConvertKt;

public final class RxDataStore<T> {

    private final DataStore<T> delegateDs;
    private final CoroutineScope scope;

    private RxDataStore(DataStore<T> delegateDs, CoroutineScope scope) {
        this.delegateDs = delegateDs;
        this.scope = scope;
    }

    public static <T> RxDataStore<T> create(DataStore<T> delegateDs, CoroutineScope scope) {
        return new RxDataStore<>(delegateDs, scope);
    }

    /** The stored value, then every change of it. */
    public Flowable<T> data() {
        return RxConvertKt.asFlowable(delegateDs.getData(), contextWithoutJob());
    }

    /** Starts the update at once; the Single gives the value written. */
    public Single<T> updateDataAsync(Function<T, Single<T>> transform) {
        Deferred<T> update = BuildersKt.async(scope, SupervisorKt.SupervisorJob(null), CoroutineStart.DEFAULT,
                (s, cont) -> delegateDs.updateData((value, c) -> {
                    Single<T> next;
                    try {
                        next = transform.apply(value);
                    } catch (Throwable e) {
                        throw Exceptions.propagate(e);
                    }
                    return RxAwaitKt.await(next, c);
                }, cont));
        return RxConvertKt.asSingle(update, contextWithoutJob());
    }

    private CoroutineContext contextWithoutJob() {
        return scope.getCoroutineContext().minusKey(Job.Key);
    }
}

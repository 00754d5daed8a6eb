/*
 * Holds a Cancellable in an atomic reference and treats a null value as disposed, so constructing
 * with null starts out disposed.
 */
package app.disposable;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Cancellable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicDisposable extends AtomicReference implements Disposable {
	
	@Override
	public final void dispose() {
		if (get() != null) {
			// getAndSet hands the Cancellable to only one of several racing callers, so cancel
			// runs at most once; a non-fatal error from it goes to RxJavaPlugins.onError.
			Cancellable s = (Cancellable) getAndSet(null);
			if (s != null) {
				try {
					s.cancel();
				} catch (Throwable e) {
					Exceptions.throwIfFatal(e);
					RxJavaPlugins.onError(e);
				}
			}
		}
	}
	
	@Override
	public final boolean isDisposed() {
		return get() == null;
	}

	public AtomicDisposable(Object p) {
		super(p);
	}
}

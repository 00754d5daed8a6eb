package app.disposable;

import app.common.Exceptions;
import app.rx.disposables.Disposable;
import app.rx.functions.Subscription;
import app.rx.internal.ObserverWrapper;
import app.rx.plugins.ErrorReporter;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds one subscription. getAndSet(null) lets only one caller see the non-null value, so release
 * runs at most once even under concurrent dispose calls.
 */
public final class AtomicDisposable extends AtomicReference implements Disposable {
	
	@Override
	public final void dispose() {
		if (get() != null) {
			Subscription s = (Subscription) getAndSet(null);
			if (s != null) {
				try {
					((ObserverWrapper) s).observer.release(null);
				} catch (Throwable e) {
					// Fatal errors are rethrown; any other failure from release is reported
					// instead of escaping dispose.
					Exceptions.throwIfFatal(e);
					ErrorReporter.report(e);
				}
			}
		}
	}
	
	public AtomicDisposable(Object p) {
		super(p);
	}
}

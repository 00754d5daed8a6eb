/*
 * Provides a DISPOSED marker that ignores dispose and always reports disposed, plus a guard for
 * one-time assignment.
 */
package app.disposable;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.ProtocolViolationException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public enum DisposableHelper implements Disposable {
	DISPOSED;

    @Override
	public final void dispose() {}

	@Override
	public final boolean isDisposed() {
		return true;
	}
	
	/**
	 * Returns true only when old is null; otherwise it disposes d, reports a
	 * ProtocolViolationException and returns false. It stores nothing itself.
	 */
	public static boolean setOnce(Disposable old, Disposable d) {
		if (old != null) {
			d.dispose();
			RxJavaPlugins.onError(new ProtocolViolationException("Disposable already set!"));
			return false;
		}
		return true;
	}
}

package app.disposable;

import app.rx.disposables.Disposable;
import app.rx.exceptions.ProtocolViolationException;
import app.rx.plugins.ErrorReporter;

public enum DisposableHelper implements Disposable {
	DISPOSED;

    @Override
	public final void dispose() {}
	
	/**
	 * Returns true only when old is null. Otherwise d is disposed at once and a protocol violation
	 * is reported.
	 */
	public static boolean setOnce(Disposable old, Disposable d) {
		if (old != null) {
			d.dispose();
			ErrorReporter.report(new ProtocolViolationException("Disposable already set!"));
			return false;
		}
		return true;
	}
}

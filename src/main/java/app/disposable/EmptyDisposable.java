package app.disposable;

import app.rx.disposables.Disposable;

/**
 * Both constants are no-op disposables; calling dispose has no effect.
 */
public enum EmptyDisposable implements Disposable {
    INSTANCE,
    NEVER;

    @Override
    public final void dispose() {
        
    }
}

/*
 * Two no-op Disposables: INSTANCE reports itself disposed, while NEVER never does, since
 * isDisposed compares against INSTANCE.
 */
package app.disposable;

import io.reactivex.rxjava3.disposables.Disposable;

public enum EmptyDisposable implements Disposable {
    INSTANCE,
    NEVER;

    @Override
    public final void dispose() {
        
    }

    @Override
    public final boolean isDisposed() {
        return this == INSTANCE;
    }
}

package app.disposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.ProtocolViolationException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Disposing a subscription releases it once; errors go to RxJava's handler. */
public class DisposablesTest {
    private final List<Throwable> errors = new ArrayList<>();

    @Before
    public void catchErrors() {
        RxJavaPlugins.setErrorHandler(errors::add);
    }

    @After
    public void reset() {
        RxJavaPlugins.reset();
    }

    @Test
    public void disposeCancelsOnceAndReportsFailures() {
        AtomicInteger cancels = new AtomicInteger();
        AtomicDisposable d = new AtomicDisposable((io.reactivex.rxjava3.functions.Cancellable) () -> {
            cancels.incrementAndGet();
            throw new IllegalStateException("release failed");
        });
        assertFalse(d.isDisposed());
        d.dispose();
        d.dispose();
        assertTrue(d.isDisposed());
        assertEquals(1, cancels.get());
        assertEquals(1, errors.size());
        assertEquals("release failed", errors.get(0).getMessage());
    }

    @Test
    public void setOnceRefusesASecondDisposable() {
        assertTrue(DisposableHelper.setOnce(null, EmptyDisposable.NEVER));
        Disposable second = Disposable.empty();
        assertFalse(DisposableHelper.setOnce(EmptyDisposable.INSTANCE, second));
        assertTrue(second.isDisposed());
        assertTrue(errors.get(0) instanceof ProtocolViolationException);
    }
}

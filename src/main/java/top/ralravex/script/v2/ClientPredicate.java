package top.ralravex.script.v2;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

/**
 * Predicate over weak references to live reload clients; {@code kind} picks the check.
 */
public final class ClientPredicate implements Predicate {
    public final int kind;
    /**
     * For either kind, the test input must be a WeakReference.
     */
    public final V2LiveReload.Client client;

    public ClientPredicate(V2LiveReload.Client client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final boolean test(Object initial) {
        switch (kind) {
            // Both kinds drop a cleared reference and the client itself.
            default: {
                Object held = ((WeakReference) initial).get();
                return held == null || held == client;
            }
        }
    }
}

/*
 * Tests Events listeners: mode 0 matches a listener by its Scriptable scope through
 * Events.matchesScope, and any other mode matches by its Callable through Events.matchesCallback.
 * The target must have the type its mode expects, and each tested element must be an
 * Events.Listener.
 */
package top.ralravex.script.js;

import java.util.function.Predicate;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Scriptable;

public final class EventListenerPredicate implements Predicate {
    public final Object target;
    // Selects the handler that test() forwards to.
    public final int mode;

    public EventListenerPredicate(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.mode) {
            case 0:
                return Events.matchesScope((Scriptable) this.target, (Events.Listener) obj);
            default:
                return Events.matchesCallback((Callable) this.target, (Events.Listener) obj);
        }
    }
}

package top.ralravex.script.js;

import java.util.Map;
import java.util.function.Predicate;

public final class MapEntryPredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        // Each element must be a Map.Entry whose value is an Events listener list.
        return ((java.util.List<?>) ((Map.Entry<?, ?>) obj).getValue()).isEmpty();
    }
}

package top.ralravex.script.js;

import java.util.Comparator;

public final class MatchComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        // Highest score first. Both arguments must be Images.Match.
        return Double.compare(((Images.Match) obj2).score, ((Images.Match) obj).score);
    }
}

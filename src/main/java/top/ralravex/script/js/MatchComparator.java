package top.ralravex.script.js;

import java.util.Comparator;

public final class MatchComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        // Ordering comes from compareByScoreDesc. Both arguments must be Images.Match.
        return Images.compareByScoreDesc((Images.Match) obj, (Images.Match) obj2);
    }
}

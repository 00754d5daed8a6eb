package top.ralravex.script.v2;

/** Runs a float page size or position change, or scrolls a list until a position is in view. */
public final class ScrollRunnable implements Runnable {
    public final int kind; public final Object target; public final int first, second;

    public ScrollRunnable(Object target, int first, int second, int kind) { this.kind = kind; this.target = target; this.first = first; this.second = second; }

    @Override public final void run() {
        switch (kind) {
            case 0: FloatPageManager.setSizeOnMain((String) target, first, second); break;
            case 1: FloatPageManager.setPositionOnMain((String) target, first, second); break;
            // Each loop stops once the position condition fails or no scroll is possible that way;
            // steps pass half of second, so 200 gives 100, negated for the second loop.
            default:
                X2.f_2 s = (X2.f_2) target;
                while (s.a.getFirstVisiblePosition() + 1 > first && s.a.canScrollList(-1))
                    s.c(second / 2);
                while (s.a.getLastVisiblePosition() - 1 < first && s.a.canScrollList(1))
                    s.c(-second / 2);
                break;
        }
    }
}

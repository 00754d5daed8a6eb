package top.ralravex.script.v2;

import io.github.rosemoe.sora.widget.component.DefaultCompletionLayout;

/** Runs a float page size or position change, or scrolls a list until a position is in view. */
public final class ScrollRunnable implements Runnable {
    public final int kind; public final Object target; public final int first, second;

    public ScrollRunnable(Object target, int first, int second, int kind) { this.kind = kind; this.target = target; this.first = first; this.second = second; }

    @Override public final void run() {
        switch (kind) {
            case 0: FloatPageManager.setSizeOnMain((String) target, first, second); break;
            case 1: FloatPageManager.setPositionOnMain((String) target, first, second); break;
            // The completion list scrolls itself in steps of half of second until first is in view.
            default:
                ((DefaultCompletionLayout) target).ensureListPositionVisible(first, second);
                break;
        }
    }
}

/*
 * Runs one of four deferred actions on a stored view, chosen by kind.
 */
package top.ralravex.script.v2;

import android.view.View;

/**
 * Deferred call on a view; {@code kind} picks the callback.
 */
public final class ViewRunnable implements Runnable {
    public final int kind;
    public final View view;

    public ViewRunnable(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: V2Extra.placePopover(view); return;
            // The bar's height is pinned only when the resolved viewport is positive; zero or a
            // negative value leaves it alone.
            case 1: { int vp = V2Widgets.resolveIndexViewport(view); if (vp > 0) V2Widgets.pinIndexBarHeight(view, vp); }; return;
            // Asks the view's ancestors to scroll the whole view into sight. The rect is in the
            // view's own coordinates, and immediate is true, so there is no animation.
            case 2: view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true); return;
            default: V2PageRenderer.refreshView(view); return;
        }
    }
}

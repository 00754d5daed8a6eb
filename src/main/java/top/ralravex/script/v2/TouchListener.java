package top.ralravex.script.v2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** Touch listener that forwards to the float page drag, rate or index rail handler. */
public final class TouchListener implements View.OnTouchListener {
    public final int kind; public final Object target;

    public TouchListener(Object target, int kind) { this.kind = kind; this.target = target; }

    @Override public final boolean onTouch(View v, MotionEvent e) {
        // Target type depends on kind: 0 a FloatPageManager.Instance, 1 a float[], anything else a
        // FrameLayout.
        switch (kind) {
            case 0: return FloatPageManager.onDragTouch((FloatPageManager.Instance) target, v, e);
            case 1: {
                // Keeps the touch position within the star for its click listener; the default of
                // 1 counts as the right half. Unconsumed, so the click still fires.
                if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP) {
                    ((float[]) target)[0] = v.getWidth() > 0 ? e.getX() / v.getWidth() : 1f;
                }
                return false;
            }
            default: return V2Widgets.onRailTouch((FrameLayout) target, v, e);
        }
    }
}

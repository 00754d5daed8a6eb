/*
 * Passes each touch on a view to a static handler together with a stored GestureDetector. The
 * handler's boolean becomes the onTouch result, which decides whether the event is consumed.
 */
package top.ralravex.script.v2;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that hands events to a gesture detector; {@code kind} picks the handler.
 */
public final class GestureTouchListener implements View.OnTouchListener {
    public final int kind;
    public final GestureDetector detector;

    public GestureTouchListener(GestureDetector detector, int kind) {
        this.kind = kind;
        this.detector = detector;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (kind) {
            case 0: return V2PageEvents.forwardTouch(detector, v, event);
            // Any kind other than 0 goes to the page renderer's pointer handler.
            default: return V2PageRenderer.onPointerEvent(detector, v, event);
        }
    }
}

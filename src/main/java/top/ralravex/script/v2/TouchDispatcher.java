/*
 * Holds no state except kind. Each call hands the view and event to one static handler and returns
 * that handler's result as the consumed flag.
 */
package top.ralravex.script.v2;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener; {@code kind} picks the handler.
 */
public final class TouchDispatcher implements View.OnTouchListener {
    public final int kind;

    public TouchDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (kind) {
            case 0: return V2Extra.collapseTouch(v, event);
            case 1: return V2Extra.pageIndicatorTouch(v, event);
            // Kinds 2 and above go to the index bar handler.
            default: return V2Widgets.interceptIndexBarTouch(v, event);
        }
    }
}

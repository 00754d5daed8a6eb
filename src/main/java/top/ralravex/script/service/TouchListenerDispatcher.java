/*
 * Touch listener that dispatches by mode to one of two ImeService touch handlers or to a
 * FloatMenuController's expand handling, returning the handler's consumed flag.
 */
package top.ralravex.script.service;

import android.view.MotionEvent;
import android.view.View;

public final class TouchListenerDispatcher implements View.OnTouchListener {

    public final Object target;
    public final int mode;

    public TouchListenerDispatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return switch (mode) {

            case 0 -> ImeService.onFirstViewTouch((ImeService) target, view, event);
            case 1 -> ImeService.onSecondViewTouch((ImeService) target, view, event);
            // Any mode other than 0 or 1 expects target to be a FloatMenuController.
            default -> ((FloatMenuController) target).handleExpandTouch(view, event);
        };
    }
}

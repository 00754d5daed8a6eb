/*
 * Carries a target and one int so a call can run later. Kind selects both the callback and the
 * cast applied to target.
 */
package top.ralravex.script.v2;

import android.view.View;
import android.widget.NumberPicker;

import androidx.core.widget.NestedScrollView;

/**
 * Deferred call that passes an int argument to a target; {@code kind} picks the callback.
 */
public final class DeferredCall implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;

    public DeferredCall(Object target, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Scrolls the instance's scroll view to x 0 and y arg; for example, arg 240 puts it
            // 240 pixels down from the top.
            case 0: ((FloatPageManager.Instance) target).scroll.scrollTo(0, arg); return;
            case 1: V2PageBinder.clampScroll(((NestedScrollView) target), arg); return;
            case 2: V2PageRenderer.onWheelValueChanged(((NumberPicker) target), arg); return;
            // Here arg comes first in the call, and the target is cast only to View.
            default: V2PageRenderer.scrollRowToLeft(arg, ((View) target)); return;
        }
    }
}

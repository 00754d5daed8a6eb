/*
 * Runs one deferred action on a stored target, and kind chooses both the action and the type the
 * target is cast to. If kind and target do not match, a ClassCastException is thrown when the
 * action runs.
 */
package top.ralravex.script.v2;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Deferred call on a single target; {@code kind} picks the callback.
 */
public final class CleanupRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public CleanupRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: V2Extra.placePopover(((FrameLayout) target)); return;
            case 1: V2PageMethods.stopRefreshSpinner(((V2PageRenderer.Host) target)); return;
            case 2: V2Navigator.back(((Context) target)); return;
            case 3: ((TextView) target).setVisibility(android.view.View.GONE); return;
            case 4: ((V2Widgets.SwiperBox) target).tick.run(); return;
            // The target here is a boolean array, handed over as is so the callee works on the
            // caller's own cells.
            case 5: FloatPageManager.prepareGestureShieldOnMain(((boolean[]) target)); return;
            // Every kind above 5 falls here, so the target must be a PickerIndexConsumer for those
            // values.
            default: V2PageRenderer.commitPickerIndex(((PickerIndexConsumer) target)); return;
        }
    }
}

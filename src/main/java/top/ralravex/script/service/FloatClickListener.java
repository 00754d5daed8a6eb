/*
 * Routes a view click to one of two FloatService callbacks, chosen by a mode fixed at
 * construction: mode 0 picks the negative callback and any other value picks the positive one.
 */
package top.ralravex.script.service;

import android.view.View;

public final class FloatClickListener implements View.OnClickListener {

    public final FloatService floatService;
    public final Runnable action;
    public final View view;
    /**
     * Only 0 is special; every nonzero value behaves the same.
     */
    public final int mode;

    public FloatClickListener(FloatService floatService, Runnable action, View view, int mode) {
        this.mode = mode;
        this.floatService = floatService;
        this.action = action;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {

            case 0 -> floatService.runNegativeCallback(action, view, v);
            default -> floatService.runPositiveCallback(action, view, v);
        }
    }
}

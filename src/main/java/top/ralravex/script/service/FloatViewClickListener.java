/*
 * Click listener that, for every kind value, asks the FloatService it holds to remove the view
 * given at construction as a dialog; the clicked view v is not used.
 */
package top.ralravex.script.service;

import android.view.View;

/**
 * 按 kind 分发悬浮窗视图的点击
 */
public final class FloatViewClickListener implements View.OnClickListener {
    public final int kind;
    public final FloatService service;
    public final View view;

    public FloatViewClickListener(FloatService service, View view, int kind) {
        this.kind = kind;
        this.service = service;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                this.service.removeDialog(this.view);
                break;
            default:
                this.service.removeDialog(this.view);
        }
    }
}

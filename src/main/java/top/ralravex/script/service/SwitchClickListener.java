/*
 * Click listener whose kind picks the call: 0 passes argument as a FloatMenuItem to a
 * FloatMenuController target, any other kind passes it as a String to ImeService.onTextItemClick
 * along with the clicked view.
 */
package top.ralravex.script.service;

import android.view.View;

/**
 * 按 kind 分发点击事件
 */
public final class SwitchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public SwitchClickListener(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View v) {
        // Types are checked only by the casts, so a mismatch throws ClassCastException when
        // clicked.
        switch (kind) {
            case 0:
                ((FloatMenuController) target).onItemClick((FloatMenuItem) argument);
                break;
            default:
                ImeService.onTextItemClick(((ImeService) target), ((String) argument), v);
                break;
        }
    }
}

/*
 * Routes a click to one of three static handlers, casting the stored KeyEvent.Callback to the type
 * that kind requires.
 */
package top.ralravex.script.v2;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Click listener bound to an activity, dialog or edit text; {@code kind} picks the callback.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    /**
     * KeyEvent.Callback is a common supertype of the activity, dialog and edit text used here, so
     * one field can carry any of them.
     */
    public final KeyEvent.Callback source;

    public ClickDispatcher(KeyEvent.Callback source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: PageActivity.onNavigationClick(((PageActivity) source), v); return;
            case 1: V2PageRenderer.onSheetButtonClick(((Dialog) source), v); return;
            // Kind 2 and any other value reach this branch, so source must be an EditText.
            default: V2PageRenderer.onClearClick(((EditText) source), v); return;
        }
    }
}

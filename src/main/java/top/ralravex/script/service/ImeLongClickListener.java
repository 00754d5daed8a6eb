/*
 * Long-click counterpart of the IME click dispatcher: mode 0 goes to the first long-click handler,
 * and any other value goes to the second.
 */
package top.ralravex.script.service;

import android.view.View;

public final class ImeLongClickListener implements View.OnLongClickListener {

    public final ImeService imeService;
    public final int mode;

    public ImeLongClickListener(ImeService imeService, int type) {
        this.mode = type;
        this.imeService = imeService;
    }

    @Override
    public final boolean onLongClick(View view) {
        // The handler's boolean is returned unchanged and tells Android whether the long click was
        // consumed.
        return switch (mode) {

            case 0 -> ImeService.onFirstButtonLongClick(imeService, view);
            default -> ImeService.onSecondButtonLongClick(imeService, view);
        };
    }
}

/*
 * Routes clicks on masks, dialog buttons and popups to static handlers in V2Extra, V2Widgets and
 * V2PageRenderer. Its three Object slots are cast differently per kind, so the constructor used
 * must match the kind. The JsonObject overload suits kinds 0 to 4, while the wheel branch needs
 * the generic overload.
 */
package top.ralravex.script.v2;

import android.app.Dialog;
import android.view.View;

import com.google.gson.JsonObject;

/**
 * Click listener for overlays and dialogs; {@code kind} picks the callback.
 */
public final class ExtraClickListener implements View.OnClickListener {
    public final int kind;
    public final Object host;
    public final Object options;
    public final Object extra;

    /**
     * Generic form: arguments are stored as given, and their types are not checked until onClick
     * casts them.
     */
    public ExtraClickListener(int kind, Object host, Object options, Object extra) {
        this.kind = kind;
        this.host = host;
        this.options = options;
        this.extra = extra;
    }

    /**
     * Argument order differs from the generic overload, with options first and kind last.
     */
    public ExtraClickListener(JsonObject options, V2PageRenderer.Host host, JsonObject extra, int kind) {
        this.kind = kind;
        this.options = options;
        this.host = host;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: V2Extra.maskTap(((V2PageRenderer.Host) host), ((JsonObject) options), ((JsonObject) extra)); return;
            case 1: V2Extra.dialogMaskTap(((JsonObject) options), ((V2PageRenderer.Host) host), ((JsonObject) extra)); return;
            case 2: V2Extra.dialogCancel(((JsonObject) options), ((V2PageRenderer.Host) host), ((JsonObject) extra)); return;
            case 3: V2Extra.dialogConfirm(((JsonObject) options), ((V2PageRenderer.Host) host), ((JsonObject) extra)); return;
            case 4: V2Widgets.dismissPopup(((JsonObject) options), ((V2PageRenderer.Host) host)); return;
            // Reached for kind 5 and above. Here host holds an int array, options a Runnable array
            // and extra the Dialog.
            default: V2PageRenderer.onWheelConfirm((int[]) host, ((Runnable[]) options),
                        ((Dialog) extra), v); return;
        }
    }
}

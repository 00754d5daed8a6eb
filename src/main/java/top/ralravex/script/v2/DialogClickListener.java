/*
 * Forwards a click to an action sheet or wheel sheet handler through four generic slots whose
 * meaning depends on kind. Payload is Serializable because both a String and an int array fit that
 * type.
 */
package top.ralravex.script.v2;

import android.app.Dialog;
import android.view.View;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * Click listener; {@code kind} 0 selects an action sheet item, otherwise a wheel sheet button.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Kind 0 expects a String here, and every other kind an int array.
     */
    public final Serializable payload;
    /**
     * For kind 0, first and second are JsonObjects and third is the host. Otherwise first and
     * second are Runnable arrays and third is the Dialog.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public DialogClickListener(Serializable payload, Object first,
            Object second, Object third, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                V2Widgets.selectActionSheetItem((String) payload,
                        ((JsonObject) first), ((JsonObject) second),
                        ((V2PageRenderer.Host) third));
                return;
            default:
                // Only this branch passes the clicked view on.
                V2PageRenderer.wheelSheetButtonClick(
                        ((int[]) payload), ((Runnable[]) first), ((Runnable[]) second),
                        ((Dialog) third), v);
                return;
        }
    }
}

/*
 * Handles an IME action on a text field by routing it to either a stepper commit or a search
 * handler, depending on which constructor built it. Both constructors fill the same fields, but in
 * different argument orders. The holder field is a String for search and a LinearLayout for the
 * stepper.
 */
package top.ralravex.script.v2;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

/**
 * Editor action listener; {@code kind} 0 handles a stepper input, otherwise a search input.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final EditText editText;
    public final V2PageRenderer.Host host;
    public final JsonObject config;
    public final JsonObject options;
    /**
     * Object because it holds a String for kind 1 and the stepper's LinearLayout for kind 0.
     */
    public final Object holder;

    public EditorActionListener(EditText editText, JsonObject config, JsonObject options,
            String holder, V2PageRenderer.Host host) {
        this.kind = 1;
        this.editText = editText;
        this.host = host;
        this.config = config;
        this.options = options;
        this.holder = holder;
    }

    public EditorActionListener(V2PageRenderer.Host host, JsonObject config,
            JsonObject options, LinearLayout holder, EditText editText) {
        this.kind = 0;
        this.host = host;
        this.config = config;
        this.options = options;
        this.holder = holder;
        this.editText = editText;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (kind) {
            case 0:
                // Text is read from the stored editText, not from the view passed to the callback.
                // A null getText becomes the empty string, so commitStepper never receives null.
                V2Widgets.commitStepper(host, config, options, ((LinearLayout) holder),
                        editText.getText() == null ? "" : editText.getText().toString());
                // Unconsumed, so the keyboard's own handling still runs.
                return false;
            default:
                // The search handler decides whether the action is consumed. It receives the raw
                // action id and the event, which Android passes as null when the action did not
                // come from an enter key.
                return V2PageRenderer.onSearchKey(editText, host, config, options,
                        ((String) holder), v, actionId, event);
        }
    }
}

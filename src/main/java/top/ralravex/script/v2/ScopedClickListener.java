/*
 * Carries a container, host, two JsonObjects, a name and an index, and on click forwards them to
 * either the page indicator handler or the uploader removal handler. The two constructors take the
 * same set of types in different orders, and each fixes kind, so the overload chosen decides the
 * branch.
 */
package top.ralravex.script.v2;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

/**
 * Click listener for an indexed item; {@code kind} 0 is a page indicator, otherwise an uploader item removal.
 */
public final class ScopedClickListener implements View.OnClickListener {
    public final int kind;
    public final LinearLayout container;
    public final V2PageRenderer.Host host;
    public final JsonObject config;
    public final JsonObject extras;
    public final String name;
    /**
     * Captured once, so the handlers get this value and not one recomputed from the view's current
     * position.
     */
    public final int index;

    public ScopedClickListener(LinearLayout container, V2PageRenderer.Host host,
            JsonObject config, JsonObject extras, String name, int index) {
        this.kind = 0;
        this.container = container;
        this.host = host;
        this.config = config;
        this.extras = extras;
        this.name = name;
        this.index = index;
    }

    public ScopedClickListener(JsonObject config, V2PageRenderer.Host host, JsonObject extras,
            int index, String name, LinearLayout container) {
        this.kind = 1;
        this.config = config;
        this.host = host;
        this.extras = extras;
        this.index = index;
        this.name = name;
        this.container = container;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                V2Extra.selectPageIndicator(container, host,
                        config, extras, name, index);
                return;
            default:
                // Argument order differs from selectPageIndicator: name comes right after
                // container, and index comes last. Neither branch passes the clicked view.
                V2Widgets.removeUploaderItem(container, name, host,
                        config, extras, index);
                return;
        }
    }
}

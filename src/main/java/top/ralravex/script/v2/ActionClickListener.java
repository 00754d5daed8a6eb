/*
 * Adapts a click into one of two static handlers, and which one is fixed by the constructor that
 * ran. The search constructor stores an EditText and the nav constructor stores a Context, both in
 * the shared context field. onClick casts that field back to the type its kind expects, so kind
 * and the stored object must agree.
 */
package top.ralravex.script.v2;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

/**
 * Click listener; {@code kind} 0 reports a nav bar tap, otherwise a search button click.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Set only by the constructors: 1 for the EditText overload and 0 for the Context overload.
     */
    public final int kind;
    public final String name;
    public final V2PageRenderer.Host host;
    /**
     * Typed Object because it holds either an EditText or a Context.
     */
    public final Object context;
    public final JsonObject config;
    public final JsonObject options;

    public ActionClickListener(EditText context, JsonObject config, JsonObject options,
            String name, V2PageRenderer.Host host) {
        this.kind = 1;
        this.name = name;
        this.host = host;
        this.context = context;
        this.config = config;
        this.options = options;
    }

    public ActionClickListener(String name, V2PageRenderer.Host host, JsonObject config,
            JsonObject options, Context context) {
        this.kind = 0;
        this.name = name;
        this.host = host;
        this.config = config;
        this.options = options;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                V2Widgets.onNavLeft(name, host, config, options, ((Context) context));
                return;
            default:
                // Any kind other than 0 lands here, and only this branch passes the clicked view
                // along.
                V2PageRenderer.onSearchClick(name, host, ((EditText) context), config, options, v);
                return;
        }
    }
}

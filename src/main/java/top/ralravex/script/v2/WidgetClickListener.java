/*
 * Holds the inputs of an uploader image picker and passes them, with kind first, to
 * V2Widgets.pickUploaderImages on every click. The clicked view is not forwarded.
 */
package top.ralravex.script.v2;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

/**
 * Click listener that opens the uploader image picker.
 */
public final class WidgetClickListener implements View.OnClickListener {
    /**
     * Not switched on here; it goes to the picker as its first argument, so its meaning is set
     * there.
     */
    public final int kind;
    public final JsonObject config;
    public final V2PageRenderer.Host host;
    public final JsonObject data;
    public final Context context;
    public final String name;
    public final LinearLayout container;

    public WidgetClickListener(int kind, JsonObject config, V2PageRenderer.Host host,
            JsonObject data, Context context, String name, LinearLayout container) {
        this.kind = kind;
        this.config = config;
        this.host = host;
        this.data = data;
        this.context = context;
        this.name = name;
        this.container = container;
    }

    @Override
    public final void onClick(View v) {
        V2Widgets.pickUploaderImages(kind, config, host, data,
                context, name, container);
    }
}

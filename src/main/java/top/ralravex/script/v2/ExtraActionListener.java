/*
 * Stores everything one selector option needs at render time and passes it, together with the
 * tapped view, to V2Extra.onSelectorOptionClick on each click. All fields are final, so changing
 * any of them means creating a new listener.
 */
package top.ralravex.script.v2;

import android.view.View;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Click listener for a selector option.
 */
public final class ExtraActionListener implements View.OnClickListener {
    public final JsonObject config;
    public final V2PageRenderer.Host host;
    public final JsonObject extras;
    /**
     * Raw List; the element type is determined by the callee, not here.
     */
    public final List items;
    public final boolean flag;
    public final String name;
    public final String key;
    /**
     * Despite its name, this is a FlexboxLayout passed through to the handler unchanged.
     */
    public final FlexboxLayout callback;

    public ExtraActionListener(JsonObject config, V2PageRenderer.Host host,
            JsonObject extras, List items, boolean flag, String name,
            String key, FlexboxLayout callback) {
        this.config = config;
        this.host = host;
        this.extras = extras;
        this.items = items;
        this.flag = flag;
        this.name = name;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        V2Extra.onSelectorOptionClick(config, host, extras, items,
                flag, name, key, callback, v);
    }
}

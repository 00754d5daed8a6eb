/*
 * Routes a click on a segment, side bar entry or tab to its handler, passing the label, path and
 * container captured when the item was built. The first constructor always makes a tab listener,
 * while the second takes kind explicitly.
 */
package top.ralravex.script.v2;

import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

/**
 * Click listener for an item inside a container; {@code kind} picks the callback.
 */
public final class LayoutClickListener implements View.OnClickListener {
    public final int kind;
    public final LinearLayout container;
    public final String label;
    public final V2PageRenderer.Host host;
    public final JsonObject config;
    public final JsonObject extras;
    public final String path;

    public LayoutClickListener(LinearLayout container, String label, V2PageRenderer.Host host,
            JsonObject config, JsonObject extras, String path) {
        // Fixed at 2, which falls to the default branch and therefore routes to tabClick.
        this.kind = 2;
        this.container = container;
        this.label = label;
        this.host = host;
        this.config = config;
        this.extras = extras;
        this.path = path;
    }

    public LayoutClickListener(String label, V2PageRenderer.Host host, JsonObject config,
            JsonObject extras, String path, LinearLayout container, int kind) {
        this.kind = kind;
        this.label = label;
        this.host = host;
        this.config = config;
        this.extras = extras;
        this.path = path;
        this.container = container;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: V2Widgets.onSegmentPick(label, host, config, extras, path, container); return;
            case 1: V2Widgets.onSideBarPick(label, host, config, extras, path, container); return;
            // Only tabClick receives the clicked view. It also takes container first, whereas the
            // two pick handlers take it last.
            default: V2PageRenderer.tabClick(container, label, host, config, extras, path, v); return;
        }
    }
}

/*
 * Forwards long presses to V2PageRenderer.handlePointerEvent with the captured host, node and
 * scope; its boolean result decides whether the press is consumed, and so whether a click still
 * follows.
 */
package top.ralravex.script.v2;

import android.view.View;

import com.google.gson.JsonObject;

/** Long-press listener that forwards to the page renderer. */
public final class LongClickListener implements View.OnLongClickListener {
    public final V2PageRenderer.Host host; public final JsonObject node, scope;
    public LongClickListener(V2PageRenderer.Host host, JsonObject node, JsonObject scope) { this.host = host; this.node = node; this.scope = scope; }
    @Override public final boolean onLongClick(View v) { return V2PageRenderer.handlePointerEvent(v, node, host, scope); }
}

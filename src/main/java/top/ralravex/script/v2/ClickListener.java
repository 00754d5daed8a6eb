/*
 * Forwards each click on a view to V2PageRenderer.onPointerEvent, along with the host, node, scope
 * and focus flag captured when the listener was bound, so each listener carries the context of its
 * own node.
 */
package top.ralravex.script.v2;

import android.view.View;

import com.google.gson.JsonObject;

/** Click listener that forwards to the page renderer. */
public final class ClickListener implements View.OnClickListener {
    public final V2PageRenderer.Host host; public final JsonObject node, scope; public final boolean handleFocus;
    public ClickListener(V2PageRenderer.Host host, JsonObject node, JsonObject scope, boolean handleFocus) { this.host = host; this.node = node; this.scope = scope; this.handleFocus = handleFocus; }
    @Override public final void onClick(View v) { V2PageRenderer.onPointerEvent(v, node, host, scope, handleFocus); }
}

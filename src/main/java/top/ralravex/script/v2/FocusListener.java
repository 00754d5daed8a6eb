/*
 * Forwards each focus gain or loss of a view to V2PageRenderer.bindInputField, with the node and
 * scope captured at binding time and the new focus state.
 */
package top.ralravex.script.v2;

import android.view.View;

import com.google.gson.JsonObject;

/** Focus change listener that forwards to the page renderer. */
public final class FocusListener implements View.OnFocusChangeListener {
    public final V2PageRenderer.Host host; public final JsonObject node, scope;
    public FocusListener(V2PageRenderer.Host host, JsonObject node, JsonObject scope) { this.host = host; this.node = node; this.scope = scope; }
    @Override public final void onFocusChange(View v, boolean hasFocus) { V2PageRenderer.bindInputField(v, node, host, scope, hasFocus); }
}

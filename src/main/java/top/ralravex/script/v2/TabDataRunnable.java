/*
 * Deferred tab bar patch: kind 0 applies the JSON patch as style, and any other kind merges it
 * into the tab items.
 */
package top.ralravex.script.v2;

import com.google.gson.JsonObject;

public final class TabDataRunnable implements Runnable {
    public final int kind; public final JsonObject patch;

    public TabDataRunnable(JsonObject patch, int kind) { this.kind = kind; this.patch = patch; }

    @Override public final void run() {
        switch (kind) { case 0: V2TabBar.applyStylePatch(patch); break; default: V2TabBar.mergeItemPatch(patch); break; }
    }
}

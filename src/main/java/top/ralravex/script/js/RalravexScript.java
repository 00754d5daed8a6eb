package top.ralravex.script.js;

import android.content.Context;

import org.mozilla.javascript.Scriptable;

/**
 * The script's RalravexScript global, bound by Init with the run's Rhino context and scope.
 */
public class RalravexScript {
    protected final Context context;
    protected final org.mozilla.javascript.Context ctx;
    protected final Scriptable scope;

    public RalravexScript(Context context, org.mozilla.javascript.Context ctx, Scriptable scope) {
        this.context = context;
        this.ctx = ctx;
        this.scope = scope;
    }
}

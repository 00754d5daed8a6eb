/*
 * Exposes two Java helpers to Rhino as one Callable type: mode 0 forwards to
 * RalravexScriptJson.jsonReplacer and any other mode to Storage.extractSecondArg, passing the
 * context, scopes and arguments unchanged.
 */
package top.ralravex.script.js;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class DispatchCallable implements Callable {
    // Selects the handler that call() forwards to.
    public final int mode;

    public DispatchCallable(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object call(Context context, Scriptable scriptable, Scriptable scriptable2, Object[] objArr) {
        if (this.mode != 0) {
            return Storage.extractSecondArg(context, scriptable, scriptable2, objArr);
        }
        return RalravexScriptJson.jsonReplacer(context, scriptable, scriptable2, objArr);
    }
}

package top.ralravex.script.js.rhino;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The global Log object: Log.v/d/i/w/e(message) or (tag, message) write to the Android log
 * under the tag "RalravexScript" unless one is given. close() ends it when the run ends, so later
 * calls from leftover callbacks write nothing.
 */
public class Log {
    private static final String DEFAULT_TAG = "RalravexScript";

    private volatile boolean closed;

    public static Log init(Scriptable scope, boolean sealed) {
        Log log = new Log();
        NativeObject obj = new NativeObject();
        obj.setParentScope(scope);
        obj.setPrototype(ScriptableObject.getObjectPrototype(scope));
        log.define(obj, "v", android.util.Log.VERBOSE);
        log.define(obj, "d", android.util.Log.DEBUG);
        log.define(obj, "i", android.util.Log.INFO);
        log.define(obj, "w", android.util.Log.WARN);
        log.define(obj, "e", android.util.Log.ERROR);
        if (sealed) {
            obj.sealObject();
        }
        ScriptableObject.defineProperty(scope, "Log", obj, ScriptableObject.DONTENUM);
        return log;
    }

    public void close() {
        closed = true;
    }

    private void define(NativeObject obj, String name, int priority) {
        obj.defineProperty(name, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (!closed && args.length > 0) {
                    String tag = args.length > 1 ? Context.toString(args[0]) : DEFAULT_TAG;
                    String message = Context.toString(args[args.length > 1 ? 1 : 0]);
                    android.util.Log.println(priority, tag, message);
                }
                return Undefined.instance;
            }
        }, ScriptableObject.DONTENUM);
    }
}

package top.ralravex.script.js;

import android.content.Context;

import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * The script's RalravexScriptJson global: JSON text for script values that may hold Java objects
 * (strings, numbers, maps, lists and arrays returned by the modules), which plain JSON.stringify
 * cannot serialize. jsonReplacer turns each such value into its JS counterpart on the way.
 */
public class RalravexScriptJson {
    protected final Context context;
    protected final org.mozilla.javascript.Context ctx;

    public RalravexScriptJson(Context context, org.mozilla.javascript.Context ctx) {
        this.context = context;
        this.ctx = ctx;
    }

    public String stringify(Object value) {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.getCurrentContext();
        Scriptable scope = ScriptRuntime.getTopCallScope(cx);
        Object text = NativeJSON.stringify(cx, scope, value, new DispatchCallable(0), null);
        return text instanceof String ? (String) text : null;
    }

    public Object parse(String text) {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.getCurrentContext();
        return NativeJSON.parse(cx, ScriptRuntime.getTopCallScope(cx), text, new DispatchCallable(1));
    }

    /** JSON.stringify replacer (key, value): a Java value becomes a JS string, number, object or array. */
    public static Object jsonReplacer(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Object value = args.length > 1 ? args[1] : Undefined.instance;
        return toJs(cx, scope, value);
    }

    private static Object toJs(org.mozilla.javascript.Context cx, Scriptable scope, Object value) {
        if (value instanceof NativeJavaObject) {
            value = ((NativeJavaObject) value).unwrap();
        }
        if (value instanceof Scriptable || value == null || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof CharSequence || value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Map) {
            Scriptable obj = cx.newObject(scope);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                obj.put(String.valueOf(entry.getKey()), obj, toJs(cx, scope, entry.getValue()));
            }
            return obj;
        }
        if (value instanceof Collection) {
            return toArray(cx, scope, ((Collection<?>) value).toArray());
        }
        if (value.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(value)];
            for (int i = 0; i < items.length; i++) {
                items[i] = Array.get(value, i);
            }
            return toArray(cx, scope, items);
        }
        return value.toString();
    }

    private static Scriptable toArray(org.mozilla.javascript.Context cx, Scriptable scope, Object[] items) {
        Object[] js = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            js[i] = toJs(cx, scope, items[i]);
        }
        return cx.newArray(scope, js);
    }
}

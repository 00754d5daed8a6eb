/*
 * Customises how Rhino turns Java values into script values for one ScriptRunner. Java lists and
 * sets become JavaScript arrays, maps become plain JavaScript objects, and everything else gets
 * the default wrapping. It also watches objects that a script constructs, so any Thread created
 * from script gets a crash handler and is added to the runner's thread list.
 */
package top.ralravex.script.js.factory;

import android.content.Context;
import android.util.Log;

import app.callbacks.CrashHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;

import engine.ScriptRunner;

public class CustomWrapperFactory extends WrapFactory {
    private final Context context;
    private final ScriptRunner script;

    public CustomWrapperFactory(ScriptRunner script, Context context) {
        super();
        // With primitive wrapping off, Java Strings, Numbers and Booleans returned to script
        // arrive as JavaScript primitives rather than as wrapped Java objects.
        setJavaPrimitiveWrap(false);
        this.script = script;
        this.context = context;
    }

    private Scriptable toNativeArray(org.mozilla.javascript.Context cx, Scriptable scope, Object[] items) {
        Object[] jsItems = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            jsItems[i] = org.mozilla.javascript.Context.javaToJS(items[i], scope);
        }
        return cx.newArray(scope, jsItems);
    }

    @Override
    public Object wrap(org.mozilla.javascript.Context cx, Scriptable scope, Object obj, Class<?> staticType) {
        // Values already in script form are returned untouched, so they are not wrapped a second
        // time.
        if (obj instanceof Scriptable) {
            return obj;
        }
        if (obj instanceof List<?>) {
            return toNativeArray(cx, scope, ((List<?>) obj).toArray());
        }
        if (obj instanceof Set<?>) {
            return toNativeArray(cx, scope, ((Set<?>) obj).toArray());
        }
        if (obj instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) obj;
            Scriptable jo = cx.newObject(scope);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                Object jsValue = org.mozilla.javascript.Context.javaToJS(value, scope);
                // Keys are stringified, so two keys with the same toString, such as Integer 1 and
                // String "1", collapse into one property, and the later entry in iteration order
                // wins.
                jo.put(key.toString(), jo, jsValue);
            }
            return jo;
        }
        return super.wrap(cx, scope, obj, staticType);
    }

    public static Object toJs(org.mozilla.javascript.Context cx, Scriptable scope, Object javaObj) {
        if (javaObj == null || (javaObj instanceof Scriptable) || (javaObj instanceof String) ||
                (javaObj instanceof Number) || (javaObj instanceof Boolean) || (javaObj instanceof Undefined)){
            return javaObj;
        }
        // Unlike wrap, this helper needs both a context and a scope to convert anything; if either
        // is missing, the Java object is returned as it is.
        return cx == null || scope == null ? javaObj : org.mozilla.javascript.Context.javaToJS(javaObj, scope);
    }

    @Override
    public Scriptable wrapNewObject(org.mozilla.javascript.Context cx, Scriptable scope, Object obj) {
        Log.d("debug", "初始化："+ obj.getClass().getSimpleName());
        if (obj instanceof Thread) {
            Thread thread = (Thread) obj;
            // 脚本中创建的线程交由脚本统一管理
            thread.setUncaughtExceptionHandler(new CrashHandler(context, 1));
            script.threads.add(thread);
        }

        return super.wrapNewObject(cx, scope, obj);
    }
}

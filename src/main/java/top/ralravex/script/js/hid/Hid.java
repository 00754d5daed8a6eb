package top.ralravex.script.js.hid;

import android.content.Context;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script's Hid global, bound by Init when an Android context is present.
 */
public class Hid {
    protected final Context context;

    public Hid(Context context) {
        this.context = context;
    }

    public static void init(Context context, org.mozilla.javascript.Context cx, Scriptable scope) {
        ScriptableObject.putProperty(scope, "Hid", org.mozilla.javascript.Context.javaToJS(new Hid(context), scope));
    }
}

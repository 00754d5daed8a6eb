package top.ralravex.script.js.adb;

import android.content.Context;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Binds the script's Adb global: the app's ADB client (AdbClient), whose public methods scripts
 * call directly (connect, pair, shell, push, pull, install, forwards...).
 */
public final class Adb {
    private Adb() {
    }

    public static void init(Context context, org.mozilla.javascript.Context cx, Scriptable scope) {
        ScriptableObject.putProperty(scope, "Adb", org.mozilla.javascript.Context.javaToJS(AdbClient.get(context), scope));
    }
}

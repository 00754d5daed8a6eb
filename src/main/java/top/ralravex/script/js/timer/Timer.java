package top.ralravex.script.js.timer;

import android.content.Context;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.util.Arrays;

import engine.EventLoopManager;

/**
 * The script timers: setTimeout, setInterval, clearTimeout and clearInterval in the global scope.
 * Callbacks go on the runner's event loop and run on the script's thread after its code.
 */
public class Timer {
    private final EventLoopManager eventLoop;

    public Timer(Context context, org.mozilla.javascript.Context cx, Scriptable scope, EventLoopManager eventLoop) {
        this.eventLoop = eventLoop;
        define(scope, "setTimeout", false, false);
        define(scope, "setInterval", true, false);
        define(scope, "clearTimeout", false, true);
        define(scope, "clearInterval", true, true);
    }

    private void define(Scriptable scope, String name, boolean repeat, boolean clear) {
        ScriptableObject.defineProperty(scope, name, new BaseFunction() {
            @Override
            public Object call(org.mozilla.javascript.Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
                if (clear) {
                    if (args.length > 0 && args[0] != null && !Undefined.isUndefined(args[0])) {
                        eventLoop.cancel((int) org.mozilla.javascript.Context.toNumber(args[0]));
                    }
                    return Undefined.instance;
                }
                if (args.length == 0 || !(args[0] instanceof Function)) {
                    throw org.mozilla.javascript.ScriptRuntime.typeError(name + " 的第一个参数必须是函数");
                }
                double ms = args.length > 1 ? org.mozilla.javascript.Context.toNumber(args[1]) : 0;
                long delay = Double.isNaN(ms) || ms < 0 ? 0 : (long) ms;
                Object[] extra = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new Object[0];
                // An interval of 0 would never yield to the rest of the loop, so it repeats at 1 ms.
                long period = repeat ? Math.max(1, delay) : 0;
                return eventLoop.schedule((Function) args[0], scope, extra, delay, period);
            }

            @Override
            public String getFunctionName() {
                return name;
            }
        }, ScriptableObject.DONTENUM);
    }
}

package top.ralravex.script.js;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.NativeObject;

public final class IntentSensorContextAction implements ContextAction
{
    // Selects the handler that run() forwards to.
    public final int mode;
    public final Object target;
    public final Callable callable;
    public final NativeObject scope;


    public IntentSensorContextAction(Object target, Callable callable, NativeObject scope, int mode)
    {
        this.mode = mode;
        this.target = target;
        this.callable = callable;
        this.scope = scope;
    }


    @Override
    public final Object run(Context context)
    {
        // Mode 0 treats target as Intent$1, and any other mode treats it as Sensors$1. Both
        // receive the callable, the scope and this action's active Context.
        switch (this.mode) {
            case 0: {
                Callable callable = this.callable;
                NativeObject nativeObject = this.scope;
                return Intent$1.runCallback((Intent$1)this.target, callable, nativeObject, context);
            }
            default: {
                NativeObject nativeObject = this.scope;
                return Sensors$1.runCallback((Sensors$1)this.target, this.callable, nativeObject, context);
            }
        }
    }
}

package top.ralravex.script.js;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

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
        // Mode 0 treats target as the Intent module (scope holds the received intent as a JS
        // object), any other mode as the Sensors module (scope holds the sensor event). The
        // callable runs in the module's script scope with that object as its one argument.
        switch (this.mode) {
            case 0: {
                Scriptable intentScope = Intent.getScope((Intent)this.target);
                this.callable.call(context, intentScope, intentScope, new Object[]{this.scope});
                return null;
            }
            default: {
                Scriptable sensorScope = Sensors.scopeOf((Sensors)this.target);
                this.callable.call(context, sensorScope, sensorScope, new Object[]{this.scope});
                return null;
            }
        }
    }
}

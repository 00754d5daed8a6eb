/*
 * Binds a script Callable to its scope so the pair can be invoked two ways. As a Rhino
 * ContextAction, the caller supplies the Context and ForegroundServiceBridge.callWithContext
 * returns the result. As the service's RegisterFunc, ForegroundServiceBridge.runInGlobalContext
 * handles the call without any given Context.
 */
package top.ralravex.script.js;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Scriptable;

import top.ralravex.script.service.RalravexScriptServerService;

public final class ForegroundServiceAction implements ContextAction, RalravexScriptServerService.RegisterFunc
{
    public final Callable callable;
    public final Scriptable scope;

    public ForegroundServiceAction(Callable callable, Scriptable scope)
    {
        this.callable = callable;
        this.scope = scope;
    }


    @Override
    public Object run(Context context)
    {
        return ForegroundServiceBridge.callWithContext(this.callable, this.scope, context);
    }


    @Override
    public void run()
    {
        ForegroundServiceBridge.runInGlobalContext(this.callable, this.scope);
    }
}

/*
 * Gives scripts a Rhino host object for the foreground service. init stores an Android Context,
 * which startService and stopService use to send an Intent for RalravexScriptServerService, while
 * setContent forwards a title and content text to that service. register pairs a script function
 * with this object's parent scope in a ForegroundServiceAction and hands it to the service as a
 * listener. The static helpers run such a function through the global ContextFactory or an already
 * entered Context.
 */
package top.ralravex.script.js;

import android.content.Context;
import android.content.Intent;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;

import top.ralravex.script.service.RalravexScriptServerService;

public class ForegroundServiceBridge extends ScriptableObject {
    /**
     * Set only by init; startService and stopService build their Intent from it, so init must
     * first be called with a Context.
     */
    private Context context;

    @JSConstructor
    public ForegroundServiceBridge() {}

    @Override
    public String getClassName() { return "ForegroundServiceBridge"; }

    // === 静态辅助方法：通过全局 ContextFactory 执行回调 ===
    public static void runInGlobalContext(Callable callable, Scriptable scope) {
        runWithGlobalFactory(callable, scope);
    }

    /** 以 scope 作为 this 调用 Callable，返回 null */
    public static Object callWithContext(
            Callable callable, Scriptable scope,
            org.mozilla.javascript.Context cx) {
        return invokeCallable(callable, scope, cx);
    }

    private static Object invokeCallable(
            Callable callable, Scriptable scope, org.mozilla.javascript.Context cx) {
        // The scope serves as both scope and this, no arguments are passed, and the function's
        // return value is discarded.
        callable.call(cx, scope, scope, new Object[]{});
        return null;
    }

    private static void runWithGlobalFactory(Callable callable, Scriptable scope) {
        ContextFactory factory = ContextFactory.getGlobal();
        // With no global factory, or a sealed one, the callback is skipped silently.
        if (factory == null || factory.isSealed()) return;
        // ContextFactory.call enters a Context, runs the action with it and exits it afterwards.
        factory.call(new ForegroundServiceAction(callable, scope));
    }



    @JSFunction
    public void init(Object ctx) {
        // Any other argument is ignored, leaving the previously stored Context in place.
        if (ctx instanceof Context) {
            this.context = (Context) ctx;
        }
    }

    @JSFunction
    public void setContent(String title, String content) {
        RalravexScriptServerService.setContent(title, content);
    }

    @JSFunction
    public void startService() {
        Intent intent = new Intent(context, RalravexScriptServerService.class);
        context.startForegroundService(intent);
    }

    @JSFunction
    public boolean stopService() {
        Intent intent = new Intent(context, RalravexScriptServerService.class);
        return context.stopService(intent);
    }

    @JSFunction
    public void register(Object callback) {
        if (!(callback instanceof Callable)) {
            throw new IllegalArgumentException("参数必须是函数");
        }

        Callable callable = (Callable) callback;
        // The host object's parent scope is stored with the function so the action has a scope to
        // call it in.
        Scriptable scope = getParentScope(); // 保留当前作用域

        // 直接创建 ForegroundServiceAction 并注册为监听器
        ForegroundServiceAction action = new ForegroundServiceAction(callable, scope);
        RalravexScriptServerService.registerListener(action);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}

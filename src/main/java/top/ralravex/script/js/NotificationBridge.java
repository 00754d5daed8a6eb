/*
 * A Rhino host object that lets scripts receive notification events from NotificationService and
 * switch that service's component on or off. init must be given an Android Context before
 * startService or stopService, since both build a ComponentName from the stored context.
 * startListening hands NotificationService one listener that sends posted and removed
 * notifications to two script functions. Each function is called with the package name, title and
 * text, inside a Rhino context, using the scope that contains this bridge object.
 */
package top.ralravex.script.js;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSFunction;

import top.ralravex.script.service.NotificationService;

/**
 * 与 NotificationService 交互
 */
public class NotificationBridge extends ScriptableObject {
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public String getClassName() {
        return "NotificationBridge";
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Stays null until init receives a Context. Any other argument to init is ignored and leaves
     * the previous value.
     */
    private Context context;
    @JSConstructor
    public NotificationBridge() {
		
    }
    
    @JSFunction
    public void init(Object context) {
        if (context instanceof Context) {
            this.context = (Context) context;
        }
    }
    
    @JSFunction
    public void startListening(Object callback, Object removedCallback) {
        // Both arguments are checked before any listener is set, so a bad call leaves the current
        // listener in place.
        if (!(callback instanceof Callable) || !(removedCallback instanceof Callable)) {
            throw new IllegalArgumentException("参数必须是函数");
        }

        final Callable callable = (Callable) callback;
        final Callable callable1 = (Callable) removedCallback;
        // Captured once at this call. Both callbacks later run with this scope as both scope and
        // this.
        final Scriptable parentScope = getParentScope();
        
        NotificationService.OnNotificationReceived onNotificationReceived = new NotificationService.OnNotificationReceived() {
            private Object invokeRemovedCallback(String packageName, String title, String text, Callable callback1, Scriptable scope, org.mozilla.javascript.Context cx) {
                callback1.call(cx, scope, scope, new Object[]{packageName, title, text});
                return null;
            }

            private Object invokeNotificationCallback(String packageName, String title, String text, Callable callback1, Scriptable scope, org.mozilla.javascript.Context cx) {
                callback1.call(cx, scope, scope, new Object[]{packageName, title, text});
                return null;
            }

            @Override
            public void onNotification(String packageName, String title, String text) {
                ContextFactory factory = ContextFactory.getGlobal();
                // When the global factory is missing or sealed, the event is dropped without
                // calling the script. factory.call enters a Rhino context on whatever thread
                // NotificationService calls from.
                if (factory != null && !factory.isSealed()) {
                    final String pkg = packageName;
                    final String titleText = title;
                    final String bodyText = text;
                    final Callable callback1 = callable;
                    final Scriptable scope = parentScope;
                    factory.call(cx -> invokeNotificationCallback(pkg, titleText, bodyText, callback1, scope, cx));
                }
            }

            @Override
            public void onNotificationRemoved(String packageName, String title, String text) {
                ContextFactory factory = ContextFactory.getGlobal();
                // Follows the same path as onNotification but calls the second function.
                if (factory != null && !factory.isSealed()) {
                    final String pkg = packageName;
                    final String titleText = title;
                    final String bodyText = text;
                    final Callable callback1 = callable1;
                    final Scriptable scope = parentScope;
                    factory.call(cx -> invokeRemovedCallback(pkg, titleText, bodyText, callback1, scope, cx));
                }
            }
        }
        ;
        NotificationService.setOnNotificationReceived(onNotificationReceived);
    }
    
    @JSFunction
    public void startService() {
        // Sets the component disabled and then enabled, so its enabled state changes twice.
        // DONT_KILL_APP keeps the app process running through both changes.
        ComponentName componentName = new ComponentName(context, NotificationService.class);
        // 先禁用组件
        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // 再启用组件
        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @JSFunction
    public void stopService() {
        ComponentName componentName = new ComponentName(context, NotificationService.class);
        // Only disables the component, with DONT_KILL_APP. The listener set by startListening
        // stays with NotificationService.
        context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}

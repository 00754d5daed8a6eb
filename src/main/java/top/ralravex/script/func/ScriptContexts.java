/*
 * Resolves which Android Context or Activity script code should use. The fallback order is: the
 * given context, the global FloatService, and then the last Activity recorded by
 * setCurrentActivity. That Activity is held only weakly, so it can vanish at any time.
 */
package top.ralravex.script.func;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import top.ralravex.script.MyApplication;
import top.ralravex.script.service.FloatService;

/**
 * 脚本层 Context 解析。
 */
public abstract class ScriptContexts {

    /** 当前前台 Activity 的弱引用。 */
    public static volatile WeakReference<Activity> currentActivityRef;

    /**
     * Tries each source in turn and returns the first usable Activity. The weakly held Activity is
     * accepted only while it is still referenced and neither finishing nor destroyed. Otherwise
     * the result is null.
     */
    public static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof FloatService) {
            FloatService fs = (FloatService) context;
            Activity fromService = fs.getActivity();
            if (fromService != null) {
                return fromService;
            }
        }
        FloatService globalService = FloatService.floatService;
        if (globalService != null) {
            Activity fromGlobal = globalService.getActivity();
            if (fromGlobal != null) {
                return fromGlobal;
            }
        }
        Reference<Activity> ref = currentActivityRef;
        if (ref != null) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Returns null both for a null context and when the application object is not MyApplication;
     * the second case also logs a warning.
     */
    public static MyApplication getScriptApplication(Context context) {
        if (context == null) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        if (appContext instanceof MyApplication) {
            return (MyApplication) appContext;
        }
        Log.w("ScriptContexts", "applicationContext 不是 MyApplication: " + appContext);
        return null;
    }

    /**
     * Unlike findActivity, a live global FloatService wins even when the caller passed an
     * Activity. If there is no service and no Activity, the application context is returned, or
     * null for a null input.
     */
    public static Context resolveContext(Context context) {
        FloatService globalService = FloatService.floatService;
        if (globalService != null) {
            return globalService;
        }
        Activity activity = findActivity(context);
        if (activity != null) {
            return activity;
        }
        return context != null ? context.getApplicationContext() : null;
    }

    /**
     * 登记当前 Activity。
     */
    public static void setCurrentActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // Replaces the previous reference, so only the most recently registered Activity is
        // remembered.
        currentActivityRef = new WeakReference<>(activity);
    }
}

package app.callbacks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import top.ralravex.script.MyApplication;
import top.ralravex.script.func.ScriptContexts;

/**
 * Keeps MyApplication's count of live activities and the class of the one in front. When the
 * last activity is destroyed, MyApplication.taskRunnable is posted; it stops the screen-capture
 * and node-viewer services if no activity came back in the meantime (a recreated activity is
 * created again before the posted task runs).
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final MyApplication application;

    public AppLifecycleCallbacks(MyApplication application) {
        this.application = application;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        application.counter++;
        ScriptContexts.setCurrentActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        application.currentActivityClass = activity.getClass();
        ScriptContexts.setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        application.counter--;
        if (application.counter <= 0) {
            application.currentActivityClass = null;
            application.mainHandler.removeCallbacks(application.taskRunnable);
            application.mainHandler.post(application.taskRunnable);
        }
    }
}

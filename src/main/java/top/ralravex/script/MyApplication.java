/*
 * Process-wide Application. On creation it sets up helpers, configuration, OpenCV and OCR,
 * installs a crash handler and activity lifecycle callbacks, and schedules an accessibility
 * rebind. It also holds the current screen-capture MediaProjection, which setMediaProjection swaps
 * in and getMediaProjection hands out, along with shared fields such as the main-thread Handler.
 */
package top.ralravex.script;

import app.report.TaskRunnable;

import helpers.ServiceHelper;

import android.app.Application;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.callbacks.AppLifecycleCallbacks;
import app.callbacks.CrashHandler;
import app.callbacks.ProjectionCallback;

import org.opencv.android.OpenCVLoader;

import tasks.StartupTask;

import top.ralravex.script.func.PermissionHelper;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.ocr.PaddleOCRBridge;

public class MyApplication extends Application {
    public MediaProjection mediaProjection;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TaskRunnable taskRunnable = new TaskRunnable(this, 14);

    public Class<?> getCurrentActivityClass() {
        return currentActivityClass;
    }

    public Class<?> currentActivityClass;
    public int counter;
    /**
     * This field is initialised with the object, before onCreate installs CrashHandler, so it
     * keeps the default handler the process had before this application replaced it.
     */
    public final Thread.UncaughtExceptionHandler defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

    public MediaProjection getMediaProjection() {
        // This only logs. A null result is returned as-is, so callers must handle a missing
        // projection.
        if (mediaProjection == null) {
            Log.d("debug", "mediaProjection截图失效了");
        } else {
            Log.d("debug", mediaProjection.toString());
        }
        return mediaProjection;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Log.d("debug","全局：横屏");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                Log.d("debug","全局：竖屏");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new ServiceHelper(this);
        ScriptUtils.loadConfig(this);
        Log.d("debug", "OpenCV initLocal=" + OpenCVLoader.initLocal());
        PaddleOCRBridge.warmUp(this);

        // appContext is assigned before StartupTask(1) is posted because that task passes it to
        // rebindAccessibilityService when it runs about 800 ms later on the main thread.
        PermissionHelper.appContext = getApplicationContext();
        new Handler(Looper.getMainLooper()).postDelayed(new StartupTask(1), 800L);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, 0));
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks(this));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mediaProjection = null;
    }

    public void setMediaProjection(MediaProjection mp) {
        // A null argument is ignored and the current projection stays. Passing the projection
        // already held registers no second callback and stops nothing. Passing a new one registers
        // a ProjectionCallback on the main thread and stops the old projection, logging a
        // RuntimeException from stop instead of throwing it.
        if (mp == null) return;

        // 记录旧的投影（如果有）
        MediaProjection oldProjection = mediaProjection;

        // 更新成员变量
        mediaProjection = mp;

        // 注册回调
        if (oldProjection != mp) mp.registerCallback(new ProjectionCallback(this, mp), new Handler(Looper.getMainLooper()));

        // 如果是新的投影，把旧的 stop 掉
        if (oldProjection != null && oldProjection != mp) {
            try {
                oldProjection.stop();
            } catch (RuntimeException e) {
                Log.e("debug", "停止旧的图色授权失败：" + e.getMessage());
            }
        }
    }
}

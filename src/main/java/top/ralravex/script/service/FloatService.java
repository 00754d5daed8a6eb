/*
 * Runs as a foreground service that owns an overlay floating ball, a run clock, toast-like
 * messages and overlay dialogs, all added through the WindowManager. onCreate starts the
 * foreground notification, stores this instance in the static floatService field, builds the ball
 * in floatWindow and then creates the menu controller. Activities reach the instance through
 * LocalBinder.getService, which calls attachHost. Run state is kept in the static isRunning field
 * (-1 before the first start, 1 while running, 0 after a stop) together with canStop, and the
 * ball's icon, spin and tap behaviour follow from those two. Most window changes are posted to the
 * main-looper handler so script threads can call the public methods; after onDestroy nulls the
 * handler, runOnUi drops work silently.
 */
package top.ralravex.script.service;

import androidx.core.app.NotificationCompat;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.Context;

import app.codec.CipherUtils;
import foreground.ForegroundCompat;
import app.auth.ConfirmClickListener;
import app.util.AppUtils;

import top.ralravex.script.R;
import top.ralravex.script.ScriptActivity;
import top.ralravex.script.func.NodeFinder;
import top.ralravex.script.func.PermissionHelper;
import top.ralravex.script.func.ScriptFiles;
import top.ralravex.script.func.ScriptRunner;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.js.Engines;
import top.ralravex.script.js.Events;
import top.ralravex.script.js.LogWindowManager;
import top.ralravex.script.js.floatWindow.FloatWindow;
import top.ralravex.script.js.uiSelector.UiObject;
import top.ralravex.script.js.uiSelector.UiSelector;
import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJson;
import top.ralravex.script.v2.FloatPageManager;
import top.ralravex.script.v2.PageActivity;
import top.ralravex.script.v2.V2Drawables;

public class FloatService extends Service {

    /**
     * Reports that a run was stopped from the ball; both stop paths in this class pass the same
     * stop message.
     */
    public interface MyCallback {
        public void onTaskCompleted(String message);
    }
    private MyCallback myCallback; // 回调接口变量

    /**
     * Process-wide run state read by other classes: 1 while a script runs, 0 after a stop, -1
     * until the first start. isRunning() and isScriptRunning() both test only for 1.
     */
    public static int isRunning = -1;

    /**
     * Set by the first ball tap during a run; a second tap within 3 seconds stops the scripts,
     * otherwise cancelPendingStop clears it again.
     */
    private boolean canStop = false;
    //这里是浮动窗口部分
    private WindowManager windowManager;

    /**
     * Ball window layout, created in floatWindow and changed in place by dragging, setClickable
     * and applyKeepScreenOn before being reapplied with updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    private int screenWidth;
    private int screenHeight;
    /**
     * Ball size in pixels, 50dp rounded; at density 3.0 it is 150, and it bounds drags so the
     * whole ball stays on screen.
     */
    private int floatWidth;
    private View floatView;
    /**
     * Run clock overlay; it is null whenever it is not attached, which runTimeLog and showLog use
     * to decide whether to inflate it.
     */
    private View timeLog;
    private static final String CHANNEL_ID = "FLOAT_SERVICE";
    private static final int NOTIFICATION_ID = 200;
    /**
     * Raw screen coordinates of the current drag, written only by the ball's touch listener.
     */
    private int mTouchStartX, mTouchStartY, mTouchCurrentX, mTouchCurrentY, mMoveX, mMoveY;
    private ObjectAnimator rotationAnimator;
    /**
     * Set in onCreate only while empty and cleared in onDestroy; the empty check keeps a second
     * onCreate from building another ball.
     */
    @SuppressLint("StaticFieldLeak")
    public static FloatService floatService = null;

    /**
     * Host from the most recent bind; it may be null or destroyed, which isProjectRuntime checks
     * before trusting it.
     */
    private Activity activity;
    private final IBinder binder = new LocalBinder();

    /**
     * Script that an idle tap on the ball starts; changed only through setJsFile.
     */
    private File jsFile;
    private Vibrator vibrator;
    /**
     * Created in onCreate after the ball is built, so it is null before that and most uses check
     * it first.
     */
    private FloatMenuController floatMenu;
    /**
     * Main-looper handler through which overlay changes reach the UI thread; onDestroy sets it to
     * null.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Current clock ticker; an older ticker stops rescheduling because of the identity check in
     * TimeLogTask.
     */
    private Runnable timerTask;
    /**
     * Start of the current run as shown by the clock; runTimeLog resets it.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Shared pool for network work, created on first use and created again after a shutdown.
     */
    private static ExecutorService networkExecutor;

    /**
     * True only when a project runtime is active, the controller exists, the project JSON declares
     * a float window and the controller has an expandable menu. This chooses between the menu tap
     * path and the start/stop tap path in the touch listener.
     */
    public boolean isV2FloatMenuEnabled() {
        return isProjectRuntime()
                && floatMenu != null
                && hasProjectFloatWindow()
                && floatMenu.hasExpandableMenu();
    }

    /**
     * Posting lets script threads call this; the overlay is added later on the UI thread.
     */
    public void dialog(final String title, final String message) {
        Log.d("debug", "弹窗打开了");
        handler.post(() -> showTwoLineDialog(title, message));
    }

    public void dialog(final String content) {
        Log.d("debug", "弹窗打开了");
        handler.post(() -> showSingleTextDialog(content));
    }

    public FloatMenuController floatMenu() {
        return floatMenu;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Records the host, then either flushes FloatWindow's queued requests or discards them and
     * collapses and clears the menu, depending on whether the menu applies to this host. Ball
     * visibility and the idle icon are then re-evaluated on the UI thread. LocalBinder.getService
     * calls this on every bind.
     */
    public void attachHost(final Activity activity) {
        this.activity = activity;
        if (isV2FloatMenuEnabled()) {
            FloatWindow.flushPending();
        } else {
            FloatWindow.clearPending();
            if (floatMenu != null) {
                runOnUi(this::collapseAndClearRuntime);
            }
        }
        runOnUi(this::applyBallStateOnAttach);
    }

    private void attachOverlay(View view, WindowManager.LayoutParams params) {
        windowManager.addView(view, params);
    }

    /**
     * Only views that still have a parent are removed, so a second detach of the same view does
     * nothing, e.g. a dialog button followed by closeAllDialogs.
     */
    private void detachOverlay(View view) {
        if (view != null && view.getParent() != null) {
            windowManager.removeView(view);
        }
    }

    /**
     * Daemon threads, so pending HTTP work does not keep the process alive.
     */
    static Thread newNetworkThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ralravex-http");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Returns the existing pool while it is not shut down; otherwise a new cached pool is made
     * whose threads come from newNetworkThread.
     */
    public static ExecutorService getNetworkExecutor() {
        if (networkExecutor == null || networkExecutor.isShutdown()) {
            networkExecutor = Executors.newCachedThreadPool(FloatService::newNetworkThread);
        }
        return networkExecutor;
    }

    /**
     * Any failure while reading project info counts as having no float window.
     */
    private boolean hasProjectFloatWindow() {
        try {
            RalravexScriptJson json = Project.info(this);
            return json != null && json.hasFloatWindow();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads the project's configured icon at 34dp. Returns null when there is no project info, no
     * icon path or loading throws, so callers fall back to a bundled drawable.
     */
    private Drawable projectIconDrawable() {
        try {
            RalravexScriptJson json = Project.info(this);
            if (json == null) {
                return null;
            }

            String iconPath = json.getIcon();
            if (iconPath == null || iconPath.isEmpty()) {
                return null;
            }

            return V2Drawables.load(this, iconPath, 34);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Chooses the resting icon: the project icon in project runtime, otherwise the JS icon when a
     * script file is set, otherwise the status mipmap. Each branch falls back to the status mipmap
     * when its drawable is null.
     */
    private Drawable idleBallDrawable() {
        if (isProjectRuntime()) {
            Drawable iconDrawable = projectIconDrawable();
            return iconDrawable != null ? iconDrawable : getDrawable(R.mipmap.status);
        }
        if (jsFile != null) {
            Drawable jsIconDrawable = getDrawable(R.drawable.js_icon);
            return jsIconDrawable != null ? jsIconDrawable : getDrawable(R.mipmap.status);
        }
        return getDrawable(R.mipmap.status);
    }

    /**
     * In project runtime the ball appears only when the project declares a float window.
     */
    private boolean shouldShowBall() {
        if (!isProjectRuntime()) {
            // No selected Project during normal browsing/editing: keep the bubble visible.
            return true;
        }
        return hasProjectFloatWindow();
    }

    private void applyConfiguredBallVisibility() {
        setFloatWindowVisible(shouldShowBall());
    }

    /**
     * Returns 0 before floatWindow has created the layout params; ballY behaves the same.
     */
    public int ballX() {
        return layoutParams == null ? 0 : layoutParams.x;
    }

    public int ballY() {
        return layoutParams == null ? 0 : layoutParams.y;
    }

    /**
     * Outside the pro build every context counts as project runtime. In the pro build only a live
     * ScriptActivity or PageActivity host counts, so a null or destroyed host returns false.
     */
    private boolean isProjectRuntime() {
        if (!ScriptFiles.isProVersion()) {
            return true;
        }

        final Activity current = activity;
        if (current == null || current.isDestroyed()) {
            return false;
        }
        return current instanceof ScriptActivity
                || current instanceof PageActivity;
    }

    /**
     * Expects floatMenu to be non-null; attachHost checks this before scheduling the call.
     */
    void collapseAndClearRuntime() {
        floatMenu.collapse();
        floatMenu.clearRuntime();
    }

    /**
     * The idle icon is repainted only when no run is active and no stop is pending, so attaching a
     * host during a run keeps the running visuals.
     */
    void applyBallStateOnAttach() {
        applyConfiguredBallVisibility();
        if (!canStop
                && FloatService.isRunning != 1) {
            paintBallIcon(idleBallDrawable(), 34);
        }
    }

    public void clearFloatMenuRuntime() {
        runOnUi(this::clearMenuRuntime);
    }

    void clearMenuRuntime() {
        if (floatMenu != null) {
            floatMenu.clearRuntime();
        }
    }

    /**
     * The callback runs before the dialog is removed, so it can still read the dialog's views.
     */
    void runPositiveCallback(final Runnable callback, final View dialog, final View mask) {
        if (callback != null) {
            callback.run();
        }
        removeDialog(dialog);
    }

    /**
     * Removal errors are logged, not thrown, so a button handler cannot crash the service through
     * this path.
     */
    public void removeDialog(View view) {
        if (view != null && windowManager != null) {
            try {
                detachOverlay(view);
                dialogs.remove(view);
            } catch (Exception e) {
                // Log error but don't crash
                android.util.Log.e("FloatService", "Error removing dialog", e);
            }
        }
    }

    void runNegativeCallback(final Runnable callback, final View dialog, final View mask) {
        if (callback != null) {
            callback.run();
        }
        removeDialog(dialog);
    }

    /**
     * Binding returns this service, and getService also makes the given activity the host.
     */
    public class LocalBinder extends Binder {
        public FloatService getService(Activity activity) {
            // 获取当前的上下文
            FloatService.this.attachHost(activity);
            return FloatService.this;
        }
    }

    /**
     * Skips the update when the ball is not attached, because updateViewLayout needs an attached
     * view; the params go through FloatPageManager.suppressLayoutAnimation before the update.
     */
    void updateClickableLayout() {
        if (floatView == null
                || floatView.getParent() == null
                || windowManager == null) {
            return;
        }

        try {
            FloatPageManager.suppressLayoutAnimation(layoutParams);
            windowManager.updateViewLayout(floatView, layoutParams);
        } catch (Exception e) {
            Log.e("error", "设置悬浮窗可点击失败：" + e.getMessage());
        }
    }

    /**
     * Adds or removes the ball only when its attached state differs, so repeated calls do nothing;
     * the menu is collapsed first in both cases. Expects floatView to be non-null, which
     * setFloatWindowVisible checks before posting.
     */
    void applyFloatWindowVisible(boolean visible) {
        try {
            if (floatMenu != null) {
                floatMenu.collapse();
            }
            if (visible) {
                if (floatView.getParent() == null) {
                    windowManager.addView(floatView, layoutParams);
                }
            } else if (floatView.getParent() != null) {
                windowManager.removeView(floatView);
            }
        } catch (Exception e) {
            Log.e("error", "设置悬浮窗显示/隐藏失败：" + e.getMessage());
        }
    }

    /**
     * 设置是否允许悬浮窗响应点击事件.
     *
     * @param clickable true-允许点击
     */
    public void setClickable(boolean clickable) {
        // Any open menu is collapsed before the ball changes how it takes touches.
        if (floatMenu != null) {
            floatMenu.collapse();
        }
        // Only the keep-screen-on bit is kept from the old flags; the rest are rebuilt here, so
        // flags such as hardware acceleration and NOT_TOUCH_MODAL from floatWindow are not carried
        // over.
        final int keepScreenOnFlag = layoutParams.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | keepScreenOnFlag
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With NOT_TOUCHABLE added, touches go through the ball to whatever is beneath it.
        if (!clickable) {
            layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | keepScreenOnFlag
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        // The flags change at once, but the window uses them only after the posted update runs on
        // the UI thread.
        handler.post(this::updateClickableLayout);
    }

    /**
     * 屏幕常亮.
     *
     * @param keepScreenOn keep_screen_on
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        // Does nothing before floatWindow has run or after onDestroy has released the window
        // manager.
        if (layoutParams == null || floatView == null || windowManager == null) {
            return;
        }

        handler.post(() -> applyKeepScreenOn(keepScreenOn));
    }

    /**
     * Sets or clears only the keep-screen-on bit and keeps the others. The layout is updated only
     * while the ball is attached; otherwise the flags apply when it is next added.
     */
    void applyKeepScreenOn(boolean keepScreenOn) {
        try {
            if (keepScreenOn) {
                layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            } else {
                layoutParams.flags = layoutParams.flags & ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            }

            if (floatView.getParent() != null) {
                windowManager.updateViewLayout(floatView, layoutParams);
            }
        } catch (Exception e) {
            Log.e("error", "设置屏幕常亮失败：" + e.getMessage());
        }
    }

    /**
     * 悬浮窗显示状态.
     *
     * @param visible 是否显示
     */
    public void setFloatWindowVisible(boolean visible) {
        // Does nothing before the ball exists or after onDestroy.
        if (floatView == null || windowManager == null) {
            return;
        }

        handler.post(() -> applyFloatWindowVisible(visible));
    }

    /**
     * mutate() gives the drawable its own state, so removing the tint here does not change other
     * users of the same resource. A missing ball image or null drawable leaves the icon as it is.
     */
    private void paintBallIcon(Drawable drawable, int dp) {
        ImageView ballImage = ballImage();
        if (ballImage == null || drawable == null) {
            return;
        }

        ballImage.setImageTintList(null);
        ballImage.setImageDrawable(drawable.mutate());
        ballImage.setLayoutParams(centeredBallIconLayoutParams(dp));
    }

    /**
     * Any previous animator is cancelled first so only one rotation drives the image. One turn
     * takes 8000 ms with a linear interpolator and infinite repeats, so the spin is steady. With
     * autoStart false the animator is built but idle, which is how onCreate prepares it through
     * animator().
     */
    private void startRotationAnimator(boolean autoStart) {
        ImageView image = ballImage();
        if (image == null) {
            return;
        }
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
        rotationAnimator = ObjectAnimator.ofFloat(image, "rotation", 0f, 360f);
        rotationAnimator.setDuration(8000);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        if (autoStart) {
            rotationAnimator.start();
        }
    }

    private void startRotationAnimator() {
        startRotationAnimator(true);
    }

    /**
     * With true, the icon is restored, the clock removed and the run marked stopped on the UI
     * thread. With false, only the icon is restored, on the caller's thread.
     */
    public void stopRotationAnimator(boolean stopRotation) {
        runOnUi(this::collapseFloatMenu);
        if (stopRotation) {
            handler.post(this::restoreBallAndStopTimeLog);
        } else {
            restoreBallIcon();
        }
    }

    void collapseFloatMenu() {
        if (floatMenu != null) {
            floatMenu.collapse();
        }
    }

    /**
     * Runs inline on the main looper so ordering with surrounding UI code is kept, and posts
     * otherwise. A null runnable or a null handler after onDestroy means nothing runs.
     */
    public void runOnUi(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (handler == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        handler.post(runnable);
    }

    private void animator() {
        startRotationAnimator(false);
    }

    /**
     * Ongoing notification used for the foreground start in onCreate, on the channel created just
     * before.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(getString(R.string.float_backgrounp_service_title));
        builder.setContentText("服务运行中");
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Low-importance channel; it must exist before the notification is posted, which is why
     * onCreate calls this first.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "脚本前台服务",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    /**
     * Only true acts, as a 500 ms one-shot at default amplitude; false does nothing and does not
     * cancel a vibration already running.
     */
    public void vibrator(boolean on) {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }

        if (on) {
            if (vibrator.hasVibrator()) { // 检查设备是否具有振动器
                //这里设置震动的时长
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE);
                //去震动
                vibrator.vibrate(vibrationEffect);
            }
        }
    }

    /**
     * 显示短提示.
     *
     * @param content 内容
     */
    public void shortToast(final String content) {
        showToast(content, 2000);
    }

    /**
     * 显示长提示.
     *
     * @param content 内容
     */
    public void longToast(final String content) {
        showToast(content, 3500);
    }

    /**
     * Shows a toast-like overlay that takes no focus or touches, 200 px above the bottom centre,
     * removed after the given duration (2000 or 3500 ms from the callers). If adding the view
     * fails, the message is dropped and no removal is scheduled.
     */
    private void showToast(final String content, final int duration) {
        final TextView toastView = new TextView(this);
        toastView.setText(content);
        toastView.setTextColor(Color.WHITE); // 设置文字颜色
        toastView.setBackgroundColor(0xaa000000); // 设置背景半透明黑色
        toastView.setPadding(40, 20, 40, 20); // 设置内边距

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
        layoutParams.y = 200; // Offset from bottom

        try {
            windowManager.addView(toastView, layoutParams);
        } catch (Exception e) {
            return;
        }

        handler.postDelayed(() -> removeToastView(toastView), duration);
    }

    void removeToastView(TextView view) {
        try {
            windowManager.removeView(view);
        } catch (Exception e) {
            Log.d("error", "弹窗移除失败");
        }
    }

    /**
     * 进入脚本运行状态.
     */
    public void startScript() {
        // On the main thread the start runs directly. From other threads it is posted and the
        // caller waits up to 2 seconds, so a script sees the running state before it continues.
        // After a timeout the caller goes on while the posted start still runs later; an interrupt
        // restores the thread's flag.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doStartScript();
            return;
        }
        if (handler == null) {
            // handler 为空时不能调用主线程逻辑，再 await 会一直阻塞调用方线程。
            return;
        }
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        handler.post(() -> startScriptAndCountDown(latch));
        try {
            latch.await(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The latch is released in finally so the waiting thread is freed even if the start throws.
     */
    void startScriptAndCountDown(java.util.concurrent.CountDownLatch latch) {
        try {
            doStartScript();
        } finally {
            latch.countDown();
        }
    }

    /**
     * Marks the run as started, calls ensureAccessibilityEnabled when the preceding check returns
     * false, repaints the idle icon, starts the spin and collapses the menu. The script-start
     * event is dispatched last, so listeners already see the running state.
     */
    private void doStartScript() {
        Log.d("debug", "开始悬浮窗和时间窗口");
        isRunning = 1;
        if (!SelectToSpeakService.c()) {
            PermissionHelper.ensureAccessibilityEnabled(this);
        }
        // 开始旋转动画
        paintBallIcon(idleBallDrawable(), 34);
        startRotationAnimator();
        if (floatMenu != null) {
            floatMenu.collapse();
        }
        Events.dispatchScriptStart();
        Log.d("debug", "开始悬浮窗和时间窗口-2");
    }

    void restoreBallAndStopTimeLog() {
        restoreBallIcon();
        stopTimeLogAndRunning();
    }

    /**
     * Run state and visuals reset on the UI thread, while the scripts are stopped on a separate
     * thread so the caller is not blocked.
     */
    public void stopProjectTask() {
        runOnUi(this::notifyTaskStopped);
        new Thread(FloatService::stopAllTasks, "stop-task").start();
    }

    /**
     * Resets run state and visuals, then reports to the callback. Unlike stopTimeLogAndRunning, it
     * leaves the clock attached.
     */
    void notifyTaskStopped() {
        isRunning = 0;
        canStop = false;
        restoreBallIcon();
        if (floatMenu != null) {
            floatMenu.collapse();
        }
        if (myCallback != null) {
            myCallback.onTaskCompleted("已经停止");
        }
    }

    /**
     * Failures are logged, not thrown; if stopScripts throws, the float pages are not closed.
     */
    public static void stopAllTasks() {
        try {
            ScriptRunner.stopScripts(true);
            top.ralravex.script.v2.FloatPageManager.closeAll();
        } catch (Exception e) {
            Log.e("debug", "停止任务失败", e);
        }
    }

    /**
     * The angle goes back to 0 so the next spin starts upright. The animator is cancelled only
     * while running, so an idle one stays ready for reuse.
     */
    public void restoreBallIcon() {
        paintBallIcon(idleBallDrawable(), 34);
        ImageView image = ballImage();
        if (image != null) {
            image.setRotation(0f);
        }
        if (rotationAnimator != null && rotationAnimator.isRunning()) {
            rotationAnimator.cancel();
        }
    }

    /**
     * 设置浮窗的点击事件回调(用于点击停止按钮停止所有任务).
     *
     * @param callback 回调任务
     */
    public void setCallback(MyCallback callback) {
        this.myCallback = callback;
    }

    /**
     * Ignored during a run or for null, so the icon does not change in the middle of a run.
     * Outside project runtime the JS icon is painted directly; in project runtime restoreBallIcon
     * chooses the icon.
     */
    public void setJsFile(File jsFile) {
        if (FloatService.isRunning == 1 || jsFile == null) {
            return;
        }
        this.jsFile = jsFile;
        if (!isProjectRuntime()) {
            paintBallIcon(getDrawable(R.drawable.js_icon), 34);
            return;
        }
        restoreBallIcon();
    }

    public int floatWidth() {
        return floatWidth;
    }

    public int screenWidth() {
        return screenWidth;
    }

    public int screenHeight() {
        return screenHeight;
    }

    public File getJsFile() {
        return jsFile;
    }

    public boolean isRunning() {
        return FloatService.isRunning == 1;
    }

    public boolean isScriptRunning() {
        return FloatService.isRunning == 1;
    }

    /**
     * Fully opaque while expanded and half transparent at rest, matching the 0.5 alpha set in
     * floatWindow.
     */
    public void setBallExpandedAlpha(boolean expanded) {
        if (floatView != null) {
            floatView.setAlpha(expanded ? 1F : 0.5F);
        }
    }

    public View floatView() {
        return floatView;
    }

    public WindowManager windowManager() {
        return windowManager;
    }

    /**
     * The list is cleared after the loop rather than during it, so it is not changed while being
     * iterated.
     */
    public void closeAllDialogs() {
        for (View dialog : dialogs) {
            detachOverlay(dialog);
        }
        dialogs.clear();
    }

    /**
     * Create a confirmation dialog with custom texts.
     * Returns the created dialog View so the caller can manage it.
     */
    @SuppressLint("InflateParams")
    public View createConfirmDialog(String titleText, String contentText,
            String negText, String posText,
            Runnable negativeCallback, Runnable positiveCallback) {
        // The window fills the screen with NOT_FOCUSABLE and NOT_TOUCH_MODAL, so it takes no key
        // focus and passes outside touches on; the dialog is added at once and returned.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;

        // Same starting x as the other overlay dialogs: screen width plus 20, e.g. 1100 on a
        // 1080-pixel-wide display.
        int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        params.x = screenWidth + 20;

        LayoutInflater inflater = themedInflater();
        View dialog = inflater.inflate(R.layout.script_bottom_layout_confirm, null);
        dialog.setLayoutParams(params);

        TextView titleView = dialog.findViewById(R.id.process_info);
        if (titleView != null) {
            titleView.setText(titleText);
        }

        TextView contentView = dialog.findViewById(R.id.process_name);
        if (contentView != null) {
            contentView.setText(contentText);
        }

        // Each button is wired only if its id is in the layout; both buttons run their callback
        // and then remove the dialog.
        TextView negBtn = dialog.findViewById(R.id.task_map);
        if (negBtn != null) {
            negBtn.setText(negText);
            negBtn.setOnClickListener(v -> runNegativeCallback(negativeCallback, dialog, v));
        }

        TextView posBtn = dialog.findViewById(R.id.init_yumen);
        if (posBtn != null) {
            posBtn.setText(posText);
            posBtn.setOnClickListener(v -> runPositiveCallback(positiveCallback, dialog, v));
        }

        // Tracked in dialogs so closeAllDialogs can remove it; the caller can also remove it
        // sooner with removeDialog.
        attachOverlay(dialog, params);
        dialogs.add(dialog);

        return dialog;
    }

    /**
     * Same window setup as showTwoLineDialog with the title row hidden; reached on the UI thread
     * through dialog(String). The view lookups have no null checks, so the layout must contain
     * these ids.
     */
    void showSingleTextDialog(String content) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.RGBA_8888;

        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;

        int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        params.x = screenWidth + 20;

        LayoutInflater inflater = themedInflater();
        View dialogView = inflater.inflate(R.layout.script_bottom_layout_two_lines, null);
        dialogView.setLayoutParams(params);

        // 隐藏标题，只显示内容
        TextView titleView = dialogView.findViewById(R.id.process_info);
        titleView.setVisibility(View.GONE);

        TextView contentView = dialogView.findViewById(R.id.process_name);
        contentView.setText(content);

        // 绑定点击事件
        TextView btn = dialogView.findViewById(R.id.abb_obr_bay);
        btn.setOnClickListener(v -> {
            detachOverlay(dialogView);
            dialogs.remove(dialogView);
        });

        // 添加到窗口并更新引用
        attachOverlay(dialogView, params);
        dialogs.add(dialogView);
    }

    /**
     * Overlay dialogs now shown; each is added after being attached and removed when its button or
     * closeAllDialogs detaches it.
     */
    private ArrayList<View> dialogs = new ArrayList<>();
    private void showTwoLineDialog(String title, String content) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.RGBA_8888;

        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;

        // 计算屏幕宽度，初始位置在屏幕右侧之外
        int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        params.x = screenWidth + 20; // 从屏幕右侧之外开始

        LayoutInflater inflater = themedInflater();
        View dialogView = inflater.inflate(R.layout.script_bottom_layout_two_lines, null);
        dialogView.setLayoutParams(params);

        TextView titleView = dialogView.findViewById(R.id.process_info);
        titleView.setText(title);

        TextView contentView = dialogView.findViewById(R.id.process_name);
        contentView.setText(content);

        // 绑定点击事件
        TextView btn = dialogView.findViewById(R.id.abb_obr_bay);
        btn.setOnClickListener(v -> {
            detachOverlay(dialogView);
            dialogs.remove(dialogView);
        });

        // 添加到窗口
        attachOverlay(dialogView, params);
        dialogs.add(dialogView);
    }

    /**
     * Resets the start time, inflates and attaches the clock only if it is absent, and replaces
     * any earlier ticker. Calling it while the clock is shown restarts the count from zero.
     */
    public void runTimeLog() {
        startTime = System.currentTimeMillis();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );

        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Placed 12dp from the left and 30dp from the top; NOT_TOUCHABLE means the clock never
        // blocks touches.
        layoutParams.x = ScriptUtils.dpToPx(this, 12);
        layoutParams.y = ScriptUtils.dpToPx(this, 30);

        if (timeLog == null) {
            timeLog = themedInflater().inflate(R.layout.log_layout, null);
            timeLog.setLayoutParams(layoutParams);
            windowManager.addView(timeLog, layoutParams);
        }
        TextView view = timeLog.findViewById(R.id.time_log);

        // Removing the old ticker, together with the timerTask == this check in updateTimeText,
        // keeps a replaced ticker from rescheduling itself.
        if (timerTask != null) {
            handler.removeCallbacks(timerTask);
        }
        timerTask = new TimeLogTask(view);
        handler.post(timerTask);
    }

    /**
     * The run clock's ticker: updates the text once a second until its callbacks are removed.
     */
    final class TimeLogTask implements Runnable {
        private final TextView view;

        TimeLogTask(TextView view) {
            this.view = view;
        }

        /**
         * Each run posts an update instead of updating directly; that update schedules this task
         * again one second later.
         */
        @Override
        public void run() {
            if (handler != null) {
                handler.post(() -> updateTimeText(view));
            } else {
                Log.d("debug", "FloatService中的handler挂掉了");
            }
        }

        /**
         * Reschedules only while this is still the current timerTask, so a replaced ticker stops
         * after its last update.
         */
        void updateTimeText(TextView textView) {
            long currentTime = System.currentTimeMillis();
            // 更新文本
            textView.setText("已经运行：" + getTime(currentTime, startTime));

            // 清除之前的回调，避免堆积
            handler.removeCallbacks(this);

            // 使用 postDelayed 代替 post，添加延迟（例如1000ms）
            if (timerTask == this) {
                handler.postDelayed(this, 1000);
            }
        }

        /**
         * Both stamps are cut to whole seconds before the difference is split into hours, minutes
         * and seconds. E.g. 3725 s gives 1, remainder 125, then 2 minutes, remainder 5, so
         * 1小时2分钟5秒; hours are not capped at 24.
         */
        public String getTime(long timeStamp1, long timeStamp2) {
            long time1 = timeStamp1 / 1000, time2 = timeStamp2 / 1000;
            StringBuilder result = new StringBuilder();
            long differ = time1 - time2;
            long temp = differ / 3600;
            result.append(temp).append("小时");
            differ -= 3600 * temp;
            temp = differ / 60;
            result.append(temp).append("分钟");
            differ -= temp * 60;
            result.append(differ).append("秒");
            return result.toString();
        }
    }

    /**
     * Showing creates the clock only if it is absent; hiding sets it to GONE but keeps it attached
     * and ticking.
     */
    public void showLog(boolean visible) {
        if (visible) {
            if (timeLog == null) {
                runTimeLog();
            }
            if (timeLog != null) {
                timeLog.setVisibility(View.VISIBLE);
            }
        } else {
            if (timeLog != null) {
                timeLog.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the run stopped and, when the clock exists, stops its ticker and detaches it; setting
     * timeLog to null lets runTimeLog build it again. The ball icon is not touched here.
     */
    public void stopTimeLogAndRunning() {
        isRunning = 0;
        canStop = false;
        if (timeLog != null) {
            // 移除之前的定时任务回调
            handler.removeCallbacks(timerTask);
            windowManager.removeView(timeLog);
            timeLog = null;
        }
    }

    /**
     * Builds the ball window and its touch handling; windowManager must already be set, as in
     * onCreate. The position is read from the float_window_position preferences, defaulting to the
     * right edge at a third of the height: on a 1080x2400 screen at density 3, x = 1080 - 150 =
     * 930 and y = 800.
     */
    @SuppressLint("InflateParams")
    public void floatWindow() {
        layoutParams = new WindowManager.LayoutParams();
        // 设置窗口类型为应用覆盖窗口
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        // 设置窗口的像素格式
        layoutParams.format = PixelFormat.RGBA_8888;

        // 设置窗口标志为不可获取焦点
        layoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // 设置窗口的宽度和高度自适应内容
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 设置窗口重力 ---------注意这里--------
        layoutParams.gravity = Gravity.START | Gravity.TOP;

        // 获取屏幕的宽度和高度
        screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        // 50dp 的像素值
        floatWidth = Math.round(getResources().getDisplayMetrics().density * 50f);

        // 获取 SharedPreferences 实例
        SharedPreferences sharedPreferences = getSharedPreferences("float_window_position", MODE_PRIVATE);

        // 设置窗口的初始位置 ---------注意这里--------
        layoutParams.x = sharedPreferences.getInt("x", Math.max(0, screenWidth - floatWidth)); // 默认位置为右侧边缘
        layoutParams.y = sharedPreferences.getInt("y", screenHeight / 3); // 默认位置为屏幕 1/3 高度

        // 加载布局文件
        floatView = themedInflater().inflate(R.layout.float_floats, null);

        this.floatView.setLayoutParams(layoutParams);

        floatView.setAlpha(0.5f);
        // The view is built even when hidden, so setFloatWindowVisible can attach it later.
        if (shouldShowBall()) {
            windowManager.addView(floatView, layoutParams);
        }
        Log.d("debug", "悬浮窗点击");

        // The children do not take clicks, so every touch reaches the listener on floatView.
        View floatBall = floatView.findViewById(R.id.float_ball_img);
        View ballContainer = floatView.findViewById(R.id.float_ball_container);
        if (floatBall != null) {
            floatBall.setClickable(false);
            floatBall.setFocusable(false);
        }
        if (ballContainer != null) {
            ballContainer.setClickable(false);
            ballContainer.setFocusable(false);
        }
        floatView.setClickable(true);

        // 记录触摸初始状态的坐标和时间戳
        floatView.setOnTouchListener(new View.OnTouchListener() {
            // State for one gesture: the window position at the down event, whether a drag began,
            // and whether the menu was open at down, so a tap that starts on an open menu closes
            // it instead of reopening it.
            private int baseX;
            private int baseY;
            private long startTime = 0;
            private boolean move = false;
            private boolean dragged = false;
            private boolean expandedOnDown = false;
            // Finger travel in pixels that must be exceeded before a touch becomes a drag.
            private final int touchSlop = ViewConfiguration.get(FloatService.this).getScaledTouchSlop();

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Outside touches arrive because of FLAG_WATCH_OUTSIDE_TOUCH; in V2 menu mode the
                // menu is not collapsed here.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    // 处理外部点击事件
                    if (!isV2FloatMenuEnabled() && floatMenu != null) {
                        floatMenu.collapse();
                    }
                    return true; // 表示已经处理该事件
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 记录触摸初始坐标和当前窗口位置坐标
                    baseX = layoutParams.x;
                    baseY = layoutParams.y;
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    move = true;
                    dragged = false;
                    if (floatMenu != null) {
                        // A pending outside-collapse is cancelled before the expanded state is
                        // read, so the tap sees the menu as it was at down.
                        floatMenu.cancelOutsideCollapse();
                    }
                    expandedOnDown = floatMenu != null && floatMenu.isExpanded();
                    startTime = event.getDownTime();
                } else {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // A move with no down event recorded on this view is not consumed.
                        if (!move) {
                            return false;
                        }
                        // 计算移动后的全局偏移量
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        mMoveX = mTouchCurrentX - mTouchStartX;
                        mMoveY = mTouchCurrentY - mTouchStartY;
                        // Travel within the slop on both axes keeps the gesture a tap; going past
                        // it on either axis makes it a drag once and collapses the menu.
                        if (!dragged && (Math.abs(mMoveX) > touchSlop || Math.abs(mMoveY) > touchSlop)) {
                            dragged = true;
                            if (floatMenu != null) {
                                floatMenu.collapse();
                            }
                        }
                        // 根据全局偏移量计算浮窗的新位置
                        if (dragged) {
                            // The new position is the position at down plus the total finger
                            // travel, clamped to [0, screen minus ball size]. E.g. base 930 with
                            // travel -200 gives 730; travel +400 gives 1330, clamped to 930.
                            layoutParams.x = baseX + mTouchCurrentX - mTouchStartX;
                            layoutParams.y = baseY + mTouchCurrentY - mTouchStartY;
                            layoutParams.x = Math.max(0, Math.min(screenWidth - floatWidth, layoutParams.x));
                            layoutParams.y = Math.max(0, Math.min(screenHeight - floatWidth, layoutParams.y));
                            // 更新 WindowManager 中的布局
                            windowManager.updateViewLayout(floatView, layoutParams);
                        }
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        move = false;
                        long endTime = event.getEventTime();
                        //输出按住时长
                        Log.d("debug", "悬浮窗按住时间间隔：" + (endTime - startTime));
                        //长按截取界面元素
                        if (!ScriptFiles.isProVersion() && (endTime - startTime) > 2000) {
                            Activity activity = FloatService.this.activity;
                            //检测无障碍功能是否开着先...
                            if (activity == null || AppUtils.checkAccessibilityPermissions(activity)) {
                                // Leaving this labelled block early skips the confirmation when
                                // nothing was found or the capture failed.
                                capture:
                                {
                                    try {
                                        UiSelector uiSelector = new UiSelector(true, Context.enter().initStandardObjects());
                                        NodeFinder nodeFinder = new NodeFinder();
                                        nodeFinder.setUiSelector(uiSelector);
                                        ArrayList<UiObject> uiObjectArrayList = nodeFinder.findNodes();
                                        //抓不到东西 跳过截取
                                        if (uiObjectArrayList.isEmpty())
                                            break capture;
                                        //抓到东西了 写入日志文件
                                        ArrayList<String> strings = new ArrayList<>();
                                        strings.add("-----控件截取开始-----");
                                        for (UiObject node : uiObjectArrayList) {
                                            strings.add(node.getAccessibilityNodeInfo().toString());
                                        }
                                        // The file name joins the current date and a random number
                                        // from 0 to 9999, so captures on the same day rarely share
                                        // a name.
                                        String filename = "uiElement-" + ScriptUtils.getCurrentDate() + "-" + new Random().nextInt(10000) + ".log";
                                        CipherUtils.appendLogLines(strings, filename);
                                        //临时解除无障碍引用 在被回收时 unbind
                                        nodeFinder.setUiSelector(null);
                                    } catch (Exception e) {
                                        //控制台输出日志
                                        Log.d("debug", "当前界面Element上传失败：" + e.getMessage());
                                        break capture;
                                    } finally {
                                        // The UI thread has no Rhino context of its own: one is
                                        // entered for the selector's scope and left here.
                                        Context.exit();
                                    }
                                    //弹窗确认(弹窗内容)
                                    if (activity != null) {
                                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0);
                                        builder.setMessage("控件截取成功，上传日志即可~");
                                        builder.setTitle("温馨提示");
                                        builder.setNegativeButton("取消", new ConfirmClickListener(activity, 2));
                                        Dialog dialog = builder.create();
                                        //设置为悬浮窗类型
                                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                        dialog.show();
                                    }
                                }
                            }
                        }
                        // Snaps to the nearer edge by the ball's centre. On a 1080 screen with a
                        // 150 ball, x = 400 puts the centre at 475, below 540, so x becomes 0; x =
                        // 500 gives 575 and snaps to 930. The snapped position is saved for the
                        // next floatWindow.
                        if (dragged) {
                            // 判断悬浮球应该移动到屏幕的左边还是右边
                            if (layoutParams.x + (floatWidth / 2) >= screenWidth / 2) {
                                // 移动到右边
                                layoutParams.x = Math.max(0, screenWidth - floatWidth);
                            } else {
                                // 移动到左边
                                layoutParams.x = 0;
                            }

                            windowManager.updateViewLayout(floatView, layoutParams);

                            // 保存位置到 SharedPreferences
                            sharedPreferences.edit()
                                    .putInt("x", layoutParams.x)
                                    .putInt("y", layoutParams.y)
                                    .apply();
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (isV2FloatMenuEnabled() && floatMenu != null) {
                                if (expandedOnDown || floatMenu.isExpanded()) {
                                    floatMenu.collapse();
                                } else {
                                    floatMenu.onBallTap();
                                }
                            } else {
                                menuClick();
                            }
                        }
                    }
                }
                return true;
            }
        });
    }
    /**
     * Looked up on every call; returns null before floatWindow has built the view.
     */
    private ImageView ballImage() {
        return floatView == null
                ? null
                : floatView.findViewById(R.id.float_ball_img);
    }

    /**
     * Square params of the given dp size, centred in the ball's RelativeLayout: 34dp for resting
     * icons and 30dp for the stop icon.
     */
    private RelativeLayout.LayoutParams centeredBallIconLayoutParams(int size) {
        int px = ScriptUtils.dpToPx(this, size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px, px);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    /**
     * Layouts inflated from this service get attributes from the PrivacyAlertDialog style through
     * this wrapper.
     */
    private LayoutInflater themedInflater() {
        return LayoutInflater.from(new ContextThemeWrapper(this, R.style.PrivacyAlertDialog));
    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final int millSecond = 8000;

    /**
     * The foreground start comes before any overlay work. Setup runs only while floatService is
     * empty, in this order: window manager, ball, the menu controller that receives this service,
     * a flush of queued float-window requests, and finally the idle animator.
     */
    @Override
    public void onCreate() {
        Log.d("debug", "悬浮窗开启");
        super.onCreate();
        createNotificationChannel();
        // At SDK level 34 and above the start goes through ForegroundCompat with the notification;
        // below that, startForeground is called with NOTIFICATION_ID.
        if (Build.VERSION.SDK_INT >= 34) { // Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ForegroundCompat.startForeground(
                    this,
                    buildNotification()
            );
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        if (floatService == null) {
            floatService = this;

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            floatWindow();
            floatMenu = new FloatMenuController(this);
            FloatWindow.flushPending();
            animator();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("debug", "FloatService 执行力 onDestroy方法");
        // Cleared first so static callers stop reaching this instance during teardown.
        floatService = null;

        if (floatMenu != null) {
            floatMenu.destroy();
        }

        // 停止旋转动画，避免ObjectAnimator泄漏
        stopRotationAnimator(false);
        rotationAnimator = null;

        if (floatView != null && floatView.getParent() != null && windowManager != null) {
            windowManager.removeView(floatView); // 移除悬浮窗口
        }
        if (timeLog != null) {
            windowManager.removeView(timeLog); // 移除时间窗口
        }
        windowManager = null;

        if (timerTask != null) {
            handler.removeCallbacks(timerTask);
        }

        // Cleared after the ticker is removed; from here on runOnUi calls do nothing.
        handler = null;

        timeLog = null;

        // 兼容 API 33 (Tiramisu) 及以上版本的停止前台服务调用
        if (Build.VERSION.SDK_INT >= 33) { // android.os.Build.VERSION_CODES.TIRAMISU
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            // 兼容 API 33 以下版本的调用
            stopForeground(true);
        }

        LogWindowManager.getInstance(this).destroy();
        super.onDestroy();
    }

    /**
     * 启动服务命令.
     *
     * @param intent  意图
     * @param flags   标记
     * @param startId 开始id
     * @return 总是返回START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; the intent carries
        // no work here.
        return START_STICKY;
    }

    /**
     * Tap handling outside V2 menu mode. When idle, the selected JS file is started through
     * Engines. During a run, the first tap sets a pending stop and shows the stop icon, and a
     * second tap within 3 seconds stops the scripts and notifies the callback.
     */
    private void menuClick() {
        Log.d("debug", "状态：" + isRunning + ":" + canStop);
        if (isRunning == -1 || isRunning == 0) {
            if (getJsFile() != null) {
                new Engines(this).execScript(getJsFile(), true);
            }
        } else {
            if (canStop) {
                //正在运行 -> 开启停止
                isRunning = 0;
                ScriptRunner.stopScripts(true);
                restoreBallIcon();
                if (myCallback != null) {
                    myCallback.onTaskCompleted("已经停止");
                }
                canStop = false;
            } else {
                //显示停止按钮，3秒内再次点击才停止
                stopRotationAnimator(false);
                ImageView image = ballImage();
                image.setImageResource(R.drawable.state);
                image.setLayoutParams(centeredBallIconLayoutParams(30));
                canStop = true;
                floatView.setAlpha(1f);
                // If the stop is not confirmed, cancelPendingStop brings back the running state
                // after 3000 ms.
                handler.postDelayed(this::cancelPendingStop, 3000);
            }
        }
    }

    // 停止按钮超时未点击时恢复运行状态
    void cancelPendingStop() {
        // When the stop was already confirmed, canStop is false and only the alpha is reset.
        // Otherwise the resting icon returns, the run is marked running again and the spin is
        // rebuilt and started.
        if (canStop) {
            canStop = false;
            restoreBallIcon();
            isRunning = 1;
            if (rotationAnimator != null) {
                startRotationAnimator();
            }
        }
        floatView.setAlpha(0.5f);
    }

    /**
     * Recomputes the screen and ball sizes used for clamping and snapping; the current ball
     * position is not clamped again here.
     */
    public void refreshScreenSize() {
        screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        floatWidth = Math.round(getResources().getDisplayMetrics().density * 50f);
    }
}

/*
 * Draws a blinking rounded-rectangle outline around a screen rectangle in a full-screen overlay
 * window that takes no touches, and blocks the calling thread until the highlight ends. highlight
 * picks a host context and window manager, then posts to the main thread. There the previous
 * overlay is torn down through clearOnMain, the new view is added, and a blink runnable toggles it
 * every 400 ms. A shared generation counter marks the current request: clear and each new
 * highlight increment it, and a blink runnable from an older generation removes its own view and
 * releases its latch. The active window manager, view, runnable and latch live in static fields
 * guarded by LOCK.
 */
package top.ralravex.script.js.uiSelector;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import top.ralravex.script.func.ScriptContexts;
import top.ralravex.script.service.FloatService;

/**
 * UiObject / UiCollection 控件高亮。
 *
 * <p>优先通过辅助功能服务 {@link SelectToSpeakService#b} 上下文添加
 * TYPE_ACCESSIBILITY_OVERLAY 悬浮层。</p>
 *
 */
final class UiObjectHighlighter {

    private static final String TAG = "UiObjectHighlight";

    /** 整个程序只维护一份高亮遮罩，新请求会立即撤销上一版。 */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Incremented by clear and by each highlight that reaches its main-thread post. A blink
     * runnable compares the value it captured against this counter to detect that it has been
     * superseded.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger(0);
    /**
     * Half-period of the blink: visibility flips once per interval, so a full on/off cycle takes
     * 800 ms.
     */
    private static final long BLINK_INTERVAL_MS = 400L;
    private static final int DEFAULT_COLOR =
            Color.parseColor("#FF3B82F6");

    /**
     * Bundles the context the overlay view is built with, the window manager that adds and removes
     * it, and whether the accessibility overlay window type is used.
     */
    public static final class OverlayHost {
        final Context context;
        final WindowManager windowManager;
        final boolean useAccessibilityOverlay;

        public OverlayHost(
                Context context,
                WindowManager windowManager,
                boolean useAccessibilityOverlay) {
            this.context = context;
            this.windowManager = windowManager;
            this.useAccessibilityOverlay = useAccessibilityOverlay;
        }
    }

    /**
     * 优先使用无障碍服务 Context；无障碍未开启时回退脚本上下文或悬浮窗服务（需悬浮窗权限）。
     */
    private static OverlayHost resolveHost() {
        // When this context is non-null and yields a window manager, the host uses the
        // accessibility overlay type and needs no overlay-permission check.
        Context a11y = SelectToSpeakService.b;
        if (a11y != null) {
            WindowManager wm = (WindowManager) a11y.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) return new OverlayHost(a11y, wm, true);
        }
        Context ctx = ScriptContexts.resolveContext(null);
        if (ctx == null) ctx = FloatService.floatService;
        if (ctx == null) return null;
        // Both the permission check and the window manager below come from the application context
        // of whichever context was found.
        ctx = ctx.getApplicationContext();
        // Without the draw-over-other-apps permission a TYPE_APPLICATION_OVERLAY window cannot be
        // added, so null is returned and highlight returns false.
        if (!Settings.canDrawOverlays(ctx)) return null;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return null;
        return new OverlayHost(ctx, wm, false);
    }

    /** 无障碍可用时使用 TYPE_ACCESSIBILITY_OVERLAY，否则使用 TYPE_APPLICATION_OVERLAY；遮罩不拦截触摸。 */
    private static android.view.WindowManager.LayoutParams
    buildLayoutParams(boolean a11yOverlay) {
        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams();
        params.type =
                a11yOverlay
                        ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.TRANSLUCENT;
        // The flags keep the full-screen overlay from taking focus or touches, so input reaches
        // the app beneath. They also let the window be placed from the screen's top-left, which
        // matters because the view draws bounds directly as canvas coordinates.
        params.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        return params;
    }

    private UiObjectHighlighter() {
    }

    public static int getDefaultColor() {
        return DEFAULT_COLOR;
    }

    /**
     * State of the single active overlay. It is written on the main thread and swapped out or
     * reset under LOCK.
     */
    private static WindowManager activeWm;
    private static View activeView;
    private static Runnable activeBlink;
    private static CountDownLatch activeLatch;
    private static final Object LOCK = new Object();

    public static void clear() {
        // Incrementing before the post means a blink runnable that is already running sees a newer
        // generation even if the posted clear has not run yet.
        final int gen = GENERATION.incrementAndGet();
        MAIN.post(() -> clearOnMain(gen, true));
    }

    private static void clearOnMain(int skipGen, boolean forceClear) {
        WindowManager wm;
        View view;
        Runnable blink;
        CountDownLatch latch;
        synchronized (LOCK) {
            if (!forceClear && activeView != null && GENERATION.get() != skipGen) {
                // gen 已递增，仍清除进行中的遮罩
            }
            // The active fields are taken and nulled under the lock, so only this call goes on to
            // tear down that overlay.
            wm = activeWm;
            view = activeView;
            blink = activeBlink;
            latch = activeLatch;
            activeWm = null;
            activeView = null;
            activeBlink = null;
            activeLatch = null;
        }
        if (blink != null) {
            // Removing the pending callback stops the old blink from toggling or reposting itself
            // once its view is gone.
            MAIN.removeCallbacks(blink);
        }
        if (wm != null && view != null) {
            removeSafely(wm, view);
        }
        if (latch != null) {
            // Releases the thread still waiting in the superseded highlight call. That call then
            // returns its ok flag, which is already true once its view was added.
            latch.countDown();
        }
    }

    public static boolean highlight(
            Rect bounds,
            double secs,
            double widthDp,
            int color) {
        if (bounds == null || bounds.isEmpty()) {
            Log.w(TAG, "bounds 无效");
            return false;
        }
        // Durations are raised to at least 200 ms. For example, secs 1.5 gives 1500 ms, and secs 0
        // or a negative value gives 200 ms.
        final long durationMs = Math.max(200L, (long) (secs * 1000));
        // A width of zero or less falls back to 1 dp. At density 2.75, 2 dp becomes 5.5 px, and
        // strokePx then keeps at least 1 px.
        float width = dpToPx(widthDp <= 0 ? 1.0 : widthDp);
        // A color of 0 is treated as not given and replaced by DEFAULT_COLOR.
        final int finalColor = color != 0 ? color : DEFAULT_COLOR;
        final float strokePx = Math.max(1f, width);

        final OverlayHost host = resolveHost();
        if (host == null) {
            Log.w(TAG, "无法创建高亮层：请开启无障碍，或授予悬浮窗权限");
            return false;
        }

        final int gen = GENERATION.incrementAndGet();
        // Counted down when the highlight runs out, is superseded or cleared, or fails to be
        // added, which lets the caller stop waiting.
        final CountDownLatch latch = new CountDownLatch(1);
        final java.util.concurrent.atomic.AtomicBoolean ok =
                new java.util.concurrent.atomic.AtomicBoolean(false);

        // The copy keeps later changes to the caller's Rect from moving the frame drawn on the
        // main thread.
        final Rect r = new Rect(bounds);
        MAIN.post(() -> {
            // Tears down whatever overlay is currently active before this one is added.
            clearOnMain(gen, false);
            HighlightView tmpView = null;
            try {
                final HighlightView hv =
                        new HighlightView(host.context, r, strokePx, finalColor);
                tmpView = hv;
                final WindowManager.LayoutParams wmLp =
                        buildLayoutParams(host.useAccessibilityOverlay);
                host.windowManager.addView(hv, wmLp);
                // ok is set as soon as the window is added, so the call returns true even if the
                // highlight is later cut short.
                ok.set(true);

                // With a 1500 ms duration, the view toggles at 400, 800 and 1200 ms, and the run
                // at 1600 ms removes it. Uptime is used, so wall-clock changes do not shift the
                // end.
                final long end = SystemClock.uptimeMillis() + durationMs;
                Runnable blink = new Runnable() {
                    private boolean show = true;

                    @Override
                    public void run() {
                        // A newer highlight or clear has bumped the generation, so only this view
                        // is removed and the shared fields, now owned by the newer request, are
                        // left alone.
                        if (gen != GENERATION.get()) {
                            removeSafely(host.windowManager, hv);
                            latch.countDown();
                            return;
                        }
                        if (SystemClock.uptimeMillis() >= end) {
                            // Resets the shared fields only if they still point at this view.
                            removeIfCurrent(gen, host.windowManager, hv);
                            latch.countDown();
                            return;
                        }
                        show = !show;
                        hv.setHighlightVisible(show);
                        getMainHandler().postDelayed(
                                this,
                                BLINK_INTERVAL_MS);
                    }
                };

                // Publishing the overlay under LOCK lets clear or the next highlight find it and
                // stop it.
                synchronized (LOCK) {
                    activeWm = host.windowManager;
                    activeView = hv;
                    activeBlink = blink;
                    activeLatch = latch;
                }
                MAIN.postDelayed(blink, BLINK_INTERVAL_MS);
            } catch (Exception e) {
                Log.e(TAG, "highlight failed: " + e.getMessage(), e);
                if (tmpView != null) {
                    removeSafely(host.windowManager, tmpView);
                }
                latch.countDown();
            }
        });

        try {
            // The wait is capped at the duration plus 3 s. When called on the main thread, the
            // posted work cannot run until this wait times out, and the result is then false.
            latch.await(durationMs + 3000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller. The result then reflects whether the
            // view had been added by that moment.
            Thread.currentThread().interrupt();
        }
        return ok.get();
    }

    private static void removeIfCurrent(
            int gen,
            WindowManager wm,
            View view) {
        synchronized (LOCK) {
            // With a stale generation nothing is done, not even removing the view. The blink
            // runnable checks the generation first, so it handles that case on its own.
            if (gen != GENERATION.get()) return;
            if (activeView == view) {
                activeWm = null;
                activeView = null;
                activeBlink = null;
                activeLatch = null;
            }
        }
        removeSafely(wm, view);
    }

    private static void removeSafely(
            WindowManager wm,
            View view) {
        try {
            // removeView throws when the view is not attached, for example after clear already
            // removed it. The exception is swallowed, so removing twice does no harm.
            wm.removeView(view);
        } catch (Exception ignored) {
        }
    }

    private static float dpToPx(double dp) {
        // Display density comes from the accessibility context, then the float service, then the
        // system resources.
        Context ctx = SelectToSpeakService.b != null
                ? SelectToSpeakService.b
                : FloatService.floatService;
        DisplayMetrics dm = ctx != null
                ? ctx.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        return (float) (dp * dm.density);
    }

    public static Handler getMainHandler() {
        return MAIN;
    }

    public static void removeViewIfCurrent(int gen, WindowManager wm, View view) {
        removeIfCurrent(gen, wm, view);
    }

    public static void removeViewSafely(WindowManager wm, View view) {
        removeSafely(wm, view);
    }

    public static AtomicInteger getGeneration() {
        return GENERATION;
    }

    public static final class HighlightView extends View {
        private final RectF frame;
        private final Paint paint;
        private boolean highlightVisible = true;

        public HighlightView(
                Context ctx,
                Rect bounds,
                float strokePx,
                int color) {
            super(ctx);
            // The frame grows by one stroke width on each side. A stroke is centred on its path,
            // so the inner edge of the outline sits half a stroke outside bounds; bounds
            // 100,200–300,260 with a 4 px stroke give 96,196–304,264.
            frame =
                    new RectF(
                            bounds.left - strokePx,
                            bounds.top - strokePx,
                            bounds.right + strokePx,
                            bounds.bottom + strokePx);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokePx);
            paint.setColor(color != 0 ? color : DEFAULT_COLOR);
            // A plain View skips onDraw when it has no background; this turns drawing on.
            setWillNotDraw(false);
            setClickable(false);
            setFocusable(false);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!highlightVisible) return;
            // The radius is 8% of the shorter side, kept between 8 and 24 px. A 208×68 frame gives
            // 5.44, raised to 8; a 500×400 frame gives 32, capped at 24.
            float radius =
                    Math.max(
                            8f,
                            Math.min(
                                    Math.min(frame.width(), frame.height()) * 0.08f,
                                    24f));
            canvas.drawRoundRect(frame, radius, radius, paint);
        }

        public void setHighlightVisible(boolean visible) {
            // Unchanged values are skipped to avoid redraws. invalidate schedules onDraw, which
            // then draws the frame or skips it.
            if (highlightVisible == visible) return;
            highlightVisible = visible;
            invalidate();
        }
    }
}

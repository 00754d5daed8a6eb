/*
 * Shows up to three script-driven overlay windows. Each window is a rounded, translucent panel
 * with a drag bar, holding a page from the float page loader, and is added through a
 * WindowManager. The public calls normalize the page id and use runSync to run the matching OnMain
 * method on the main thread, blocking until it returns. The getData call also uses runSync, but
 * the other is/get queries read the shared INSTANCES map directly. Each Instance holds its window
 * params, views, a V2Ui.Session and a render Host, which merges patch requests into one posted
 * paint. destroy emits PAUSE and STOP, clears session state and removes the window; a depth
 * counter lets gesture dispatch make chosen windows pass touches through for a while.
 */
package top.ralravex.script.v2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import top.ralravex.script.R;
import top.ralravex.script.func.ScriptUtils;

/**
 * V2 悬浮页管理
 *
 * <p>悬浮页由 page.json + page.js（走 V2PageJs）驱动。
 *
 * <p>特性：
 * <ul>
 *   <li>支持并发多开（上限 3）</li>
 *   <li>悬浮窗 addView / 拖动 / 透明度 / 关闭 全部在主线程执行</li>
 *   <li>修改类公开操作都是同步阻塞：从其他线程调用后等到主线程做完才返回（最多 8s）</li>
 *   <li>位置/大小/拖动单位：像素</li>
 *   <li>背景为纯色圆角背景；opacity 为 0~1 透明度（默认 0.5）</li>
 *   <li>支持 getPosition / getSize / isDraggable / getBackground / getOpacity / isTouchable / isGestureTouchable 查询</li>
 * </ul>
 */
public final class FloatPageManager {

    /**
     * Tag used for every log line written here.
     */
    private static final String TAG = "FloatPage";
    /**
     * showOnMain checks this limit only when creating a new id. Showing an id that already exists
     * again does not count against it.
     */
    public static final int MAX_INSTANCES = 3;

    /** 所有 UI 操作都投递这里（主 Looper）。 */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** 全部实例，按 id。 */
    private static final Map<String, Instance> INSTANCES = new LinkedHashMap<>();

    /**
     * 悬浮页面实例。字段只在 UI 主线程修改。
     */
    public static final class Instance {
        /**
         * id is the normalized key in INSTANCES, while path is the resolved float path passed to
         * V2Ui.create for the session.
         */
        String id;
        String path;
        Context themeContext;
        /**
         * root is the outer panel given to addView, not the inflated layout. destroy sets it to
         * null, so updateLayout and the shield loops then skip this instance.
         */
        View root;
        LinearLayout container;
        NestedScrollView scroll;
        FrameLayout overlay; // 内容之上的覆盖层
        WindowManager windowManager;
        WindowManager.LayoutParams layoutParams;
        /**
         * session and host point to each other (sess.host is set to host in showOnMain). Both
         * fields are set to null by destroy.
         */
        V2Ui.Session session;
        V2PageRenderer.Host host;

        /**
         * These three mirror the window flags. applyTouchFlags rebuilds FLAG_NOT_FOCUSABLE and
         * FLAG_NOT_TOUCHABLE from focusable and touchable.
         */
        boolean draggable;
        boolean focusable;
        boolean touchable = true;
        /** 坐标手势派发期间是否仍接收触摸。false 时派发期间临时设为不可触摸。 */
        boolean gestureTouchable = true;
        /** 临时穿透前的原 flags；非 MIN_VALUE 表示已临时穿透。 */
        int gestureSavedFlags = Integer.MIN_VALUE;
        /** 0~1 透明度（默认 0.5）。 */
        float opacity = 0.5f;
        /** 纯色背景的 0xRRGGBB。 */
        int backgroundRgb = 0x000000;
        /** 顶部拖动条。 */
        View dragBar;
        /**
         * Kept so that rebuilding the background reuses the same radius. applyPanelAppearance
         * recomputes 16dp only when this value is zero or less.
         */
        float panelRadiusPx;
        /**
         * Tracks only show and hide. exists() ignores it, while isShowing() requires it to be
         * true.
         */
        boolean visible;

        /**
         * On ACTION_DOWN these hold the finger's raw screen coordinates and the window's x/y at
         * that moment. Each MOVE then sets the position to base plus the finger's offset.
         */
        int touchStartX;
        int touchStartY;
        int baseX;
        int baseY;
    }

    /**
     * Only static members are used, so no instances are created.
     */
    private FloatPageManager() {
    }

    /** 创建 / 唤醒一个悬浮页。返回是否成功显示。 */
    public static boolean show(Context context, String pageId, Options options) {
        // A null context or a blank id is rejected before any thread hop.
        if (context == null || pageId == null || pageId.trim().isEmpty()) return false;
        // Without overlay permission, addView for TYPE_APPLICATION_OVERLAY would fail, so this
        // returns false early.
        if (!Settings.canDrawOverlays(context)) {
            Log.w(TAG, "no overlay permission");
            return false;
        }
        String id = normalizeId(pageId);
        // The id can still end up empty after normalizing. For example, "/" loses its trailing
        // slash and becomes "".
        if (id.isEmpty()) return false;
        if (options == null) options = new Options();

        // 必须同步：调用线程阻塞等到 UI 主线程真正执行完 addView，成功标志才是真的。
        final boolean[] done = new boolean[]{false};
        final String finalId = id;
        final Options finalOptions = options;
        final Context finalContext = context;
        // The main-thread work gets the application context, so the views and windows do not
        // depend on the caller's context.
        runSync(new Runnable() {
            @Override
            public void run() {
                done[0] = showOnMain(finalContext.getApplicationContext(), finalId, finalOptions);
            }
        });
        // If runSync hit its 8 s deadline or was interrupted, this returns false even though
        // showOnMain may still finish later.
        return done[0];
    }

    /** 关闭指定悬浮页。同步。 */
    public static void close(String pageId) {
        // show never stores an empty id, so closing a null or blank id finds no instance and does
        // nothing.
        final String id = normalizeId(pageId);
        runSync(new Runnable() {
            @Override
            public void run() {
                closeOnMain(id);
            }
        });
    }

    /** 关闭全部悬浮页。同步。 */
    public static void closeAll() {
        runSync(new Runnable() {
            @Override
            public void run() {
                closeAllOnMain();
            }
        });
    }

    /** 隐藏指定悬浮页（保留 session，不销毁）。同步。 */
    public static void hide(String pageId) {
        final String id = normalizeId(pageId);
        runSync(new Runnable() {
            @Override
            public void run() {
                hideOnMain(id);
            }
        });
    }

    /**
     * 进入坐标手势派发时，把 gestureTouchable=false 且可触摸的悬浮窗临时设为不可触摸。
     * 支持嵌套，只有最外层生效；不触发生命周期（PAUSE/STOP），不销毁悬浮页。
     *
     * @return 本次是否真的改动了窗口 flags。
     */
    public static boolean prepareGestureShield() {
        // The array is written on the main thread and read only after runSync has returned.
        final boolean[] result = new boolean[]{false};
        runSync(new Runnable() {
            @Override
            public void run() {
                prepareGestureShieldOnMain(result);
            }
        });
        return result[0];
    }

    /**
     * 手势派发结束后恢复临时穿透的窗口。
     */
    public static void finishGestureShield() {
        runSync(new Runnable() {
            @Override
            public void run() {
                finishGestureShieldOnMain();
            }
        });
    }

    /** 合并数据到指定悬浮页的状态存储。同步。 */
    public static void setData(String pageId, JsonObject data) {
        // A null payload returns here without posting anything to the main thread.
        if (data == null) return;
        final String id = normalizeId(pageId);
        runSync(new Runnable() {
            @Override
            public void run() {
                // The same JsonObject the caller passed in is handed to mergeData; no copy is made
                // here.
                setDataOnMain(id, data);
            }
        });
    }

    /** 读取指定悬浮页的状态存储；key 为空时返回整份数据的副本。 */
    public static JsonElement getData(String pageId, String key) {
        final String id = normalizeId(pageId);
        final V2Ui.Session[] found = new V2Ui.Session[1];
        runSync(new Runnable() {
            @Override
            public void run() {
                // Only the lookup runs on the main thread. The read below runs on the calling
                // thread.
                Instance inst = INSTANCES.get(id);
                found[0] = inst == null ? null : inst.session;
            }
        });
        V2Ui.Session session = found[0];
        if (session == null) return null;
        // A blank key returns a deep copy of the whole data, made while holding the session's
        // monitor (the same lock destroy takes while clearing). Later changes to the session are
        // therefore not visible to the caller.
        if (key == null || key.trim().isEmpty()) {
            synchronized (session) {
                return session.data.deepCopy();
            }
        }
        // A non-blank key is passed on to V2Ui.getData with the session that was found.
        return V2Ui.getData(session, key);
    }

    /** 设置悬浮页位置，单位 px。同步。 */
    public static void setPosition(String pageId, int x, int y) {
        final String id = normalizeId(pageId);
        runSync(new Runnable() {
            @Override
            public void run() {
                setPositionOnMain(id, x, y);
            }
        });
    }

    /** 设置悬浮页尺寸，单位 px；<=0 表示保持原值。同步。 */
    public static void setSize(String pageId, int width, int height) {
        final String id = normalizeId(pageId);
        runSync(new Runnable() {
            @Override
            public void run() {
                setSizeOnMain(id, width, height);
            }
        });
    }

    /** 是否允许拖动悬浮页。同步。 */
    public static void setDraggable(String pageId, boolean draggable) {
        final String id = normalizeId(pageId);
        runSync(new Runnable() {
            @Override
            public void run() {
                setDraggableOnMain(id, draggable);
            }
        });
    }

    /** 设置坐标手势派发期间是否仍接收触摸。同步。 */
    public static void setGestureTouchable(String pageId, boolean gestureTouchable) {
        final String id = normalizeId(pageId);
        runSync(new Runnable() {
            @Override
            public void run() {
                setGestureTouchableOnMain(id, gestureTouchable);
            }
        });
    }

    /** 设置悬浮页背景颜色（按当前 opacity 生成纯色圆角背景）。同步。 */
    public static void setBackground(String pageId, String color) {
        final String id = normalizeId(pageId);
        runSync(new Runnable() {
            @Override
            public void run() {
                setBackgroundOnMain(id, color);
            }
        });
    }

    /** 设置悬浮页透明度，范围 0~1。同步。 */
    public static void setOpacity(String pageId, float opacity) {
        final String id = normalizeId(pageId);
        runSync(new Runnable() {
            @Override
            public void run() {
                setOpacityOnMain(id, opacity);
            }
        });
    }

    /** 设置悬浮窗是否接收触摸。同步。 */
    public static void setTouchable(String pageId, boolean touchable) {
        final String id = normalizeId(pageId);
        runSync(new Runnable() {
            @Override
            public void run() {
                setTouchableOnMain(id, touchable);
            }
        });
    }

    /**
     * 悬浮窗是否接收触摸；不存在返回 null。
     */
    public static Boolean isTouchable(String pageId) {
        // These queries skip runSync and return boxed values, so a missing instance gives null
        // instead of a default value.
        Instance inst = INSTANCES.get(normalizeId(pageId));
        return inst == null ? null : inst.touchable;
    }

    /** 坐标手势派发期间是否仍接收触摸；不存在实例返回 null。 */
    public static Boolean isGestureTouchable(String pageId) {
        Instance inst = INSTANCES.get(normalizeId(pageId));
        return inst == null ? null : inst.gestureTouchable;
    }

    /** 悬浮页是否存在（不查 visible）。 */
    public static boolean exists(String pageId) {
        return INSTANCES.containsKey(normalizeId(pageId));
    }

    /** 悬浮页是否存在且可见。 */
    public static boolean isShowing(String pageId) {
        Instance inst = INSTANCES.get(normalizeId(pageId));
        return inst != null && inst.visible;
    }

    /** 获取悬浮页当前坐标 [x, y]。不存在返回 null。 */
    public static int[] getPosition(String pageId) {
        Instance inst = INSTANCES.get(normalizeId(pageId));
        if (inst == null || inst.layoutParams == null) return null;
        // Every path in this class clamps x and y to at least 0 before writing them.
        return new int[]{inst.layoutParams.x, inst.layoutParams.y};
    }

    /** 获取悬浮页当前尺寸 [width, height]。不存在返回 null。 */
    public static int[] getSize(String pageId) {
        Instance inst = INSTANCES.get(normalizeId(pageId));
        if (inst == null || inst.layoutParams == null) return null;
        // These are the width and height written by showOnMain, applyLayout or setSizeOnMain. Each
        // of them writes only positive values.
        return new int[]{inst.layoutParams.width, inst.layoutParams.height};
    }

    /** 获取悬浮页当前 background 颜色字符串。不存在返回 null。 */
    public static String getBackground(String pageId) {
        Instance inst = INSTANCES.get(normalizeId(pageId));
        if (inst == null) return null;
        // The color comes back as uppercase "#RRGGBB" with no alpha. For example, 0x1a2b3c gives
        // "#1A2B3C".
        return formatRgb(inst.backgroundRgb);
    }

    /** 获取悬浮页当前 opacity。不存在返回 null。 */
    public static Float getOpacity(String pageId) {
        Instance inst = INSTANCES.get(normalizeId(pageId));
        return inst == null ? null : inst.opacity;
    }

    /** 获取悬浮页是否可拖动。不存在返回 null。 */
    public static Boolean isDraggable(String pageId) {
        Instance inst = INSTANCES.get(normalizeId(pageId));
        return inst == null ? null : inst.draggable;
    }

    /**
     * 规范化悬浮页 id：去掉尾斜杠与 floats/ 前缀；pages/ 前缀与裸名原样保留。
     */
    private static String normalizeId(String pageId) {
        if (pageId == null) return "";
        // Backslashes become forward slashes, then surrounding spaces are trimmed. For example, "
        // floats\menu/ " becomes "floats/menu/".
        String id = pageId.replace('\\', '/').trim();
        // Every trailing slash is removed. For example, "floats/menu/" becomes "floats/menu".
        while (id.endsWith("/")) {
            id = id.substring(0, id.length() - 1);
        }
        String lower = id.toLowerCase(Locale.ROOT);
        // The prefix is matched ignoring case, but it is cut from the original string, so the rest
        // keeps its case. For example, "Floats/Menu" gives "Menu".
        if (lower.startsWith("floats/")) return id.substring("floats/".length());
        // A pages/ id and any other id are returned unchanged.
        if (lower.startsWith("pages/")) return id;
        return id;
    }

    /** 创建选项。 */
    public static final class Options {
        /** 悬浮页路径；为空时按 id 加载。 */
        public String path;
        /** 初始位置 px。x 为 null 时水平居中，y 为 null 时距顶 140dp。 */
        public Integer x;
        /**
         * Negative x or y values are clamped to 0, both here at creation and when re-showing
         * through applyLayout.
         */
        public Integer y;
        /** 初始尺寸 px。null 表示屏宽 80% × 500。 */
        public Integer width;
        /**
         * A width or height of zero or less counts like null. At creation it falls back to 80% of
         * the screen width or 500 px; on a re-show it leaves the current value.
         */
        public Integer height;
        /** 是否可拖动（默认 true）。 */
        public boolean draggable = true;
        /** 是否能获得焦点（默认 false，不抢按键焦点）。 */
        public boolean focusable = false;
        /** 是否接收触摸。 */
        public boolean touchable = true;
        /**
         * 坐标手势派发期间是否仍接收触摸；null 表示未显式请求。
         */
        public Boolean gestureTouchable;
        /** 背景色 "#AARRGGBB" / "#RRGGBB" / 颜色名（只取 RGB）。 */
        public String background;
        /** 透明度 0.0~1.0。 */
        public Float opacity;
        /** 是否使用无障碍服务的窗口显示；不可用时退回普通悬浮窗。 */
        public boolean inStatusBar = false;
    }

    // ============================================================
    // 同步执行原语：保证调用线程阻塞到主线程真正做完。
    // ============================================================

    /** Runs r on the main thread, then wakes the caller waiting on lock, even when r throws. */
    static void runAndNotify(Runnable r, Object lock, boolean[] finished) {
        // finished is set in a finally block, so a throwing r still releases the waiting caller
        // instead of leaving it blocked until the deadline.
        try {
            r.run();
        } finally {
            // The flag is set under the same lock the waiter holds while it checks and waits. This
            // means the notify cannot fall between the waiter's check and its wait.
            synchronized (lock) {
                finished[0] = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * 在 UI 主线程跑目标代码，
     * 调用线程阻塞 <b>直到主线程把这段执行完</b>（或超时）。
     * 如果当前就在主线程，直接同步执行。
     */
    private static void runSync(final Runnable r) {
        // On the main thread the runnable runs directly. Posting and then waiting here would block
        // the looper that has to run the post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        final Object lock = new Object();
        final boolean[] finished = new boolean[]{false};
        // The posted DispatchRunnable2 gets r, the lock and the flag. The loop below ends only
        // when finished[0] is set under the lock, as runAndNotify does, or at the deadline, or on
        // interrupt.
        MAIN.post(new DispatchRunnable2(0, r, lock, finished));
        synchronized (lock) {
            // 防御性超时：8s，避免异常情况下永久阻塞调用线程。
            long deadline = System.currentTimeMillis() + 8000L;
            // The loop handles spurious wakeups and recomputes the remaining time each pass. For
            // example, a wakeup after 3000 ms with the flag still false waits about 5000 ms more.
            while (!finished[0]) {
                long remain = deadline - System.currentTimeMillis();
                if (remain <= 0) break;
                try {
                    lock.wait(remain);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller. The caller then returns at
                    // once, and any result arrays may still hold their initial values.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    // ============================================================
    // 主线程上的实现。
    // ============================================================

    static boolean showOnMain(Context bridgeCtx, String id, Options opt) {
        // An id that already exists is updated in place and never counts against MAX_INSTANCES.
        Instance existing = INSTANCES.get(id);
        if (existing != null) {
            // 已存在：调属性 + 唤醒可见。
            applyLayout(existing, opt);
            // RESUME is emitted only on a hidden-to-visible change. A re-show of a visible page
            // only applies the options.
            if (!existing.visible && existing.root != null) {
                existing.root.setVisibility(View.VISIBLE);
                existing.visible = true;
                emitPhase(existing, V2PageJs.Phase.RESUME);
            }
            return true;
        }
        // New ids are refused once three instances exist. The caller gets false and a log line.
        if (INSTANCES.size() >= MAX_INSTANCES) {
            Log.w(TAG, "max " + MAX_INSTANCES + " float pages");
            return false;
        }
        // A blank path means the normalized id itself is loaded as the page.
        String loadPath = opt.path == null || opt.path.trim().isEmpty()
                ? id
                : opt.path.trim();
        V2Page page = V2PageLoader.loadFloat(bridgeCtx, loadPath);
        if (page == null) {
            Log.w(TAG, "float page not found: load=" + loadPath + " id=" + id);
            return false;
        }
        // 解析后的页面路径作 session key。
        String pagePath = V2PageLoader.resolveFloatPath(loadPath);

        // 套用悬浮页主题。
        Context themeContext = new ContextThemeWrapper(bridgeCtx, R.style.FloatUiTheme);

        // The layout is inflated without a parent. It gets its LinearLayout params when it is
        // added to the panel below.
        View view = LayoutInflater.from(themeContext).inflate(R.layout.v2_page_float, null, false);

        LinearLayout container = view.findViewById(R.id.v2_page_float_container);
        NestedScrollView scroll = view.findViewById(R.id.v2_page_float_scroll);
        FrameLayout overlay = view.findViewById(R.id.v2_page_float_overlay);
        LinearLayout stickyTop = view.findViewById(R.id.v2_page_float_sticky_top);
        LinearLayout stickyBottom = view.findViewById(R.id.v2_page_float_sticky_bottom);
        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.v2_page_float_swipe_refresh);
        // 悬浮页禁用下拉刷新。
        if (swipeRefresh != null) swipeRefresh.setEnabled(false);
        // Nothing has been created outside these views yet, so returning here needs no cleanup.
        if (container == null) return false;

        // 外层面板：纯色圆角背景，透明度由 opacity 控制（默认 0.5），圆角 16dp。
        float alpha = clampOpacity(opt.opacity != null ? opt.opacity : 0.5f);
        // Parsing keeps only the RGB part. For example, "#80FF0000" gives 0xFF0000, and an
        // unparsable string gives black.
        int rgb = parseBackgroundRgb(opt.background, 0x000000);
        float panelRadiusPx = ScriptUtils.dpToPx(bridgeCtx, 16);
        LinearLayout panel = new LinearLayout(themeContext);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(createPanelBackground(rgb, alpha, panelRadiusPx));
        // opacity 为 0 时不按轮廓裁剪。
        panel.setClipToOutline(alpha > 0f);
        panel.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // 顶部拖动条，高 22dp，背景透明。
        FrameLayout dragBarContainer = new FrameLayout(themeContext);
        // The drag bar has a fixed 22dp height. The content added below, with weight 1, takes the
        // rest of the panel.
        int dragBarHeight = ScriptUtils.dpToPx(bridgeCtx, 22);
        dragBarContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dragBarHeight));
        dragBarContainer.setBackgroundColor(0x00000000);
        // 居中的圆角把手 36×4dp。
        View dragHandle = new View(themeContext);
        GradientDrawable dragHandleBg = new GradientDrawable();
        dragHandleBg.setColor(0xB3FFFFFF);
        // A 999dp radius is far more than half the handle's 4dp height, so the handle draws as a
        // pill.
        dragHandleBg.setCornerRadius(ScriptUtils.dpToPx(bridgeCtx, 999));
        dragHandle.setBackground(dragHandleBg);
        FrameLayout.LayoutParams handleLp = new FrameLayout.LayoutParams(
                ScriptUtils.dpToPx(bridgeCtx, 36),
                ScriptUtils.dpToPx(bridgeCtx, 4));
        handleLp.gravity = Gravity.CENTER;
        dragBarContainer.addView(dragHandle, handleLp);
        panel.addView(dragBarContainer);
        // 内容视图背景透明，只显示面板底色。
        view.setBackgroundColor(0x00000000);
        // A height of 0 with weight 1 fills whatever space is left. When the drag bar is GONE, the
        // content takes the whole panel.
        panel.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // WindowManager：默认普通应用悬浮窗；inStatusBar=true 时使用无障碍服务的 WindowManager。
        WindowManager windowManager = (WindowManager) bridgeCtx.getSystemService(Context.WINDOW_SERVICE);
        boolean inStatusBarMode = false;
        if (opt.inStatusBar) {
            // 无障碍服务未运行时回落普通悬浮窗而不是崩溃。
            Context accessibilityCtx = SelectToSpeakService.b;
            // The switch happens only when that static field is non-null and returns a
            // WindowManager. inStatusBarMode records whether it happened and decides the window
            // type below.
            if (accessibilityCtx != null) {
                WindowManager accessibilityWm = (WindowManager) accessibilityCtx.getSystemService(Context.WINDOW_SERVICE);
                if (accessibilityWm != null) {
                    windowManager = accessibilityWm;
                    inStatusBarMode = true;
                }
            }
            if (!inStatusBarMode) {
                Log.w(TAG, "inStatusBar 需要无障碍服务，已退回普通悬浮窗");
            }
        }
        if (windowManager == null) {
            return false;
        }
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bar areas and come from the chosen window manager's
        // display.
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        // For example, a 1080 px wide screen gives a default width of 864. The max keeps the width
        // at least 1.
        int defaultWidth = Math.max(1, (int) (dm.widthPixels * 0.8f));
        int width = opt.width != null && opt.width > 0 ? opt.width : defaultWidth;
        int height = opt.height != null && opt.height > 0 ? opt.height : 500;
        // Centering example: with a 1080 px screen and an 864 px width, x = 108. A window wider
        // than the screen gives a negative value, which is clamped to 0.
        int x = opt.x != null ? Math.max(0, opt.x) : Math.max(0, (dm.widthPixels - width) / 2);
        // The default top offset is 140dp converted to pixels.
        int y = opt.y != null ? Math.max(0, opt.y) : ScriptUtils.dpToPx(bridgeCtx, 140);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // 无障碍窗口用 TYPE_ACCESSIBILITY_OVERLAY，否则用 TYPE_APPLICATION_OVERLAY。
        lp.type = inStatusBarMode
                ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // TRANSLUCENT lets the alpha of the panel background show whatever lies behind it.
        lp.format = PixelFormat.TRANSLUCENT;
        // With TOP|START gravity, x and y are offsets from the top-left corner. The drag math and
        // getPosition rely on this.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.width = width;
        lp.height = height;
        lp.x = x;
        lp.y = y;
        // 默认标志：不拦截窗口外触摸、按屏幕坐标布局、硬件加速。
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // This branch tests the requested option, not inStatusBarMode. So a window that fell back
        // to TYPE_APPLICATION_OVERLAY still gets these flags, and they replace the default set.
        if (opt.inStatusBar) {
            // 额外允许窗口超出屏幕边界（可覆盖状态栏区域）。
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            // The cutout mode field exists from API 28, and the fit-insets setters exist from API
            // 30. Passing 0 to the setters asks for no insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                lp.setFitInsetsTypes(0);
                lp.setFitInsetsSides(0);
            }
        }
        // These two flags are added on top of the base set. Later changes rebuild them from the
        // instance fields in applyTouchFlags.
        if (!opt.focusable) {
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (!opt.touchable) {
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        // This runs before addView, so windowAnimations is already 0 when the window first
        // appears.
        suppressLayoutAnimation(lp);

        // 建独立 Session，让按钮能触发 method。
        V2Ui.Session sess = V2Ui.create(pagePath);
        sess.floatOverlay = true;
        sess.floatId = id;

        // startPageJs reads the "params" object from this scope.
        JsonObject scope = V2PageRuntime.buildScope(bridgeCtx, null);
        JsonObject formValues = new JsonObject();

        // 渲染节流：合并同一帧里的一批 patch。
        final boolean[] paintScheduled = new boolean[]{false};
        final boolean[] fullPaint = new boolean[]{false};
        final Set<String> dirtyKeys = new HashSet<>();

        // 先 new Instance，再造 Host（Host 内部要读 instance），再写回 instance.host。
        final Instance inst = new Instance();
        inst.id = id;
        inst.path = pagePath;
        inst.themeContext = themeContext;
        inst.root = panel;
        inst.container = container;
        inst.scroll = scroll;
        inst.overlay = overlay;
        inst.windowManager = windowManager;
        inst.layoutParams = lp;
        inst.session = sess;
        inst.draggable = opt.draggable;
        inst.focusable = opt.focusable;
        inst.touchable = opt.touchable;
        // gestureTouchable is overridden only when set explicitly; otherwise the default true
        // stays.
        if (opt.gestureTouchable != null) inst.gestureTouchable = opt.gestureTouchable;
        inst.opacity = alpha;
        inst.backgroundRgb = rgb;
        inst.panelRadiusPx = panelRadiusPx;
        inst.dragBar = dragBarContainer;
        // visible is set before addView. If addView fails, destroy resets it.
        inst.visible = true;

        V2PageRenderer.Host host = new V2PageRenderer.Host() {
            @Override public Context context() { return themeContext; }
            @Override public V2Page page() { return page; }
            @Override public JsonObject scope() { return scope; }
            @Override public JsonObject formValues() { return formValues; }
            @Override public V2Ui.Session session() { return sess; }
            @Override public LinearLayout stickyTop() { return stickyTop; }
            @Override public LinearLayout stickyBottom() { return stickyBottom; }
            @Override public FrameLayout overlay() { return overlay; }
            @Override public NestedScrollView scroll() { return scroll; }
            @Override
            public void patch(Set<String> keys) {
                // Scripts patch from their own threads; see V2PageBinder's host.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // A call from a script thread is reposted unchanged, so the dirty set and
                    // flags are only changed on the main looper.
                    MAIN.post(() -> patch(keys));
                    return;
                }
                // Null or empty keys mean repaint everything. Once a full paint is pending, keys
                // are no longer collected. For example, patch({a}) then patch({b}) in one frame
                // gives one paint with {a,b}, while patch(null) then patch({c}) gives one full
                // paint.
                if (keys == null || keys.isEmpty() || fullPaint[0]) {
                    fullPaint[0] = true;
                } else {
                    dirtyKeys.addAll(keys);
                }
                schedulePaint();
            }
            @Override
            public void refresh() {
                fullPaint[0] = true;
                schedulePaint();
            }
            private void schedulePaint() {
                // At most one paint is posted at a time. Requests made before it runs only add to
                // the shared state.
                if (paintScheduled[0]) return;
                paintScheduled[0] = true;
                container.post(() -> {
                    // The flags are copied and reset before painting, so a patch raised during the
                    // paint schedules a fresh pass instead of being lost.
                    paintScheduled[0] = false;
                    boolean doFull = fullPaint[0];
                    Set<String> keys = new HashSet<>(dirtyKeys);
                    fullPaint[0] = false;
                    dirtyKeys.clear();
                    paint(inst, this, doFull, keys);
                });
            }
            // uiData returns the live session data, not a copy.
            @Override public JsonObject uiData() { return sess.data; }
        };
        // Both links are set before any paint runs. paint compares session.host with the host it
        // was given and skips if they differ.
        inst.host = host;
        sess.host = host;

        // 绑定事件与焦点处理。
        V2PageEvents.attach(scroll, sess);
        V2Focus.sink(scroll);
        V2Focus.sink(container);
        V2Focus.prepareScroll(scroll);

        // 在本 session 激活状态下渲染并启动 page.js。
        V2Ui.Session prevSess = V2Ui.current();
        // The float session is active while rendering and starting page.js, so calls made
        // meanwhile resolve to it. The finally block restores the previous session even if render
        // throws.
        try {
            V2Ui.activate(sess);
            V2PageRenderer.render(container, host);
            startPageJs(themeContext, page, sess, scope);
        } finally {
            restoreCurrent(prevSess, sess);
        }

        // 拖动绑定。
        if (inst.draggable) {
            // This matches applyDraggableUi: the listener is attached and the bar shown only when
            // dragging is on.
            attachDrag(inst, dragBarContainer);
            dragBarContainer.setVisibility(View.VISIBLE);
        } else {
            dragBarContainer.setOnTouchListener(null);
            dragBarContainer.setVisibility(View.GONE);
        }

        // addView can throw, for example when overlay permission has been revoked. destroy then
        // emits PAUSE/STOP to any started page.js and clears the session; the instance never
        // enters INSTANCES.
        try {
            windowManager.addView(panel, lp);
        } catch (Exception e) {
            Log.e(TAG, "addView failed", e);
            destroy(inst);
            return false;
        }
        // The instance is registered only after the window is attached. START and RESUME follow in
        // that order.
        INSTANCES.put(id, inst);
        emitPhase(inst, V2PageJs.Phase.START);
        emitPhase(inst, V2PageJs.Phase.RESUME);
        return true;
    }

    private static void startPageJs(Context context, V2Page page, V2Ui.Session sess, JsonObject scope) {
        // Without JS no pageJs is created, so emitPhase does nothing for this page.
        if (page == null || page.getJs().isEmpty()) return;
        // params must be a JSON object inside scope; any other shape gives an empty object.
        JsonObject params = scope != null && scope.has("params")
                && scope.get("params").isJsonObject()
                ? scope.getAsJsonObject("params")
                : new JsonObject();
        sess.pageJs = new V2PageJs(context, sess, page.getJs(), params);
        sess.pageJs.start();
    }

    /**
     * 关闭悬浮窗的窗口动画：windowAnimations 置 0，并通过反射给 privateFlags 加 0x40。
     */
    public static void suppressLayoutAnimation(WindowManager.LayoutParams lp) {
        // windowAnimations is set even if the reflection below fails.
        if (lp == null) return;
        lp.windowAnimations = 0;
        try {
            // privateFlags is read and written by reflection. Any lookup or access exception is
            // swallowed, and the other fields of lp stay as set.
            Field f = WindowManager.LayoutParams.class
                    .getDeclaredField("privateFlags");
            f.setAccessible(true);
            f.setInt(lp, f.getInt(lp) | 0x00000040);
        } catch (Exception ignored) {
        }
    }

    private static void applyLayout(Instance existing, Options opt) {
        // Instances without params, such as ones already destroyed, are left untouched.
        if (existing == null || existing.layoutParams == null) return;
        boolean changed = false;
        // Only the fields given in opt change; each write marks that a window update is needed.
        if (opt.x != null) { existing.layoutParams.x = Math.max(0, opt.x); changed = true; }
        if (opt.y != null) { existing.layoutParams.y = Math.max(0, opt.y); changed = true; }
        if (opt.width != null && opt.width > 0) { existing.layoutParams.width = opt.width; changed = true; }
        if (opt.height != null && opt.height > 0) { existing.layoutParams.height = opt.height; changed = true; }
        // draggable is copied even when opt holds only its default of true.
        existing.draggable = opt.draggable;
        applyDraggableUi(existing);
        // background/opacity 改变后更新视觉。
        if (opt.background != null || opt.opacity != null) {
            applyPanelAppearance(existing, opt.background, opt.opacity);
        }
        // 同步 flags。
        boolean needFlagUpdate = false;
        // Each flag is copied only when it differs, so an unchanged re-show does not touch the
        // window flags.
        if (opt.focusable != existing.focusable) { existing.focusable = opt.focusable; needFlagUpdate = true; }
        if (opt.touchable != existing.touchable) { existing.touchable = opt.touchable; needFlagUpdate = true; }
        // gestureTouchable 独立于 touchable，只记录到实例，不改窗口 flags。
        if (opt.gestureTouchable != null) {
            existing.gestureTouchable = opt.gestureTouchable;
        }
        if (needFlagUpdate) applyTouchFlags(existing);
        // All changes are pushed in a single updateViewLayout call.
        if (changed || needFlagUpdate) updateLayout(existing);
    }

    private static void applyDraggableUi(Instance inst) {
        // setOnTouchListener replaces any existing listener, so enabling dragging again does not
        // stack listeners.
        if (inst == null || inst.dragBar == null) return;
        if (inst.draggable) {
            attachDrag(inst, inst.dragBar);
            inst.dragBar.setVisibility(View.VISIBLE);
        } else {
            inst.dragBar.setOnTouchListener(null);
            inst.dragBar.setVisibility(View.GONE);
        }
    }

    private static void paint(Instance inst, V2PageRenderer.Host host, boolean fullPaint, Set<String> dirtyKeys) {
        // A container that is not attached, such as after removeView, means the window is gone, so
        // the paint is dropped.
        if (inst == null || inst.container == null || !inst.container.isAttachedToWindow()) return;
        // A host that is no longer the session's current host is skipped.
        if (host.session() == null || host.session().host != host) return;
        V2Ui.Session prev = V2Ui.current();
        try {
            V2Ui.activate(host.session());
            // The scroll offset is captured before rendering and handed to a DeferredCall posted
            // on the scroll view, which runs after the current main-thread work.
            int scrollY = inst.scroll == null ? 0 : inst.scroll.getScrollY();
            // A full render runs when one was requested, when there are no keys, or when the key
            // patch returns false.
            if (fullPaint || dirtyKeys == null || dirtyKeys.isEmpty() || !V2PageRenderer.patch(host, dirtyKeys)) {
                V2PageRenderer.render(inst.container, host);
            }
            if (inst.overlay != null) {
                // The overlay is synced on every paint, whether the paint was full or partial.
                V2PageRenderer.syncOverlay(inst.overlay);
            }
            if (inst.scroll != null) {
                inst.scroll.post(new DeferredCall(inst, scrollY, 0));
            }
        } finally {
            restoreCurrent(prev, host.session());
        }
    }

    /**
     * If no other session was active before, the float session is detached instead of being left
     * as current.
     */
    private static void restoreCurrent(V2Ui.Session prev, V2Ui.Session floatSession) {
        if (prev != null) {
            V2Ui.activate(prev);
        } else if (floatSession != null) {
            V2Ui.detach(floatSession);
        }
    }

    private static GradientDrawable createPanelBackground(int rgb, float opacity, float radiusPx) {
        GradientDrawable bg = new GradientDrawable();
        // Example: opacity 0.5 gives round(127.5) = 128 for alpha, and rgb 0x336699 splits into
        // r=0x33, g=0x66, b=0x99.
        int a = Math.round(clampOpacity(opacity) * 255f);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        bg.setColor(Color.argb(a, r, g, b));
        bg.setCornerRadius(radiusPx);
        return bg;
    }

    private static float clampOpacity(float opacity) {
        // NaN maps to the 0.5 default rather than to either end of the range.
        if (Float.isNaN(opacity)) return 0.5f;
        if (opacity < 0f) return 0f;
        if (opacity > 1f) return 1f;
        return opacity;
    }

    private static int parseBackgroundRgb(String background, int fallbackRgb) {
        // Only RGB is kept. For example, "red" gives 0xFF0000, and "#80112233" gives 0x112233.
        if (background == null || background.trim().isEmpty()) return fallbackRgb & 0xFFFFFF;
        try {
            // Color.parseColor throws on unknown names or bad hex, and that exception is caught
            // below.
            return Color.parseColor(background.trim()) & 0xFFFFFF;
        } catch (Exception e) {
            return fallbackRgb & 0xFFFFFF;
        }
    }

    private static String formatRgb(int rgb) {
        // Locale.US keeps the hex digits in ASCII whatever the device locale is.
        return String.format(Locale.US, "#%06X", rgb & 0xFFFFFF);
    }

    private static void applyPanelAppearance(Instance inst, String background, Float opacity) {
        if (inst == null || inst.root == null) return;
        if (background != null) {
            // The current color is the fallback here, so an invalid string leaves the background
            // unchanged.
            inst.backgroundRgb = parseBackgroundRgb(background, inst.backgroundRgb);
        }
        if (opacity != null) {
            inst.opacity = clampOpacity(opacity);
        }
        // A stored radius of zero or less is recomputed as 16dp from the panel's own context and
        // saved back.
        float radiusPx = inst.panelRadiusPx > 0
                ? inst.panelRadiusPx
                : ScriptUtils.dpToPx(inst.root.getContext(), 16);
        inst.panelRadiusPx = radiusPx;
        inst.root.setBackground(createPanelBackground(inst.backgroundRgb, inst.opacity, radiusPx));
        // Clipping to the outline is turned off at opacity 0, as at creation.
        inst.root.setClipToOutline(inst.opacity > 0f);
    }

    private static void attachDrag(Instance inst, View target) {
        target.setOnTouchListener(new TouchListener(inst, 0));
    }

    /** Drag bar touch: moves the window with the finger while dragging is on. */
    static boolean onDragTouch(Instance inst, View v, MotionEvent event) {
        // When dragging is off or params are missing, this returns false so the touch is not
        // consumed.
        if (!inst.draggable || inst.layoutParams == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Example: a DOWN at raw (500,300) with the window at (100,200) stores both
                // points. A MOVE to (540,260) then places the window at (140,160).
                inst.touchStartX = (int) event.getRawX();
                inst.touchStartY = (int) event.getRawY();
                inst.baseX = inst.layoutParams.x;
                inst.baseY = inst.layoutParams.y;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) event.getRawX() - inst.touchStartX;
                int dy = (int) event.getRawY() - inst.touchStartY;
                // Positions are clamped to at least 0. For example, dragging 150 px left from
                // x=100 gives -50, which is clamped to 0.
                inst.layoutParams.x = Math.max(0, inst.baseX + dx);
                inst.layoutParams.y = Math.max(0, inst.baseY + dy);
                updateLayout(inst);
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Every other action is consumed too, so the bar keeps receiving the rest of the
                // gesture.
                return true;
            default:
                return true;
        }
    }

    static void setPositionOnMain(String id, int x, int y) {
        Instance inst = INSTANCES.get(id);
        // A missing window manager or root means there is nothing to move. updateLayout also
        // requires the root to be attached.
        if (inst == null || inst.layoutParams == null
                || inst.windowManager == null || inst.root == null) return;
        inst.layoutParams.x = Math.max(0, x);
        inst.layoutParams.y = Math.max(0, y);
        updateLayout(inst);
    }

    static void setSizeOnMain(String id, int width, int height) {
        Instance inst = INSTANCES.get(id);
        if (inst == null || inst.layoutParams == null
                || inst.windowManager == null || inst.root == null) return;
        // A width or height of zero or less keeps the current value. For example, setSize(id, 0,
        // 300) changes only the height.
        if (width > 0) inst.layoutParams.width = width;
        if (height > 0) inst.layoutParams.height = height;
        updateLayout(inst);
    }

    static void setDraggableOnMain(String id, boolean draggable) {
        Instance inst = INSTANCES.get(id);
        if (inst == null) return;
        // Only the drag bar's listener and visibility change; the window flags stay as they are.
        inst.draggable = draggable;
        applyDraggableUi(inst);
    }

    static void setGestureTouchableOnMain(String id, boolean gestureTouchable) {
        Instance inst = INSTANCES.get(id);
        if (inst == null) return;
        // Only the field is stored. It takes effect at the next outermost prepareGestureShield and
        // does not change a shield that is already active.
        inst.gestureTouchable = gestureTouchable;
    }

    static void setBackgroundOnMain(String id, String color) {
        Instance inst = INSTANCES.get(id);
        if (inst == null || inst.root == null) return;
        // An invalid color keeps the current one, and the opacity is unchanged.
        applyPanelAppearance(inst, color, null);
    }

    static void setOpacityOnMain(String id, float opacity) {
        Instance inst = INSTANCES.get(id);
        if (inst == null || inst.root == null) return;
        // The opacity is clamped to 0..1 (NaN gives 0.5), and the color is unchanged.
        applyPanelAppearance(inst, null, opacity);
    }

    /** 更新 touchable 并重设窗口 flags；状态未变时不做任何事。 */
    static void setTouchableOnMain(String id, boolean touchable) {
        Instance inst = INSTANCES.get(id);
        if (inst == null || inst.layoutParams == null) return;
        // An unchanged value returns before any window update.
        if (inst.touchable == touchable) return;
        inst.touchable = touchable;
        applyTouchFlags(inst);
        updateLayout(inst);
    }

    private static void applyTouchFlags(Instance inst) {
        if (inst == null || inst.layoutParams == null) return;
        int flags = inst.layoutParams.flags;
        // The base flags are asserted again while other bits, such as FLAG_LAYOUT_NO_LIMITS, are
        // kept. Only the focusable and touchable bits follow the instance fields.
        flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        if (inst.focusable) {
            flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (inst.touchable) {
            flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        inst.layoutParams.flags = flags;
    }

    /**
     * 坐标手势临时穿透：把 gestureTouchable=false 且可触摸的已显示窗口置为不可触摸，
     * 并记录原 flags。嵌套调用只在最外层生效；已不可触摸的窗口不改动。
     */
    static void prepareGestureShieldOnMain(boolean[] result) {
        // Only the call that raises the depth from 0 changes any windows. result becomes true if
        // at least one window update succeeded.
        boolean first = gestureShieldDepth == 0;
        gestureShieldDepth++;
        if (!first) return;
        for (Instance inst : INSTANCES.values()) {
            // Windows that should stay touchable during gestures, or that are already not
            // touchable, are skipped.
            if (inst.gestureTouchable || !inst.touchable) continue;
            if (inst.root == null || inst.root.getParent() == null
                    || inst.layoutParams == null) continue;
            // Flags that already block touches are not saved. This keeps finish from restoring
            // something it never changed.
            if ((inst.layoutParams.flags
                    & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;
            // The original flags are saved before OR-ing, so finish restores exactly this value.
            inst.gestureSavedFlags = inst.layoutParams.flags;
            inst.layoutParams.flags |=
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            suppressLayoutAnimation(inst.layoutParams);
            try {
                inst.windowManager.updateViewLayout(inst.root, inst.layoutParams);
                result[0] = true;
            } catch (Exception e) {
                // On failure the saved marker is cleared, so finish will not restore this
                // instance.
                inst.gestureSavedFlags = Integer.MIN_VALUE;
                Log.w(TAG, "坐标手势穿透设置失败", e);
            }
        }
    }

    /**
     * 恢复临时穿透的窗口；仍有嵌套引用时不恢复。
     * 每个实例恢复自己记录的原 flags。
     */
    static void finishGestureShieldOnMain() {
        // The depth never goes below zero. For example, two prepares need two finishes, and only
        // the second one restores the windows.
        if (gestureShieldDepth > 0) gestureShieldDepth--;
        if (gestureShieldDepth > 0) return;
        for (Instance inst : INSTANCES.values()) {
            // Instances that were not shielded, or that are no longer attached, just have their
            // marker cleared.
            if (inst.gestureSavedFlags == Integer.MIN_VALUE
                    || inst.layoutParams == null
                    || inst.root == null
                    || inst.root.getParent() == null) {
                inst.gestureSavedFlags = Integer.MIN_VALUE;
                continue;
            }
            inst.layoutParams.flags = inst.gestureSavedFlags;
            inst.gestureSavedFlags = Integer.MIN_VALUE;
            // touchable may have been set to false while the shield was active, so the flag is
            // added back after restoring.
            if (!inst.touchable) {
                inst.layoutParams.flags |=
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            suppressLayoutAnimation(inst.layoutParams);
            try {
                inst.windowManager.updateViewLayout(inst.root, inst.layoutParams);
            } catch (Exception e) {
                Log.w(TAG, "恢复悬浮窗点击失败", e);
            }
        }
    }

    /** 坐标手势临时穿透的嵌套深度。 */
    private static int gestureShieldDepth = 0;

    static void setDataOnMain(String id, JsonObject data) {
        Instance inst = INSTANCES.get(id);
        if (inst == null || inst.session == null) return;
        // The float session is active during the merge and is restored afterwards, as in paint.
        V2Ui.Session prev = V2Ui.current();
        try {
            V2Ui.activate(inst.session);
            V2Ui.mergeData(inst.session, data);
        } finally {
            restoreCurrent(prev, inst.session);
        }
    }

    static void hideOnMain(String id) {
        Instance inst = INSTANCES.get(id);
        if (inst == null || inst.root == null) return;
        if (!inst.visible) return;
        // GONE keeps the window attached and the session alive. PAUSE is emitted only on a
        // visible-to-hidden change.
        inst.root.setVisibility(View.GONE);
        inst.visible = false;
        emitPhase(inst, V2PageJs.Phase.PAUSE);
    }

    static void closeOnMain(String id) {
        // The entry is removed first, so the id is free even if destroy fails partway. An unknown
        // id gives null, which destroy ignores.
        Instance inst = INSTANCES.remove(id);
        destroy(inst);
    }

    static void closeAllOnMain() {
        // The values are copied and the map cleared before destroying, so the map is not changed
        // while it is being iterated.
        ArrayList<Instance> all = new ArrayList<>(INSTANCES.values());
        INSTANCES.clear();
        for (Instance i : all) destroy(i);
    }

    private static void destroy(Instance inst) {
        if (inst == null) return;
        // PAUSE is emitted even when the page is already hidden, and STOP always follows it.
        emitPhase(inst, V2PageJs.Phase.PAUSE);
        emitPhase(inst, V2PageJs.Phase.STOP);
        // 清状态：避免悬浮页被销毁后内存里还挂着旧值。
        // 同步清 patch 状态。
        if (inst.session != null) {
            // The session is cleared while holding its monitor, the same lock getData takes for
            // whole copies.
            synchronized (inst.session) {
                inst.session.data.entrySet().clear();
                inst.session.idNames.clear();
                inst.session.nodeViews.clear();
                if (inst.session.patch != null) inst.session.patch.clear();
            }
            if (inst.host != null && inst.host.formValues() != null) {
                inst.host.formValues().entrySet().clear();
            }
            V2PageBinder.release(inst.session, inst.container);
        }
        // The view is removed only while it still has a parent, that is, while it is attached. A
        // failure is logged and cleanup continues.
        if (inst.windowManager != null && inst.root != null && inst.root.getParent() != null) {
            try {
                inst.windowManager.removeView(inst.root);
            } catch (Exception e) {
                Log.w(TAG, "removeView: " + e.getMessage());
            }
        }
        // Clearing these fields makes emitPhase, updateLayout and the shield loops skip this
        // instance afterwards.
        inst.visible = false;
        inst.root = null;
        inst.session = null;
        inst.host = null;
    }

    private static void updateLayout(Instance inst) {
        // A detached or destroyed instance is skipped without error.
        if (inst.root == null || inst.root.getParent() == null || inst.windowManager == null) return;
        try {
            // The animation suppression is applied again on every update, before the params reach
            // the window manager.
            suppressLayoutAnimation(inst.layoutParams);
            inst.windowManager.updateViewLayout(inst.root, inst.layoutParams);
        } catch (Exception e) {
            Log.w(TAG, "updateViewLayout: " + e.getMessage());
        }
    }

    /** 在主线程发对应 V2PageJs phase（如果该悬浮页有 page.js）。 */
    private static void emitPhase(Instance inst, V2PageJs.Phase phase) {
        // The call does nothing when there is no page.js or when destroy has already cleared the
        // session.
        if (inst != null && inst.session != null && inst.session.pageJs != null) {
            inst.session.pageJs.emit(phase);
        }
    }
}

/*
 * Shows log lines in a floating overlay window drawn over other apps, through one shared instance
 * that getInstance creates and destroy releases. Public setters store each setting in a field at
 * once and post the visible change to a main-thread Handler. A window created later by show
 * therefore starts from the stored values, and an open window is updated in place. addLog
 * timestamps an entry, appends it to a bounded list under that list's lock, and posts a rebuild of
 * the whole text view. The title bar drags the window, the handle icon resizes it within screen
 * bounds, and the close icon posts the same removal as hide.
 */
package top.ralravex.script.js;

import Messages.ErrorFormatter;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import top.ralravex.script.R;
import top.ralravex.script.v2.FloatPageManager;

/**
 * 日志窗口浮窗管理器
 * 使用 Android WindowManager 来显示日志输出窗口
 * 单例模式，确保内存中只有一个实例
 */
public class LogWindowManager {
    private static final String TAG = "LogWindowManager";
    /**
     * Shared instance, set by getInstance and cleared by destroy; after destroy, the next
     * getInstance call builds a fresh manager with default settings.
     */
    private static LogWindowManager instance;
    /**
     * Application context, so the long-lived singleton keeps no reference to the caller's activity
     * or service.
     */
    private final android.content.Context context;
    private final android.view.WindowManager windowManager;
    /**
     * Root of the inflated layout. It is null until showWindow creates it and null again after
     * myHide removes it, and showWindow uses that null to decide whether to inflate a new window.
     */
    private android.view.View logWindowView = null;
    /**
     * Overlay parameters built in createLogWindow; drag, resize and the apply methods all edit
     * this one object and hand it to updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;

    // 视图控件
    private TextView titleTextView;
    private ScrollView scrollView;
    private HorizontalScrollView horizontalScrollView;
    private TextView logTextView;
    private ImageView resizeIcon;
    private ImageView closeIcon;
    private android.view.View titleBar;

    // 窗口相关
    private boolean isDragging = false;
    private int mLastX, mLastY;
    private int mTouchStartX, mTouchStartY; // 拖拽起始触点

    // 窗口尺寸调整相关
    private boolean isResizing = false;
    /**
     * Raw touch point and window size when a resize gesture starts; each move computes the new
     * size from these, not from the previous move.
     */
    private int resizeStartX, resizeStartY;
    private int resizeStartWidth, resizeStartHeight;

    // 日志相关
    private final ArrayList<String> logMessages = new ArrayList<>();
    /**
     * Shared formatter; SimpleDateFormat is not thread-safe, so addLog formats under a lock on
     * this object.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    // 默认配置
    private int windowWidth = 600;
    private int windowHeight = 400;
    private int backgroundColor = 0xCC2D2D2D; // 默认背景色（带透明度）
    private int textColor = 0xFFFFFFFF; // 默认字体颜色（白色）
    private int textSize = 14;
    private float lineHeight = 2.0f; // 默认行高（倍数）
    private String titleText = null; // null 表示使用应用名称
    private int titleTextColor = 0xFFFFFFFF; // 默认标题字体颜色（白色）
    private int titleTextSize = 14;
    /**
     * The literal 0xFFFFFFFF is the int -1, so by default updateTitleBarColor derives the title
     * bar colour from the background, and passing opaque white to setTitleBarColor selects that
     * same derived colour.
     */
    private int titleBarColor = 0xFFFFFFFF; // 默认标题区域背景色（使用窗口背景色变暗，-1表示使用默认逻辑）
    private int closeButtonColor = 0xFFFFFFFF; // 默认关闭按钮颜色（白色）
    private int resizeButtonColor = 0xFFB0CCC9; // 默认缩放按钮颜色（浅灰色）
    /**
     * -1 means no position chosen yet, and createLogWindow then uses the status bar height on that
     * axis. Drags and resizes write the clamped position back here, so a reopened window returns
     * to it.
     */
    private int x = -1, y = -1;

    /**
     * Read once in createLogWindow to fix the drag bounds; changing these later affects only a
     * window created after the change.
     */
    private boolean allowMoveToTop = true;
    private boolean allowMoveToBottom = true;
    private boolean windowClickable = true; // 窗口是否可点击，false 表示可穿透
    private int baseDragX, baseDragY; // 拖拽开始时的窗口位置
    /**
     * Upper bound on kept entries; addLog drops the oldest past it and setMaxLogLines trims to it,
     * never below 1.
     */
    private int maxLogLines = 1000;
    /**
     * When false, refreshLogText replaces the text but leaves the scroll position where it is.
     */
    private boolean shouldAutoScroll = true;

    /**
     * Main-looper handler that runs every view change. Tasks run in post order, so a show followed
     * by a hide from the same thread ends with the window removed.
     */
    private Handler handler;

    /**
     * 私有构造函数，防止外部实例化
     */
    private LogWindowManager(android.content.Context context) {
        this.context = context.getApplicationContext();
        this.windowManager = (android.view.WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 添加日志
     */
    public void addLog(String message) {
        String timestamp;
        // Formatted under the formatter's own lock so concurrent addLog calls on different threads
        // never share its internal state.
        synchronized (timeFormat) { timestamp = timeFormat.format(new Date()); }
        String logEntry = ErrorFormatter.concat(timestamp, "      ", message);

        // Lock shared with refreshLogText and setMaxLogLines. The display refresh after it is
        // posted, so addLog can be called from any thread without touching views.
        synchronized (logMessages) {
            logMessages.add(logEntry);
            // 限制日志数量
            if (logMessages.size() > maxLogLines) {
                // One removal per add is enough because setMaxLogLines trims the list whenever the
                // limit shrinks. For example, with the default 1000, the 1001st entry pushes out
                // the first.
                logMessages.remove(0);
            }
        }

        // 更新显示（默认滚动到底部）
        updateLogDisplay(true);
    }

    /**
     * 应用背景色设置
     */
    private void applyBackgroundColor(int color) {
        // With no window, the colour lives only in backgroundColor, which createLogWindow applies
        // when it builds the next window.
        if (logWindowView != null) {
            // 背景色应该设置在 log_container 上，这样 ScrollView 的区域也会有背景色
            FrameLayout logContainer = logWindowView.findViewById(R.id.log_container);
            if (logContainer != null) {
                logContainer.setBackgroundColor(color);
                android.util.Log.d(TAG, "已应用背景色到 log_container");
            } else {
                android.util.Log.w(TAG, "log_container 为 null，无法设置背景色");
            }
            // 标题区域背景色会根据 backgroundColor 自动计算（如果未单独设置）
            updateTitleBarColor();
        } else {
            android.util.Log.d(TAG, "logWindowView 为 null，背景色已保存，将在创建窗口时应用");
        }
    }

    /**
     * 应用按钮颜色
     */
    private void applyButtonColors(int closeButtonColor, int resizeButtonColor) {
        // Null checks cover calls made before any window was inflated; SRC_IN tints only the
        // opaque shape of each icon.
        if (closeIcon != null) {
            closeIcon.setColorFilter(closeButtonColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        if (resizeIcon != null) {
            resizeIcon.setColorFilter(resizeButtonColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * 应用可点击状态变化
     * @param clickable true 表示可点击，false 表示可穿透
     */
    private void applyClickable(boolean clickable) {
        // Toggles FLAG_NOT_TOUCHABLE on the live window; while that flag is set, touches pass
        // through the overlay to whatever lies beneath. With no window nothing happens here, and
        // windowClickable alone carries the setting into the next createLogWindow.
        try {
            // 优先使用当前显示的窗口，如果不存在则使用保存的布局参数
            android.view.View targetView = logWindowView;
            android.view.WindowManager.LayoutParams targetParams = layoutParams;
            
            if (targetView == null || targetParams == null || windowManager == null) {
                android.util.Log.d(TAG, "没有可用的窗口，暂不更新可点击状态");
                return;
            }
            
            // 从布局参数中获取当前的 flags（使用最新的，而不是字段保存的）
            android.view.ViewGroup.LayoutParams currentParams = targetView.getLayoutParams();
            android.view.WindowManager.LayoutParams windowParams;
            // The view's attached parameters are preferred over the field, so the flags read are
            // the ones the window manager currently holds.
            if (currentParams instanceof android.view.WindowManager.LayoutParams) {
                windowParams = (android.view.WindowManager.LayoutParams) currentParams;
            } else {
                windowParams = targetParams;
            }
            
            int currentFlags = windowParams.flags;
            int newFlags;
            
            // For example, asking for not clickable when the flag is already present yields equal
            // flags, and no window update is made.
            if (clickable) {
                // 可点击：移除 FLAG_NOT_TOUCHABLE
                newFlags = currentFlags & ~android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            } else {
                // 不可点击：添加 FLAG_NOT_TOUCHABLE
                newFlags = currentFlags | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            
            // 只有标志位真的改变了才更新
            if (newFlags != currentFlags) {
                // The params object is changed before the update; on failure the catch blocks
                // restore the old flags so the object still matches the window as it is.
                windowParams.flags = newFlags;
                FloatPageManager.suppressLayoutAnimation(windowParams);
                
                try {
                    windowManager.updateViewLayout(targetView, windowParams);
                    android.util.Log.d(TAG, "窗口可点击状态已更新：" + (clickable ? "可点击" : "不可点击"));
                } catch (IllegalArgumentException e) {
                    // 窗口可能已被移除，忽略这个异常
                    android.util.Log.w(TAG, "窗口可能已被移除，无法更新可点击状态: " + e.getMessage());
                    // 恢复字段值
                    windowParams.flags = currentFlags;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "更新窗口可点击状态时发生异常", e);
                    // 恢复字段值
                    windowParams.flags = currentFlags;
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "更新窗口可点击状态失败", e);
        }
    }

    /**
     * Empties the list and repaints an empty text view without scrolling; the window itself stays
     * open.
     */
    public void clearLogs() {
        synchronized (logMessages) {
            logMessages.clear();
        }
        updateLogDisplay(false);
    }

    /**
     * 销毁日志窗口并清理所有引用
     * 释放单例对象，确保内存中只有一个实例
     */
    public void destroy() {
        // Pending posted tasks are dropped first, so none of them runs against the views nulled
        // below.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // 隐藏并清理窗口
        myHide();

        // 清理日志数据
        logMessages.clear();

        // 清理窗口引用
        logWindowView = null;
        logTextView = null;
        scrollView = null;
        horizontalScrollView = null;
        titleBar = null;
        titleTextView = null;
        resizeIcon = null;
        closeIcon = null;
        layoutParams = null;

        // 重置状态
        isDragging = false;
        isResizing = false;

        // 释放单例引用，确保内存中只有一个实例
        instance = null;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getCloseButtonColor() {
        return closeButtonColor;
    }

    public int getHeight() {
        return windowHeight;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public int getMaxLogLines() {
        return maxLogLines;
    }

    public int getResizeButtonColor() {
        return resizeButtonColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTitleBarColor() {
        return titleBarColor;
    }

    public String getTitleText() {
        return titleText;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }

    public int getTitleTextSize() {
        return titleTextSize;
    }

    public int getWidth() {
        return windowWidth;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * 创建窗口并设置拖拽移动、关闭和缩放
     */
    @SuppressLint("ClickableViewAccessibility")
    private void createLogWindow() {
        // Inflated with no parent, so the layout's root becomes the overlay root. The view fields
        // found below are used by every setter until the next createLogWindow replaces them.
        FrameLayout tempView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.log, null);
        this.titleBar = tempView.findViewById(R.id.title_bar);
        this.titleTextView = tempView.findViewById(R.id.title_text);
        FrameLayout logContainer = tempView.findViewById(R.id.log_container);
        this.scrollView = tempView.findViewById(R.id.scroll_view);
        this.horizontalScrollView = tempView.findViewById(R.id.horizontal_scroll_view);
        this.logTextView = tempView.findViewById(R.id.log_text_view);
        this.resizeIcon = tempView.findViewById(R.id.resize_handle);
        this.closeIcon = tempView.findViewById(R.id.close_icon);

        // 应用窗口设置
        if (titleTextView != null) {
            // Null or empty titleText falls back to the application label.
            String appName = (titleText != null && !titleText.isEmpty()) ? titleText : getAppName();
            titleTextView.setText(appName);
            titleTextView.setTextColor(titleTextColor);
            titleTextView.setTextSize(titleTextSize);
        }
        // 修复 horizontalScrollView 的布局参数：确保 width 和 height 都是 MATCH_PARENT
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,  // 宽度必须固定为 MATCH_PARENT，占满容器
            FrameLayout.LayoutParams.MATCH_PARENT   // 高度必须固定为 MATCH_PARENT，占满容器
        );
        horizontalScrollView.setLayoutParams(scrollParams);

        // 确保 HorizontalScrollView 可以填充视口
        horizontalScrollView.setFillViewport(true);
        logTextView.setTextColor(textColor);
        logTextView.setTextSize(textSize);
        // setLineSpacing takes an added amount and a multiplier, and the multiplier here is
        // lineHeight minus 1. So the default 2.0 gives normal spacing and 2.5 gives one and a half
        // times.
        logTextView.setLineSpacing(0, lineHeight - 1.0f); // 设置行高
        // 启用水平滚动：让 TextView 可以超出容器宽度
        logTextView.setHorizontallyScrolling(true);
        // Set directly instead of through applyBackgroundColor, because logWindowView is still
        // null at this point and that method would only keep the field.
        logContainer.setBackgroundColor(backgroundColor);
        android.util.Log.d(TAG, "创建窗口时设置背景色: 0x" + Integer.toHexString(backgroundColor) + ", Alpha=" + ((backgroundColor >>> 24) & 0xFF));
        // 更新标题区域背景色（如果未单独设置，使用窗口背景色变暗）
        updateTitleBarColor();
        // 应用按钮颜色
        setButtonColorsInternal(closeButtonColor, resizeButtonColor);

        // 初始化布局参数
        this.layoutParams = new android.view.WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY draws above other apps and needs the draw-over-other-apps
        // permission for addView to succeed.
        this.layoutParams.type = android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        this.layoutParams.format = android.graphics.PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE leaves key input with the app below, and NOT_TOUCH_MODAL sends touches
        // outside the window's bounds to the windows behind it.
        this.layoutParams.flags = android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 如果窗口不可点击，添加 FLAG_NOT_TOUCHABLE
        if (!windowClickable) {
            this.layoutParams.flags |= android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        // Nonpositive sizes fall back to 600 by 400 pixels, the same defaults setSize uses.
        if (windowWidth <= 0) windowWidth = 600;
        if (windowHeight <= 0) windowHeight = 400;
        this.layoutParams.width = windowWidth;
        this.layoutParams.height = windowHeight;
        // START|TOP gravity makes x and y offsets from the top-left corner, which the clamping in
        // the listeners assumes.
        this.layoutParams.gravity = Gravity.START | Gravity.TOP;

        // 应用初始坐标
        if (x < 0 || y < 0) {
            // For example, a 63 px status bar puts a window with no chosen position at (63, 63);
            // an axis already set keeps its value.
            int statusBarHeight = getStatusBarHeight();
            if (x < 0) x = statusBarHeight;
            if (y < 0) y = statusBarHeight;
        }
        this.layoutParams.x = x;
        this.layoutParams.y = y;

        this.logWindowView = tempView;
        android.util.Log.d(TAG, "createLogWindow 完成，logWindowView 已设置，宽高: " + windowWidth + "x" + windowHeight);

        // 根据屏幕真实尺寸计算移动边界
        Point realSize = new Point();
        // Real size includes the system bars, so the bounds can reach the physical screen edges.
        // These values are captured once for this window's lifetime.
        windowManager.getDefaultDisplay().getRealSize(realSize);
        int screenW = realSize.x;
        int screenH = realSize.y;
        // The bounds use the window's size at each move, so a resize counts. For example, a 1080 px
        // wide screen with a 600 px window lets x go up to 480.
        int minY = allowMoveToTop ? 0 : getStatusBarHeight();
        // With allowMoveToTop false, minY keeps the top edge below the status bar, so for a 63 px
        // bar y never drops under 63. Both values are captured by the listeners below.
        int bottomInset = allowMoveToBottom ? 0 : getNavigationBarHeight();
        // For example, a screen 2400 px high with a 126 px navigation bar excluded and a 400 px
        // window lets y go up to 1874. When allowMoveToBottom is true, the inset is 0 and the
        // window may cover the navigation bar.

        // 拖拽标题栏移动窗口
        titleBar.setOnTouchListener((v, event) -> {
            // The root is read from the field at each event, so the null checks skip moves
            // arriving after myHide cleared it.
            android.view.View root = logWindowView;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are screen-based and stay steady while the window moves
                    // under the finger; view-local ones would shift with every update.
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    // Each move is measured from this start position plus the total finger offset,
                    // so rounding does not build up across moves.
                    baseDragX = x;
                    baseDragY = y;
                    // 重置视图平移
                    if (root != null) {
                        root.setTranslationX(0);
                        root.setTranslationY(0);
                    }
                    isDragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int curX = (int) event.getRawX();
                    int curY = (int) event.getRawY();
                    int dX = curX - mTouchStartX;
                    int dY = curY - mTouchStartY;

                    if (!isDragging) {
                        // A 5 px slop separates a drag from a tap; a tap that stays within it
                        // never moves the window.
                        if (Math.abs(dX) > 5 || Math.abs(dY) > 5) isDragging = true;
                    }

                    if (isDragging && root != null) {
                        // When the window is wider than the screen, the upper bound goes negative
                        // and Math.max pins x at 0; for example, a 1200 px window on a 1080 px
                        // screen gives min(..., -120) and then 0.
                        x = Math.max(0, Math.min(baseDragX + dX, screenW - windowWidth));
                        y = Math.max(minY, Math.min(baseDragY + dY, screenH - bottomInset - windowHeight));
                        layoutParams.x = x;
                        layoutParams.y = y;
                        windowManager.updateViewLayout(root, layoutParams);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isDragging && root != null) {
                        // The final position is recomputed from the release point rather than the
                        // last move, so motion after the last MOVE event still counts.
                        int finalX = baseDragX + (int) event.getRawX() - mTouchStartX;
                        int finalY = baseDragY + (int) event.getRawY() - mTouchStartY;
                        this.x = Math.max(0, Math.min(finalX, screenW - windowWidth));
                        this.y = Math.max(minY, Math.min(finalY, screenH - bottomInset - windowHeight));
                        layoutParams.x = x;
                        layoutParams.y = y;
                        windowManager.updateViewLayout(root, layoutParams);
                    }
                    // Cleared on every release, so the next ACTION_DOWN starts a fresh slop check.
                    isDragging = false;
                    return true;
            }
            return false;
        });

        // 关闭图标点击
        closeIcon.setClickable(true);
        // hide posts myHide, which removes the view but keeps the log list and settings, so a
        // later show rebuilds the same content.
        closeIcon.setOnClickListener(v -> {
            hide();
        });

        resizeIcon.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    resizeStartX = (int) event.getRawX();
                    resizeStartY = (int) event.getRawY();
                    // The new size is this starting size plus the finger offset, so dragging right
                    // or down grows the window.
                    resizeStartWidth = windowWidth;
                    resizeStartHeight = windowHeight;
                    isResizing = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int curX = (int) event.getRawX();
                    int curY = (int) event.getRawY();
                    int dX = curX - resizeStartX;
                    int dY = curY - resizeStartY;

                    if (!isResizing) {
                        if (Math.abs(dX) > 5 || Math.abs(dY) > 5) {
                            isResizing = true;
                        }
                    }

                    if (isResizing) {
                        int maxWidth = screenW;
                        int maxHeight = screenH;
                        // Width stays between 200 px and the screen width, height between 150 px
                        // and the screen height. For example, from 600x400, a move of +100,-300
                        // gives 700x150.
                        int sizeNewWidth = Math.max(200, Math.min(resizeStartWidth + dX, maxWidth));
                        int sizeNewHeight = Math.max(150, Math.min(resizeStartHeight + dY, maxHeight));

                        windowWidth = sizeNewWidth;
                        windowHeight = sizeNewHeight;
                        layoutParams.width = sizeNewWidth;
                        layoutParams.height = sizeNewHeight;

                        // 重新计算位置边界，确保窗口不会超出屏幕
                        int newMaxX = screenW - sizeNewWidth;
                        int newMaxY = screenH - bottomInset - sizeNewHeight;

                        // The position is pulled back so the resized window still fits; for
                        // example, a 700 px window at x 500 on a 1080 px screen moves to x 380.
                        x = Math.max(0, Math.min(x, newMaxX));
                        y = Math.max(minY, Math.min(y, newMaxY));

                        layoutParams.x = x;
                        layoutParams.y = y;

                        // 缩放时同步更新窗口布局
                        windowManager.updateViewLayout(logWindowView, layoutParams);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The size fields keep the last value, so a reopened window uses the size
                    // reached here.
                    isResizing = false;
                    return true;
            }
            return false;
        });

        // 更新日志显示（创建时默认不滚动到底部）
        updateLogDisplay(false);
    }

    /**
     * 获取应用名称
     */
    private String getAppName() {
        // getApplicationLabel returns a CharSequence that is cast to String; any exception, a
        // failed cast included, yields the fixed fallback title.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = context.getApplicationInfo();
            String appName = (String) pm.getApplicationLabel(appInfo);
            return appName != null ? appName : "日志窗口";
        } catch (Exception e) {
            android.util.Log.w(TAG, "获取应用名称失败：" + e.getMessage());
            return "日志窗口";
        }
    }

    // Entry points of the posted tasks (LogWindowPairTask, LogWindowSingleTask, LogShareRunnable).
    static void invokeSetPosition(LogWindowManager m, int x, int y) { m.applyPosition(x, y); }
    /**
     * Like the line above, each of these forwards straight to the matching private apply method
     * for the posted task classes. The button-colour entry calls applyButtonColors directly, so no
     * second post happens.
     */
    static void invokeSetButtonColorsInternal(LogWindowManager m, int close, int resize) { m.applyButtonColors(close, resize); }
    static void invokeSetSize(LogWindowManager m, int width, int height) { m.applySize(width, height); }
    static void invokeSetTitleTextSize(LogWindowManager m, int size) { m.applyTitleTextSize(size); }
    static void invokeSetTitleTextColor(LogWindowManager m, int color) { m.applyTitleTextColor(color); }
    static void invokeSetBackgroundColor(LogWindowManager m, int color) { m.applyBackgroundColor(color); }
    static void invokeSetTextSize(LogWindowManager m, int size) { m.applyTextSize(size); }
    static void invokeSetTextColor(LogWindowManager m, int color) { m.applyTextColor(color); }
    static void invokeSetTitleText(LogWindowManager m, String title) { m.applyTitleText(title); }

    /**
     * 获取单例实例
     */
    public static synchronized LogWindowManager getInstance(android.content.Context context) {
        // Synchronized so threads racing on first use still get one instance; the context passed
        // in later calls is ignored.
        if (instance == null) {
            instance = new LogWindowManager(context);
        }
        return instance;
    }

    /**
     * 获取导航栏高度
     */
    @SuppressLint({"InternalInsetResource"})
    private int getNavigationBarHeight() {
        try {
            // Looks up the framework dimension by name; a missing resource or any exception gives
            // 0, which lets the window reach the bottom edge.
            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            return (resourceId > 0) ? context.getResources().getDimensionPixelSize(resourceId) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 获取状态栏高度
     */
    @SuppressLint({"InternalInsetResource"})
    private int getStatusBarHeight() {
        // Unlike getNavigationBarHeight there is no catch here; an exception propagates out of
        // createLogWindow to showWindow's outer catch, which logs it and clears the references.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (resourceId > 0) ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 隐藏日志窗口
     */
    public void hide() {
        // Posting lets hide be called from any thread and orders it after any show already queued.
        handler.post(this::myHide);
    }

    /**
     * 检查是否允许移动到屏幕底部
     */
    public boolean isAllowMoveToBottom() {
        return allowMoveToBottom;
    }

    /**
     * 检查是否允许移动到屏幕顶部
     */
    public boolean isAllowMoveToTop() {
        return allowMoveToTop;
    }

    /**
     * 检查窗口是否可点击
     * @return true 表示可点击，false 表示可穿透
     */
    public boolean isClickable() {
        return windowClickable;
    }

    /**
     * 隐藏日志窗口（内部使用）
     * 真正移除 View，确保不再占用窗口资源
     */
    public void myHide() {
        try {
            // Only the root reference is cleared; child view fields and layoutParams stay set
            // until the next show replaces them.
            if (logWindowView != null) {
                try {
                    windowManager.removeView(logWindowView);
                } catch (Exception e) {
                    // View 可能未添加或已被移除，忽略异常
                }
                // Cleared even when removeView threw, so the next show always inflates a new
                // window.
                logWindowView = null;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "隐藏日志窗口失败：" + e.getMessage(), e);
        }
    }

    /**
     * 刷新日志文本，按需滚动到底部
     */
    private void refreshLogText(boolean scrollToBottom) {
        // Rebuilds the whole text from the list on each call, one entry per line with a trailing
        // newline, so the cost grows with maxLogLines. It runs on the main thread because
        // updateLogDisplay posts it there.
        if (logTextView != null) {
            StringBuilder sb = new StringBuilder();
            // Copying under the list lock keeps addLog from changing the list mid-iteration.
            synchronized (logMessages) {
                for (String msg : logMessages) {
                    sb.append(msg).append("\n");
                }
            }
            logTextView.setText(sb.toString());

            // 只有在需要自动滚动且允许自动滚动时才滚动到底部
            if (scrollToBottom && shouldAutoScroll) {
                // Posted on the scroll view so it runs after the new text has been laid out; an
                // immediate scroll would stop at the old bottom.
                scrollView.post(this::scrollToBottom);
            }
        }
    }

    /**
     * 设置是否允许移动到屏幕底部
     */
    public void setAllowMoveToBottom(boolean allowMoveToBottom) {
        this.allowMoveToBottom = allowMoveToBottom;
    }

    /**
     * 设置是否允许移动到屏幕顶部
     */
    public void setAllowMoveToTop(boolean allowMoveToTop) {
        this.allowMoveToTop = allowMoveToTop;
    }

    /**
     * 设置是否自动滚动到底部
     */
    public void setAutoScroll(boolean autoScroll) {
        this.shouldAutoScroll = autoScroll;
    }

    /**
     * 设置背景色
     */
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        // 调试信息
        android.util.Log.d(TAG, "设置背景色: 0x" + Integer.toHexString(color) + ", Alpha=" + ((color >>> 24) & 0xFF) + ", RGB=0x" + Integer.toHexString(color & 0x00FFFFFF));
        // Posted even with no window, since applyBackgroundColor checks for the view itself and
        // also refreshes the derived title bar colour.
        handler.post(new LogWindowSingleTask(this, color, 2));
    }

    /**
     * 设置关闭和缩放按钮颜色
     */
    public void setButtonColors(int closeButtonColor, int resizeButtonColor) {
        this.closeButtonColor = closeButtonColor;
        this.resizeButtonColor = resizeButtonColor;
        // Posted unconditionally; applyButtonColors skips icons that are not inflated yet.
        handler.post(new LogWindowPairTask(this, closeButtonColor, resizeButtonColor, 1));
    }

    /**
     * 设置窗口是否可点击
     * @param clickable true 表示可点击，false 表示可穿透
     */
    public void setClickable(boolean clickable) {
        // Stored first, so a window created later gets FLAG_NOT_TOUCHABLE from createLogWindow
        // even if applyClickable finds no window.
        this.windowClickable = clickable;
        // 在主线程更新窗口布局参数
        handler.post(() -> applyClickable(clickable));
    }

    /**
     * 设置行高
     */
    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
        // With no text view yet, only the field changes, and createLogWindow applies it.
        if (logTextView != null) {
            handler.post(() -> {
                logTextView.setLineSpacing(0, lineHeight - 1.0f);
            });
        }
    }

    /**
     * 设置最大日志行数
     */
    public void setMaxLogLines(int maxLines) {
        // Values below 1 become 1. Trimming removes from the front, so lowering the limit to 300
        // with 1000 entries kept drops the 700 oldest.
        this.maxLogLines = (maxLines < 1) ? 1 : maxLines;

        synchronized (logMessages) {
            while (logMessages.size() > this.maxLogLines) {
                logMessages.remove(0);
            }
        }
        updateLogDisplay(false);
    }

    /**
     * 设置窗口位置
     */
    public void setPosition(int x, int y) {
        // Stored unclamped: only drag and resize clamp the position, and createLogWindow replaces
        // negative values with the status bar height.
        this.x = x;
        this.y = y;
        handler.post(new LogWindowPairTask(this, x, y, 0));
    }

    /**
     * 应用位置设置
     */
    private void applyPosition(int x, int y) {
        // Without layoutParams there is no window yet, and the x and y fields carry the position
        // into createLogWindow.
        if (layoutParams != null) {
            layoutParams.x = x;
            layoutParams.y = y;
            // getParent is non-null only while the view is attached through the window manager, so
            // a removed view is not updated.
            if (logWindowView != null && logWindowView.getParent() != null) {
                try {
                    windowManager.updateViewLayout(logWindowView, layoutParams);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "更新窗口位置失败：" + e.getMessage());
                }
            }
        }
    }

    /**
     * 设置窗口尺寸
     */
    public void setSize(int width, int height) {
        // Nonpositive values fall back to the 600 by 400 defaults; the local copies pass the
        // resolved values to the posted task.
        this.windowWidth = (width > 0) ? width : 600;
        this.windowHeight = (height > 0) ? height : 400;
        int newWidth = windowWidth;
        int newHeight = windowHeight;
        handler.post(new LogWindowPairTask(this, newWidth, newHeight, 2));
    }

    /**
     * 应用尺寸设置
     */
    private void applySize(int width, int height) {
        // Applied as given, with no clamp to the screen and no position adjustment, unlike a
        // resize by the handle.
        if (layoutParams != null) {
            layoutParams.width = width;
            layoutParams.height = height;
            if (logWindowView != null && logWindowView.getParent() != null) {
                try {
                    windowManager.updateViewLayout(logWindowView, layoutParams);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "更新窗口大小失败：" + e.getMessage());
                }
            }
        }
    }

    /**
     * 设置字体颜色
     */
    public void setTextColor(int color) {
        this.textColor = color;
        // Posted only when a view exists; otherwise the field alone carries the colour into the
        // next createLogWindow.
        if (logTextView != null) {
            handler.post(new LogWindowSingleTask(this, color, 4));
        }
    }

    /**
     * 应用字体颜色
     */
    private void applyTextColor(int color) {
        logTextView.setTextColor(color);
    }

    /**
     * 设置字体大小
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        if (logTextView != null) {
            handler.post(new LogWindowSingleTask(this, textSize, 3));
        }
    }

    /**
     * 应用字体大小设置
     */
    private void applyTextSize(int textSize) {
        logTextView.setTextSize(textSize);
        logTextView.setLineSpacing(0, lineHeight - 1.0f); // 保持行高
    }

    /**
     * 设置标题区域背景色（独立于日志区域背景色）
     */
    public void setTitleBarColor(int color) {
        // Any value other than -1 is used as given; -1 restores the colour derived from the
        // background.
        this.titleBarColor = color;
        handler.post(this::updateTitleBarColor);
    }

    /**
     * 设置标题文字
     */
    public void setTitleText(String title) {
        this.titleText = title;
        if (titleTextView != null) {
            handler.post(new LogShareRunnable(0, this, title));
        }
    }

    /**
     * 应用标题文字设置
     */
    private void applyTitleText(String title) {
        // Same fallback as createLogWindow: null or empty gives the application label.
        String appName = (title != null && !title.isEmpty()) ? title : getAppName();
        titleTextView.setText(appName);
    }

    /**
     * 设置标题字体颜色
     */
    public void setTitleTextColor(int color) {
        this.titleTextColor = color;
        if (titleTextView != null) {
            handler.post(new LogWindowSingleTask(this, color, 1));
        }
    }

    /**
     * 应用标题字体颜色
     */
    private void applyTitleTextColor(int color) {
        titleTextView.setTextColor(color);
    }

    /**
     * 设置标题字体大小
     */
    public void setTitleTextSize(int textSize) {
        this.titleTextSize = textSize;
        if (titleTextView != null) {
            handler.post(new LogWindowSingleTask(this, textSize, 0));
        }
    }

    /**
     * 应用标题字体大小
     */
    private void applyTitleTextSize(int textSize) {
        titleTextView.setTextSize(textSize);
    }

    /**
     * 显示日志窗口
     */
    public void show() {
        // Posting keeps window creation on the main thread and orders it with other queued view
        // updates.
        handler.post(this::showWindow);
    }

    /**
     * 显示窗口（内部使用）
     */
    private void showWindow() {
        try {
            // A hidden window has a null view and is rebuilt here from the current settings and
            // log list.
            if (logWindowView == null) {
                createLogWindow();
            }
            if (logWindowView != null && layoutParams != null) {
                try {
                    // On a failure other than the already-added case, both references are cleared
                    // so the next show builds a new window.
                    windowManager.addView(logWindowView, layoutParams);
                    // 显示窗口时不需要立即滚动，因为内容可能还没有
                    updateLogDisplay(false);
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    // A view already attached through the window manager throws with this message;
                    // that case only refreshes the text.
                    if (errorMsg != null && errorMsg.contains("already been added")) {
                        // 窗口已经添加过，只需要更新显示
                        updateLogDisplay(false);
                    } else {
                        android.util.Log.e(TAG, "添加窗口失败：" + errorMsg, e);
                        // 如果添加失败，清理引用
                        logWindowView = null;
                        layoutParams = null;
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "显示日志窗口失败：" + e.getMessage(), e);
            // 如果创建失败，清理引用
            logWindowView = null;
            layoutParams = null;
        }
    }

    /**
     * 滚动到底部
     */
    private void scrollToBottom() {
        // Scrolls the vertical scroll view to its end; the horizontal scroll position is left
        // unchanged.
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * 在主线程应用按钮颜色
     */
    private void setButtonColorsInternal(int close, int resize) {
        // Posted, so the tint runs after the current main-thread task; during createLogWindow that
        // means after showWindow has added the view.
        handler.post(() -> applyButtonColors(close, resize));
    }

    /**
     * 更新标题区域背景色
     * 如果 titleBarColor 为 -1（未设置），则使用日志窗口背景色变暗
     */
    private void updateTitleBarColor() {
        // Nothing to colour until a window is inflated; createLogWindow and applyBackgroundColor
        // call this again later.
        if (titleBar == null) return;
        int color;
        if (titleBarColor == -1) {
            // 未单独设置标题区域背景色，使用窗口背景色变暗
            // 提取颜色分量
            int alpha = (backgroundColor >>> 24) & 0xFF;
            // Each RGB channel is scaled by 0.8 and truncated while alpha is kept. For example,
            // the default 0xCC2D2D2D becomes 0xCC242424, because 45 times 0.8 truncates to 36.
            int red = (backgroundColor >>> 16) & 0xFF;
            int green = (backgroundColor >>> 8) & 0xFF;
            int blue = backgroundColor & 0xFF;
            // 变暗 20%（乘以 0.8）
            red = (int) (red * 0.8f);
            green = (int) (green * 0.8f);
            blue = (int) (blue * 0.8f);
            // 确保不小于 0
            red = Math.max(0, red);
            green = Math.max(0, green);
            blue = Math.max(0, blue);
            // For alpha above 127 the shift sets the sign bit, which is how ARGB colours are
            // stored in an int.
            color = (alpha << 24) | (red << 16) | (green << 8) | blue;
        } else {
            color = titleBarColor;
        }
        titleBar.setBackgroundColor(color);
    }

    /**
     * 更新日志显示
     * @param scrollToBottom 是否滚动到底部
     */
    private void updateLogDisplay(boolean scrollToBottom) {
        // Every display refresh goes through this post, so callers on any thread never touch the
        // text view directly.
        handler.post(() -> refreshLogText(scrollToBottom));
    }

    /**
     * 更新日志显示（默认滚动到底部）
     */
    private void updateLogDisplay() {
        // Same as updateLogDisplay(true): a refresh that scrolls to the bottom when auto scroll is
        // on.
        updateLogDisplay(true);
    }

}

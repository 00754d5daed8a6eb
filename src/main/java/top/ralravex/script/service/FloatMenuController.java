/*
 * Shows the floating ball's menu as a second overlay window whose items sit on an arc around the
 * ball. A ball tap gathers items from runtimeMenus when scripts have set them, or else from the
 * project's floatWindow JSON. It filters them by the script's running state, lays them out as a
 * fan or as a column beside the ball, and adds the result to the WindowManager. A touch that is
 * not on an item closes the menu. An item tap closes it, then finds a Rhino Callable for the item
 * and runs it on BackgroundExecutor with the stored scope. After a collapse caused by a touch on
 * the overlay, a ball tap within 400 ms does not reopen the menu.
 */
package top.ralravex.script.service;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import executor.BackgroundExecutor;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJson;
import top.ralravex.script.project.json.RalravexScriptJsonFloatMenu;
import top.ralravex.script.project.json.RalravexScriptJsonFloatWindow;

/**
 * v2 悬浮球弧形展开菜单。
 */
public class FloatMenuController {

    /**
     * MAX_ITEMS caps the items shown in one expansion, while MAX_STORED caps the list kept by
     * setRuntimeMenus. Because of this, a sixth stored item can still appear when the show filter
     * hides an earlier one.
     */
    private static final int MAX_ITEMS = 5;
    private static final int MAX_STORED = 6;
    /**
     * Length of the window after an overlay-driven collapse in which onBallTap will not expand.
     */
    private static final long SUPPRESS_EXPAND_AFTER_COLLAPSE_MS = 400;

    private final FloatService service;
    /**
     * Main-thread handler, used only to post the delayed collapse for outside touches.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a callback id to its Callable, keeping insertion order. Only clearRuntime empties it,
     * so entries survive setRuntimeMenus and can match items from a later list that use the same
     * id.
     */
    private final Map<String, Callable> handlers = new LinkedHashMap<>();
    /**
     * Used as both scope and this for callbacks, and as the place to look up functions by
     * onTapName. When it is null, each call gets a fresh standard scope.
     */
    private Scriptable handlerScope;
    /**
     * When null, every read rebuilds the items from JSON. When not null, this list replaces the
     * JSON items entirely.
     */
    private List<FloatMenuItem> runtimeMenus;
    private View menuView;
    private boolean expanded;
    /**
     * Collapse that an ACTION_OUTSIDE event queued, kept so that it can be cancelled.
     */
    private Runnable pendingOutsideCollapse;
    /**
     * Uptime in milliseconds before which ball taps are ignored while the menu is closed.
     */
    private long suppressExpandUntil;

    public FloatMenuController(FloatService service) {
        this.service = service;
    }

    public void destroy() {
        clearRuntime();
    }

    /**
     * Checks the stored or JSON items without the show filter or the visible flag, so it can
     * return true when onBallTap then finds nothing to show.
     */
    public boolean hasExpandableMenu() {
        if (runtimeMenus != null) {
            return !runtimeMenus.isEmpty();
        }
        return !fromJson().isEmpty();
    }

    /** 悬浮球点击：展开或收起菜单 */
    public void onBallTap() {
        if (!service.isV2FloatMenuEnabled()) {
            return;
        }
        // A tap while the menu is open closes it without setting the reopen delay.
        if (expanded) {
            collapse();
            return;
        }
        if (SystemClock.uptimeMillis() < suppressExpandUntil) {
            return;
        }
        List<FloatMenuItem> items = resolveItems();
        if (items.isEmpty()) {
            // When the runtime items all filter out, the runtime list is dropped for good and the
            // JSON items are tried. The handlers map is kept.
            Log.w("FloatMenu", "展开菜单为空，回退入口 JSON");
            runtimeMenus = null;
            items = resolveItems();
        }
        if (items.isEmpty()) {
            return;
        }
        expand(items);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        collapse(false);
    }

    /**
     * Cancels any queued outside collapse first so it cannot fire after the state changes. The
     * reopen deadline is set even when the menu is already closed, and removeMenuView still runs
     * so a leftover view is cleared.
     */
    private void collapse(boolean suppressReopen) {
        cancelOutsideCollapse();
        if (suppressReopen) {
            suppressExpandUntil = SystemClock.uptimeMillis() + SUPPRESS_EXPAND_AFTER_COLLAPSE_MS;
        }
        if (!expanded) {
            removeMenuView();
            return;
        }
        expanded = false;
        removeMenuView();
        // Ball alpha is reset only on a real open-to-closed change.
        service.setBallExpandedAlpha(false);
    }

    /** 清空运行时菜单与回调 */
    public void clearRuntime() {
        runtimeMenus = null;
        handlers.clear();
        handlerScope = null;
        collapse();
    }

    /**
     * Empty ids and null functions are ignored. If no runtime list exists yet, the JSON items are
     * copied into one, so later JSON reads no longer apply. A null scope keeps the previous
     * handlerScope.
     */
    public void setHandler(String id, Callable fn, Scriptable scope) {
        if (id == null || id.isEmpty() || fn == null) {
            return;
        }
        if (runtimeMenus == null) {
            runtimeMenus = fromJson();
        }
        handlers.put(id, fn);
        if (scope != null) {
            handlerScope = scope;
        }
    }

    /**
     * Lists longer than six are cut to their first six, but handlers are registered from every
     * item in the full list. Lists of six or fewer are stored by reference, so the caller's later
     * changes show through. A null list goes back to the JSON items, and the scope is always
     * replaced, even by null.
     */
    public void setRuntimeMenus(List<FloatMenuItem> items, Scriptable scope) {
        if (items != null && items.size() > MAX_STORED) {
            runtimeMenus = new ArrayList<>(items.subList(0, MAX_STORED));
        } else {
            runtimeMenus = items;
        }
        handlerScope = scope;
        if (items != null) {
            for (FloatMenuItem item : items) {
                if (item != null && item.onTap != null && item.id != null && !item.id.isEmpty()) {
                    handlers.put(item.id, item.onTap);
                }
            }
        }
        // Closes an open menu so the next tap builds it again from the new items.
        if (expanded) {
            collapse();
        }
    }

    /**
     * Non-empty strings in the patch overwrite the target's fields, and empty ones leave them
     * unchanged. visible is always copied, so a patch built with new FloatMenuItem() makes a
     * hidden item visible again. A new onTap is also stored under the given id.
     */
    public void updateItem(String id, FloatMenuItem patch) {
        if (id == null || patch == null) {
            return;
        }
        // Without this copy, findItem would edit FloatMenuItem objects that fromJson throws away,
        // and the change would be lost.
        if (runtimeMenus == null) {
            runtimeMenus = fromJson();
        }
        FloatMenuItem target = findItem(id);
        if (target == null) {
            return;
        }
        if (patch.icon != null && !patch.icon.isEmpty()) {
            target.icon = patch.icon;
        }
        if (patch.label != null && !patch.label.isEmpty()) {
            target.label = patch.label;
        }
        if (patch.background != null && !patch.background.isEmpty()) {
            target.background = patch.background;
        }
        if (patch.show != null && !patch.show.isEmpty()) {
            target.show = patch.show;
        }
        if (patch.onTap != null) {
            target.onTap = patch.onTap;
            handlers.put(id, patch.onTap);
        }
        target.visible = patch.visible;
        if (expanded) {
            collapse();
        }
    }

    /**
     * Returns the first non-null item whose id equals the given one, or null.
     */
    private FloatMenuItem findItem(String id) {
        List<FloatMenuItem> items = runtimeMenus != null ? runtimeMenus : fromJson();
        for (FloatMenuItem item : items) {
            if (item == null) {
                continue;
            }
            if (id.equals(item.id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Copies only the list, so the items are still shared with runtimeMenus. Items are dropped
     * when null or when matchShow fails for the current running state, then at most five are kept.
     * For example, with six visible always-items only the first five are returned.
     */
    public List<FloatMenuItem> resolveItems() {
        boolean running = service.isScriptRunning();
        List<FloatMenuItem> source = runtimeMenus != null ? copy(runtimeMenus) : fromJson();
        List<FloatMenuItem> out = new ArrayList<>();
        for (FloatMenuItem item : source) {
            if (item == null) {
                continue;
            }
            if (!item.matchShow(running)) {
                continue;
            }
            out.add(item);
        }
        if (out.size() > MAX_ITEMS) {
            return new ArrayList<>(out.subList(0, MAX_ITEMS));
        }
        return out;
    }

    private static List<FloatMenuItem> copy(List<FloatMenuItem> in) {
        return new ArrayList<>(in);
    }

    /**
     * Builds new items on every call from Project.info. An empty id is replaced by onTapName, so
     * an entry with onTap "start" and no id gets id "start". Any exception is logged and ends the
     * read, and the items read before it are returned.
     */
    private List<FloatMenuItem> fromJson() {
        List<FloatMenuItem> out = new ArrayList<>();
        try {
            RalravexScriptJson identity = Project.info(service);
            if (identity == null) {
                return out;
            }
            RalravexScriptJsonFloatWindow fw = identity.getFloatWindow();
            if (fw == null) {
                return out;
            }
            List<RalravexScriptJsonFloatMenu> menus = fw.getMenus();
            for (RalravexScriptJsonFloatMenu menu : menus) {
                if (menu == null) {
                    continue;
                }
                FloatMenuItem item = new FloatMenuItem();
                item.id = menu.getId();
                item.icon = menu.getIcon();
                item.label = menu.getLabel();
                item.onTapName = menu.getOnTap();
                item.show = menu.getShow();
                item.background = menu.getBackground();
                if (item.id.isEmpty()) {
                    item.id = item.onTapName;
                }
                out.add(item);
            }
            if (out.size() > MAX_ITEMS) {
                out = new ArrayList<>(out.subList(0, MAX_ITEMS));
            }
        } catch (Exception e) {
            Log.e("FloatMenu", "读取 floatWindow 配置失败", e);
        }
        return out;
    }

    private void expand() {
        expand(resolveItems());
    }

    /**
     * Needs the window manager and the ball view. Any previous overlay is removed first, so at
     * most one menu window is attached.
     */
    private void expand(List<FloatMenuItem> items) {
        if (items == null || items.isEmpty() || service.windowManager() == null || service.floatView() == null) {
            return;
        }
        removeMenuView();

        FrameLayout wrap = buildFan(items);
        if (wrap.getChildCount() == 0) {
            return;
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        lp.format = PixelFormat.TRANSLUCENT;
        // NOT_FOCUSABLE leaves key input with the window underneath. NOT_TOUCH_MODAL passes
        // touches outside the window through, and WATCH_OUTSIDE_TOUCH still reports them here as
        // ACTION_OUTSIDE.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        lp.gravity = Gravity.TOP | Gravity.START;

        // Places and sizes the window at the screen bounding box that buildFan computed.
        placeFan(lp, wrap);

        wrap.setClickable(true);
        // Item views are clickable and take their own taps, so this listener only sees touches on
        // the empty area and outside events.
        wrap.setOnTouchListener((v, event) -> handleExpandTouch(v, event));

        try {
            service.windowManager().addView(wrap, lp);
            menuView = wrap;
            // expanded is set only once addView succeeds. On failure menuView stays null and the
            // ball alpha is left unchanged.
            expanded = true;
            service.setBallExpandedAlpha(true);
        } catch (Exception e) {
            Log.e("FloatMenu", "展开悬浮菜单失败", e);
            expanded = false;
        }
    }

    /**
     * An outside touch on or near the ball is consumed here, so that the ball's own tap closes the
     * menu through onBallTap. Other outside touches queue a collapse 50 ms later, replacing any
     * collapse already queued. A down, up or cancel on the empty overlay area closes the menu at
     * once with the reopen delay. Every event is consumed.
     */
    boolean handleExpandTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_OUTSIDE) {
            if (hitBall(event)) {
                return true;
            }
            cancelOutsideCollapse();
            pendingOutsideCollapse = () -> collapseFromOverlay();
            handler.postDelayed(pendingOutsideCollapse, 50);
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            collapseFromOverlay();
        }
        return true;
    }

    private void collapseFromOverlay() {
        collapse(true);
    }

    public void cancelOutsideCollapse() {
        if (pendingOutsideCollapse != null) {
            handler.removeCallbacks(pendingOutsideCollapse);
            pendingOutsideCollapse = null;
        }
    }

    /**
     * Uses the ball's live screen position when it is attached. Zero width or height falls back to
     * floatWidth, and a detached ball is treated as a floatWidth square at ballX and ballY. With
     * 10 dp of slop, a ball at x=100 and 60 px wide accepts x values from 90 to 170 if the slop is
     * 10 px.
     */
    private boolean hitBall(MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        int slop = ScriptUtils.dpToPx(service, 10);
        View ball = service.floatView();
        if (ball != null && ball.isAttachedToWindow()) {
            int[] loc = new int[2];
            ball.getLocationOnScreen(loc);
            int w = ball.getWidth() > 0 ? ball.getWidth() : service.floatWidth();
            int h = ball.getHeight() > 0 ? ball.getHeight() : service.floatWidth();
            return pointInRect(rawX, rawY, loc[0], loc[1], w, h, slop);
        }
        return pointInRect(rawX, rawY, service.ballX(), service.ballY(), service.floatWidth(), service.floatWidth(), slop);
    }

    /**
     * Edges are inclusive, and the slop enlarges the rectangle on all four sides.
     */
    public static boolean pointInRect(int x, int y, int left, int top, int w, int h, int slop) {
        return x >= left - slop && x <= left + w + slop && y >= top - slop && y <= top + h + slop;
    }

    /**
     * Calls removeView only while the view is still attached. The reference is cleared even when
     * removal throws.
     */
    private void removeMenuView() {
        if (menuView != null && service.windowManager() != null) {
            try {
                if (menuView.getParent() != null) {
                    service.windowManager().removeView(menuView);
                }
            } catch (Exception e) {
                Log.e("FloatMenu", "移除悬浮菜单失败", e);
            }
            menuView = null;
        }
    }

    /**
     * Refreshes the screen size before layout, then turns the item screen positions into one
     * bounding box. Each child is offset from the box's top-left corner, and the tag stores x, y,
     * width and height for placeFan. Two items at (100,50) and (100,130), each 48×62 px, give a
     * box at (100,50) that is 48×142 px, and the second child's topMargin is 80.
     */
    private FrameLayout buildFan(List<FloatMenuItem> items) {
        int itemW = fanItemWidth();
        int itemH = fanItemHeight();
        int radius = fanRadius();
        service.refreshScreenSize();
        int ballW = service.floatWidth();
        int ballCx = service.ballX() + ballW / 2;
        int ballCy = service.ballY() + ballW / 2;
        int n = items.size();
        int[][] pos = layoutItems(n, ballCx, ballCy, service.screenWidth(), service.screenHeight(),
                itemW, itemH, radius, ballW);

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxR = Integer.MIN_VALUE;
        int maxB = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, pos[i][0]);
            minY = Math.min(minY, pos[i][1]);
            maxR = Math.max(maxR, pos[i][0] + itemW);
            maxB = Math.max(maxB, pos[i][1] + itemH);
        }

        FrameLayout wrap = new FrameLayout(service);
        wrap.setClickable(false);
        for (int i = 0; i < n; i++) {
            FloatMenuItem item = items.get(i);
            View v = makeItemView(item);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(itemW, itemH);
            flp.gravity = Gravity.TOP | Gravity.START;
            flp.leftMargin = pos[i][0] - minX;
            flp.topMargin = pos[i][1] - minY;
            wrap.addView(v, flp);
        }
        wrap.setTag(new int[]{minX, minY, Math.max(itemW, maxR - minX), Math.max(itemH, maxB - minY)});
        return wrap;
    }

    /**
     * Depends on the int[4] tag that buildFan set on the same wrap.
     */
    private void placeFan(WindowManager.LayoutParams lp, FrameLayout wrap) {
        int[] bounds = (int[]) wrap.getTag();
        lp.x = bounds[0];
        lp.y = bounds[1];
        lp.width = bounds[2];
        lp.height = bounds[3];
    }

    /**
     * 上下空间足够时按扇形排列；否则在球的一侧竖直排列，放不下时压缩间距。
     */
    private int[][] layoutItems(int n, int ballCx, int ballCy, int screenW, int screenH,
                                int itemW, int itemH, int radius, int ballW) {
        // availUp and availDown are the vertical room past the ball centre, allowing for half an
        // item and a margin. Dividing each by the radius gives the sine of the steepest angle the
        // arc can reach that way. A fan needs at least 28° of arc and a chord of at least 52 dp
        // between neighbours. With room both ways, the arc is 180°, and five items are 45° apart
        // with a chord of 2·76·sin 22.5° ≈ 58 dp, so they fan. With the ball at the top edge the
        // arc is 90°, the chord is about 30 dp, and the items form a column.
        int margin = ScriptUtils.dpToPx(service, 6);
        boolean onRight = ballCx > screenW / 2.0;
        double availUp = Math.max(0, ballCy - itemH / 2.0 - margin);
        double availDown = Math.max(0, screenH - ballCy - itemH / 2.0 - margin);
        double upSin = radius > 0 ? clamp(availUp / radius, 0, 1) : 0;
        double downSin = radius > 0 ? clamp(availDown / radius, 0, 1) : 0;
        double upDeg = Math.toDegrees(Math.asin(upSin));
        double downDeg = Math.toDegrees(Math.asin(downSin));
        double arc = upDeg + downDeg;
        boolean canFan = n <= 1 || arc >= 28;
        if (canFan && n > 1) {
            double step = arc / (n - 1);
            if (Math.sin(Math.toRadians(step) / 2.0) * (radius * 2.0) < ScriptUtils.dpToPx(service, 52)) {
                canFan = false;
            }
        }

        int[][] out = new int[n][2];
        if (canFan) {
            // Screen y grows downward, so negative angles point up. On the left the sweep runs
            // clockwise from -upDeg toward +downDeg. On the right it runs from 180-downDeg, below
            // and to the left, up to 180+upDeg. A single item sits mid-arc, so with a full arc it
            // lands straight right of the ball, or straight left when the ball is on the right.
            double start = onRight ? 180.0 - downDeg : -upDeg;
            for (int i = 0; i < n; i++) {
                double a = n == 1 ? arc / 2.0 + start : i * arc / (n - 1) + start;
                double rad = Math.toRadians(a);
                int x = (int) Math.round(Math.cos(rad) * radius + ballCx - itemW / 2.0);
                int y = (int) Math.round(Math.sin(rad) * radius + ballCy - itemH / 2.0);
                // Keeps each item inside the screen margins. Math.max stops the upper bound from
                // falling below the lower one when the screen is narrower than an item plus its
                // margins.
                out[i][0] = clampInt(x, margin, Math.max(margin, screenW - itemW - margin));
                out[i][1] = clampInt(y, margin, Math.max(margin, screenH - itemH - margin));
            }
            return out;
        }

        // 直线排列，紧贴球侧
        int gap = ScriptUtils.dpToPx(service, 8);
        // If the column is taller than the screen, the gap shrinks evenly to fit. With usableH
        // 700, itemH 124, five items and a gap of 24, the total is 716, so the gap becomes
        // (700-620)/4 = 20 and the total is 700.
        int usableH = Math.max(itemH, screenH - margin * 2);
        int totalH = n * itemH + Math.max(0, n - 1) * gap;
        if (n > 1 && totalH > usableH) {
            gap = Math.max(0, (usableH - n * itemH) / (n - 1));
            totalH = n * itemH + Math.max(0, n - 1) * gap;
        }
        // The column goes on the side of the ball that faces the screen centre, one gap away from
        // it.
        int x = onRight ? service.ballX() - gap - itemW : service.ballX() + ballW + gap;
        x = clampInt(x, margin, Math.max(margin, screenW - itemW - margin));
        // The column is centred on the ball vertically, then moved back inside the margins.
        int startY = ballCy - totalH / 2;
        startY = clampInt(startY, margin, Math.max(margin, screenH - totalH - margin));
        for (int i = 0; i < n; i++) {
            out[i][0] = x;
            out[i][1] = clampInt(startY + i * (itemH + gap), margin, Math.max(margin, screenH - itemH - margin));
        }
        return out;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static int clampInt(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Fixed dp sizes converted to pixels. The fan checks in layoutItems are worked out against
     * these values.
     */
    private int fanRadius() {
        return ScriptUtils.dpToPx(service, 76);
    }

    private int fanItemWidth() {
        return ScriptUtils.dpToPx(service, 48);
    }

    private int fanItemHeight() {
        return ScriptUtils.dpToPx(service, 62);
    }

    /**
     * Builds a column with a round icon and an optional one-line label. An icon name that cannot
     * be resolved falls back to "close". The drawable is mutated before tinting so the colour
     * filter does not change other drawables that share its state.
     */
    private View makeItemView(FloatMenuItem item) {
        LinearLayout col = new LinearLayout(service);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setClickable(true);
        col.setFocusable(true);

        int fillColor = menuFillColor(item);
        int iconColor = menuIconTint(item, fillColor);

        ImageView iconView = new ImageView(service);
        int iconBox = ScriptUtils.dpToPx(service, 40);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconBox, iconBox);
        iconView.setLayoutParams(iconLp);
        int pad = ScriptUtils.dpToPx(service, 11);
        iconView.setPadding(pad, pad, pad, pad);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setBackground(menuBackground(fillColor));

        Drawable icon = FloatMenuIcons.load(service, item.icon);
        if (icon == null) {
            icon = FloatMenuIcons.load(service, "close");
        }
        if (icon != null) {
            icon = icon.mutate();
            icon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        }
        iconView.setImageDrawable(icon);
        col.addView(iconView);

        if (item.label != null && !item.label.isEmpty()) {
            TextView label = new TextView(service);
            label.setText(item.label);
            label.setTextColor(0xFFFFFFFF);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            label.setShadowLayer(2f, 0f, 1f, 0x8C000000);
            LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelLp.topMargin = ScriptUtils.dpToPx(service, 3);
            col.addView(label, labelLp);
        }

        col.setOnClickListener(v -> onItemClick(item));
        return col;
    }

    private Drawable menuBackground(int fillColor) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(fillColor);
        bg.setStroke(Math.max(1, ScriptUtils.dpToPx(service, 1)), 0x1A000000);
        return bg;
    }

    /**
     * An empty or unparseable background uses the fixed default fill.
     */
    private int menuFillColor(FloatMenuItem item) {
        if (item.background == null || item.background.isEmpty()) {
            return 0xFFF5F5F5;
        }
        try {
            return Color.parseColor(item.background);
        } catch (Exception ignored) {
            return 0xFFF5F5F5;
        }
    }

    /**
     * Two exact fill colours get a matching tint of their own. Any other fill, the default
     * included, gets the same fixed tint.
     */
    private int menuIconTint(FloatMenuItem item, int fillColor) {
        if (fillColor == 0xFFFFE8E6) {
            return 0xFFC62828;
        }
        if (fillColor == 0xFFE8F5E9) {
            return 0xFF2E7D32;
        }
        return 0xFF515151;
    }

    /**
     * Closes the menu without the reopen delay, then starts the callback.
     */
    void onItemClick(FloatMenuItem item) {
        collapse();
        invokeJs(item);
    }

    /**
     * Looks for a callback in this order: item.onTap, handlers by id, handlers by onTapName, then
     * a function named onTapName in handlerScope. The scope is read now, so a clearRuntime after
     * the tap does not change this call's scope.
     */
    private void invokeJs(FloatMenuItem item) {
        Callable fn = item.onTap;
        if (fn == null && item.id != null) {
            fn = handlers.get(item.id);
        }
        if (fn == null && item.onTapName != null && !item.onTapName.isEmpty()) {
            fn = handlers.get(item.onTapName);
            if (fn == null) {
                fn = functionOnScope(item.onTapName);
            }
        }
        if (fn == null) {
            Log.w("FloatMenu", "菜单项未绑定回调: id=" + item.id
                    + (item.onTapName == null || item.onTapName.isEmpty() ? "" : ", onTap=" + item.onTapName));
            return;
        }
        Scriptable scope = handlerScope;
        Callable finalFn = fn;
        BackgroundExecutor.execute(() -> runJsCallback(scope, finalFn, item));
    }

    /**
     * Enters a Rhino context on the worker thread in interpreted mode. The scope and this are both
     * handlerScope, or a fresh standard scope if it is null, and the item id is the only argument.
     * Failures are logged and sent to the console queue, and the context is always exited.
     */
    public void runJsCallback(Scriptable handlerScope, Callable fn, FloatMenuItem item) {
        Context cx = Context.enter();
        try {
            cx.setInterpretedMode(true);
            Scriptable scope = handlerScope != null ? handlerScope : cx.initStandardObjects();
            fn.call(cx, scope, scope, new Object[]{item.id});
        } catch (Exception e) {
            Log.e("FloatMenu", "菜单回调失败", e);
            QueueService.queueOffer(service, ConsoleCode.ERROR, "悬浮菜单回调失败：" + e.getMessage());
        } finally {
            Context.exit();
        }
    }

    /**
     * ScriptableObject.getProperty also searches the prototype chain. A property that is not
     * callable yields null.
     */
    private Callable functionOnScope(String name) {
        if (handlerScope == null || name == null || name.isEmpty()) {
            return null;
        }
        Object fn = ScriptableObject.getProperty(handlerScope, name);
        if (fn instanceof Callable) {
            return (Callable) fn;
        }
        return null;
    }

    /**
     * A missing value becomes "". Anything else goes through JavaScript string conversion, so the
     * number 3 becomes "3".
     */
    public static String jsString(Scriptable scope, String key) {
        Object v = ScriptableObject.getProperty(scope, key);
        if (missingJs(v)) {
            return "";
        }
        return Context.toString(v);
    }

    /**
     * A real Boolean is returned as it is. Any other value is true only when its string form
     * equals "true" in any case, so "TRUE" is true and 1 is false.
     */
    public static boolean jsBoolean(Scriptable scope, String key, boolean defaultValue) {
        Object v = ScriptableObject.getProperty(scope, key);
        if (missingJs(v)) {
            return defaultValue;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return "true".equalsIgnoreCase(String.valueOf(v));
    }

    /**
     * Treats null, undefined and a property that does not exist as missing.
     */
    private static boolean missingJs(Object v) {
        return v == null
                || v instanceof Undefined
                || v == Scriptable.NOT_FOUND;
    }
}

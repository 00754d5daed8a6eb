/*
 * Connects a script page's layout box to a renderer host and keeps it repainted. bind loads the
 * page, builds its scope and attaches a session, then walks up the box's ancestors to find the
 * scroll view, the sticky top and bottom boxes, the overlay and the refresh bar. The host's patch
 * and refresh calls merge their changes into one posted main-thread repaint, which either patches
 * the changed keys or renders everything, then restores the scroll offset. The overlay is moved
 * into the activity's decor view; the pause, resume, drop and release methods manage it, and
 * release tears down the session that bind created.
 */
package top.ralravex.script.v2;

import androidx.core.view.ViewCompat;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import top.ralravex.script.R;
import top.ralravex.script.func.ScriptUtils;

public final class V2PageBinder {

    private V2PageBinder() {
    }

    /**
     * The largest offset is the child height plus both paddings minus the view height, never below
     * 0. For example, a 1000px child in a 600px view with no padding gives 400, so y=500 becomes
     * 400 and y=-5 becomes 0. The scroll pad is reset before the heights are read.
     */
    public static void clampScroll(NestedScrollView scroll, int y) {
        V2Focus.resetScrollPad(scroll);
        int max = 0;
        if (scroll.getChildCount() > 0) {
            int content = scroll.getChildAt(0).getHeight() + scroll.getPaddingBottom() - scroll.getHeight();
            max = Math.max(0, content + scroll.getPaddingTop());
        }
        scroll.scrollTo(0, Math.min(Math.max(0, y), max));
    }

    /**
     * Unwraps the ContextWrapper chain until an Activity turns up. It returns null when the chain
     * ends at a context that is not a wrapper.
     */
    public static Activity activityOf(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * The refresh layout and child arguments are ignored. Used as the child-scroll-up callback, it
     * lets the pull gesture start only when the scroll view sits at the top.
     */
    public static boolean hasScrolled(NestedScrollView scroll, SwipeRefreshLayout sly, View ptr) {
        return scroll.getScrollY() > 0;
    }

    /**
     * session.host is assigned before the first render, because paintNow only proceeds while
     * session.host is this host. uiData reads session.data on every call rather than capturing it.
     * formValues is a fresh object for each bind.
     */
    public static V2Ui.Session bind(LinearLayout box, Context context, String id, String homeDir) {
        V2Page page = V2PageLoader.load(context, id);
        JsonObject scope = V2PageRuntime.buildScope(context, homeDir);
        JsonObject data = new JsonObject();
        V2Ui.Session session = V2Ui.attach(id);
        NestedScrollView scroll = findParent(box, NestedScrollView.class);
        LinearLayout top = findLayout(box, R.id.id_page2_top_box);
        LinearLayout bottom = findLayout(box, R.id.id_page2_bottom_box);
        FrameLayout overlay = findOverlay(box);
        liftOverlay(overlay, context);
        // Single-element arrays let the anonymous host mutate this state. It is only touched on
        // the main thread, because patch re-posts itself there.
        boolean[] queued = {false};
        boolean[] fullPaint = {false};
        Set<String> changed = new HashSet<>();
        session.host = new V2PageRenderer.Host() {
            @Override public Context context() { return context; }
            @Override public V2Page page() { return page; }
            @Override public JsonObject scope() { return scope; }
            @Override public JsonObject uiData() { return session.data; }
            @Override public JsonObject formValues() { return data; }
            @Override public V2Ui.Session session() { return session; }
            @Override public LinearLayout stickyTop() { return top; }
            @Override public LinearLayout stickyBottom() { return bottom; }
            @Override public FrameLayout overlay() { return overlay; }
            @Override public NestedScrollView scroll() { return scroll; }
            @Override public void patch(Set<String> keys) {
                // Page and component scripts patch from their own threads. The flags, the key set
                // and box.post belong to the main thread: a post from another thread while the box
                // is being attached is lost, and the page would never repaint again.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(() -> patch(keys));
                    return;
                }
                // A null or empty key set, or a full paint already pending, forces a full repaint.
                // Otherwise keys accumulate, so patch({"a"}) then patch({"b"}) before the post
                // runs yields one repaint with {a, b}.
                if (keys == null || keys.isEmpty() || fullPaint[0]) fullPaint[0] = true;
                else changed.addAll(keys);
                schedule();
            }
            @Override public void refresh() {
                fullPaint[0] = true;
                schedule();
            }
            // Coalesces pending patches into a single posted repaint.
            private void schedule() {
                if (queued[0]) return;
                queued[0] = true;
                // The flags and keys are copied and cleared before repainting. Patches raised
                // during the repaint then queue a fresh pass instead of being wiped.
                box.post(() -> {
                    queued[0] = false;
                    boolean full = fullPaint[0];
                    HashSet<String> dirty = new HashSet<>(changed);
                    fullPaint[0] = false;
                    changed.clear();
                    repaint(box, this, scroll, full, dirty);
                });
            }
        };
        // Page JS starts only after the first render, and pull-to-refresh and the index bar are
        // configured after that.
        V2PageEvents.attach(scroll, session);
        V2Focus.sink(scroll);
        V2Focus.sink(box);
        V2Focus.prepareScroll(scroll);
        V2PageRenderer.render(box, session.host);
        startPageJs(context, page, session, scope);
        bindPullRefresh(box, scroll, session, page);
        V2Widgets.lockIndexBarViewport(scroll, box);
        return session;
    }

    /**
     * Without page JS nothing would ever end the refresh, so the spinner is stopped right away.
     */
    public static void emitPullDown(V2Ui.Session session, SwipeRefreshLayout refresh) {
        V2PageJs js = session != null ? session.pageJs : null;
        if (js != null) js.emit(V2PageJs.Phase.PULL_DOWN);
        else refresh.setRefreshing(false);
    }

    private static void bindPullRefresh(LinearLayout box, NestedScrollView scroll, V2Ui.Session session, V2Page page) {
        SwipeRefreshLayout refresh = findRefreshBar(box);
        if (refresh == null) return;
        boolean enabled = page != null && page.enablePullDownRefresh();
        refresh.setColorSchemeColors(V2Theme.primary(box.getContext()));
        refresh.setEnabled(enabled);
        if (scroll != null) {
            // While pull-to-refresh is on, nested scrolling and the overscroll glow are turned off
            // on the scroll view.
            ViewCompat.setNestedScrollingEnabled(scroll, !enabled);
            scroll.setOverScrollMode(enabled ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            refresh.setOnChildScrollUpCallback((parent, child) -> hasScrolled(scroll, parent, child));
        }
        if (!enabled) {
            refresh.setRefreshing(false);
            refresh.setOnRefreshListener(null);
            return;
        }
        // Turning off clipping on the refresh layout and its parent lets the refresh indicator
        // draw outside their bounds.
        ViewParent parent = refresh.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).setClipChildren(false);
            ((ViewGroup) parent).setClipToPadding(false);
        }
        refresh.setClipChildren(false);
        refresh.setClipToPadding(false);
        refresh.setOnRefreshListener(() -> emitPullDown(session, refresh));
    }

    public static void repaint(LinearLayout box, V2PageRenderer.Host render, NestedScrollView scroll, boolean fullRender, HashSet<String> changed) {
        paintNow(box, render, scroll, fullRender, changed);
    }

    /**
     * Skips the repaint if the box is detached or the session's host has been replaced or cleared,
     * for example by release. This turns stale posted repaints into no-ops. If the renderer's
     * patch returns false, it falls back to a full render. The scroll offset is saved before
     * painting and posted back afterwards.
     */
    private static void paintNow(LinearLayout box, V2PageRenderer.Host host, NestedScrollView scroll, boolean fullRender, Set<String> changed) {
        if (!box.isAttachedToWindow()) return;
        if (host.session() == null || host.session().host != host) return;
        int y = scroll != null ? scroll.getScrollY() : 0;
        if (fullRender || changed == null || changed.isEmpty() || !V2PageRenderer.patch(host, changed)) {
            V2PageRenderer.render(box, host);
        }
        V2Focus.resetScrollPad(scroll);
        V2TitleBar.refresh(host.session());
        V2Widgets.lockIndexBarViewport(scroll, box);
        if (scroll != null) scroll.post(new DeferredCall(scroll, y, 1));
    }

    /**
     * Removes the overlay from whatever parent holds it, which is the decor view after
     * liftOverlay.
     */
    public static void dropOverlay(V2Ui.Session session) {
        if (session == null || session.host == null) return;
        View o = session.host.overlay();
        if (o == null) return;
        ViewParent p = o.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(o);
    }

    private static LinearLayout findLayout(View view, int id) {
        View v = findView(view, id);
        return v instanceof LinearLayout ? (LinearLayout) v : null;
    }

    private static FrameLayout findOverlay(View view) {
        View v = findView(view, R.id.page2_overlay);
        return v instanceof FrameLayout ? (FrameLayout) v : null;
    }

    /**
     * Returns the nearest ancestor of the given type; the view itself is never checked.
     */
    private static <T> T findParent(View view, Class<T> type) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (type.isInstance(parent)) return type.cast(parent);
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * An enclosing SwipeRefreshLayout is preferred; otherwise the bar is looked up by id.
     */
    private static SwipeRefreshLayout findRefreshBar(View view) {
        SwipeRefreshLayout bar = findParent(view, SwipeRefreshLayout.class);
        if (bar != null) return bar;
        View v = findView(view, R.id.page2_refresh_bar);
        return v instanceof SwipeRefreshLayout ? (SwipeRefreshLayout) v : null;
    }

    /**
     * Searches the subtree of each ancestor, starting at the direct parent, so the nearest
     * ancestor containing a match wins. Siblings can therefore be found.
     */
    private static View findView(View view, int id) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View found = ((View) parent).findViewById(id);
            if (found != null) return found;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Reparents the overlay into the window's decor view at full size with 24dp elevation. The
     * system-bar flag is added on every call, even when the overlay is already in place and the
     * method returns early.
     */
    public static void liftOverlay(FrameLayout overlay, Context context) {
        Activity activity = activityOf(context);
        if (overlay == null || activity == null || activity.getWindow() == null) return;
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (overlay.getParent() == content) return;
        ViewParent parent = overlay.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(overlay);
        overlay.setFitsSystemWindows(false);
        overlay.setClipToPadding(false);
        overlay.setClipChildren(false);
        ViewCompat.setElevation(overlay, ScriptUtils.dpToPx(context, 24));
        content.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public static void pauseOverlay(V2Ui.Session session) {
        FrameLayout o = overlayOf(session);
        if (o == null) return;
        o.setClickable(false);
        o.setVisibility(View.GONE);
    }

    /**
     * WebViews and the host are destroyed first. The sticky boxes are captured before session.host
     * is nulled, because they are reachable only through the host. Clearing the host also disables
     * any repaint still queued.
     */
    public static void release(V2Ui.Session session, LinearLayout root) {
        if (session == null) return;
        if (root != null) V2PageRenderer.destroyWebViews(root);
        V2PageRenderer.destroyHost(session.host);
        FrameLayout overlay = overlayOf(session);
        if (overlay != null) {
            overlay.removeAllViews();
            overlay.setVisibility(View.GONE);
            overlay.setClickable(false);
        }
        LinearLayout top = session.host == null ? null : session.host.stickyTop();
        LinearLayout bottom = session.host == null ? null : session.host.stickyBottom();
        V2Include.closeTree(session);
        if (session.pageJs != null) session.pageJs.close();
        else V2Ui.detach(session);
        session.host = null;
        if (root != null) root.removeAllViews();
        if (top != null) {
            top.removeAllViews();
            top.setBackgroundColor(Color.TRANSPARENT);
            top.setVisibility(View.GONE);
        }
        if (bottom != null) {
            bottom.removeAllViews();
            bottom.setBackgroundColor(Color.TRANSPARENT);
            bottom.setVisibility(View.GONE);
        }
    }

    private static FrameLayout overlayOf(V2Ui.Session session) {
        return session == null || session.host == null ? null : session.host.overlay();
    }

    public static void resumeOverlay(V2Ui.Session session) {
        FrameLayout overlay = overlayOf(session);
        if (overlay != null) V2PageRenderer.syncOverlay(overlay);
    }

    /**
     * Nothing starts when the page has no script. params is the scope's "params" object, or an
     * empty object when it is missing or not an object.
     */
    private static void startPageJs(Context context, V2Page page, V2Ui.Session session, JsonObject scope) {
        if (page == null || page.getJs().isEmpty()) return;
        JsonObject params = scope != null && scope.has("params") && scope.get("params").isJsonObject() ? scope.getAsJsonObject("params") : new JsonObject();
        session.pageJs = new V2PageJs(context, session, page.getJs(), params);
        session.pageJs.start();
    }
}

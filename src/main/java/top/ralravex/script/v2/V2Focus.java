/*
 * Keeps text input usable inside scrolling pages. On a touch-down it decides whether the keyboard
 * should go away, then hides it and parks focus on a container. It also scrolls the focused
 * editor, or its tagged wrapper, into view with edge margins. onTouch links hit testing (inside,
 * hit, wrapOf, editorOf) to hide, blur and resetScrollPad. prepareScroll registers one
 * global-layout listener per NestedScrollView, kept in a weak map, so each layout pass runs
 * editorVisible, then ensureVisible, then scrollFocused, which may enlarge bottom padding through
 * ensureScrollRoom until resetScrollPad restores the base.
 */
package top.ralravex.script.v2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;

import top.ralravex.script.func.ScriptUtils;

import java.util.WeakHashMap;

/** 焦点、滚动、点击外收起：把焦点从输入框交出（park）、布局稳定后把焦点框滚入可视区域（ensureVisible）、判定触点应否收起键盘。纯 UI，不碰业务。 */
public final class V2Focus {

    /** v2 输入包裹层的固定 tag（命中检测靠它找包裹层）。 */
    static final String INPUT_WRAP_TAG = "v2-input-wrap";

    /** 焦点停靠容器的子视图焦点策略：容器先于子视图取焦点。 */
    static final int PARK_FOCUSABILITY = ViewGroup.FOCUS_BEFORE_DESCENDANTS;

    /** 焦点框与滚动可视区上下边缘保留的留白。 */
    private static final int FOCUS_EDGE_PAD_DP = 12;

    /** 滚动容器默认下方空间，不额外预留底部空白。 */
    private static final int BASE_SCROLL_PAD_DP = 0;

    /** 防重复的通用标记值。 */
    private static final Object SCROLL_WATCH_TAG = new Object();

    /** 每个滚动容器对应的布局监听，用于键盘弹出后的滚动调整。 */
    private static final WeakHashMap<NestedScrollView, ViewTreeObserver.OnGlobalLayoutListener> SCROLL_IME = new WeakHashMap<>();

    private V2Focus() {}

    /**
     * 清除焦点：先阻断容器子视图取焦点，清掉原焦点后把焦点交给容器自身。
     */
    public static void blur(View holder, ViewGroup host) {
        if (host != null) {
            // Blocking descendants before clearFocus means no child of host can pick focus back up
            // while the holder is letting go of it.
            host.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        if (holder != null) {
            holder.clearFocus();
        }
        if (host != null) {
            // sink switches host to FOCUS_BEFORE_DESCENDANTS and makes it focusable, lifting the
            // block set above, so requestFocus lands on host itself rather than on a child.
            sink(host);
            host.requestFocus();
        }
    }

    /**
     * 判定触点是否应收起键盘：需要收起且触点不在当前输入框、其包裹层或其它输入框上。
     */
    public static boolean shouldClear(boolean imeVisible, boolean underEd, boolean underWrap, boolean underPark) {
        // onTouch always passes true for imeVisible, so there the result depends only on the three
        // hit flags: any one of them being true keeps the keyboard.
        return imeVisible && !underEd && !underWrap && !underPark;
    }

    /** 取窗口底部被遮挡区域的像素高度（视为键盘高度）；低于阈值时返回 0。 */
    public static int keyboardHeightPx(View any) {
        if (any == null) return 0;
        View root = any.getRootView();
        if (root == null) return 0;
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        int total = root.getHeight();
        if (total <= 0) return 0;
        // Intrusion is how far the visible frame's bottom sits above the root's bottom edge.
        int intrusion = total - frame.bottom;
        // Threshold is the larger of 80 dp and a seventh of the root height; with a 2400 px root
        // the seventh is 342, so an intrusion of 300 returns 0 unless 80 dp converts to 300 px or
        // less.
        int threshold = Math.max(ScriptUtils.dpToPx(any.getContext(), 80), total / 7);
        return intrusion >= threshold ? intrusion : 0;
    }

    /** 按目标滚动位置调整滚动容器底部留白，保证内容不足时也能滚到该位置。 */
    private static void ensureScrollRoom(NestedScrollView scroll, int needScrollY, int visH) {
        View inner = (scroll.getChildCount() > 0) ? scroll.getChildAt(0) : null;
        if (inner == null) return;
        int base = ScriptUtils.dpToPx(scroll.getContext(), BASE_SCROLL_PAD_DP);
        // Padding needed is how far needScrollY plus the visible height overshoots the child, kept
        // between base and base plus visH; with base 0, child 1000, visH 800 and needScrollY 400
        // it is 1200 - 1000 = 200.
        int target = Math.min(
            Math.max(base, (needScrollY + visH) - inner.getHeight()),
            base + Math.max(visH, 1));
        // Padding is only rewritten when it differs from the target.
        if (target != scroll.getPaddingBottom()) {
            scroll.setPadding(scroll.getPaddingLeft(), scroll.getPaddingTop(),
                scroll.getPaddingRight(), target);
        }
    }

    /**
     * The one-argument form always uses the delayed re-runs.
     */
    public static void ensureVisible(View anchor) {
        ensureVisible(anchor, true);
    }

    /** 将焦点框滚入可视区域；animate 为 true 时延迟再补两次。 */
    public static void ensureVisible(View anchor, boolean animate) {
        // A detached view has no on-screen position to scroll to.
        if (anchor == null || !anchor.isAttachedToWindow()) return;
        NestedScrollView scroll = findScroll(anchor);
        if (scroll == null) {
            // Without a NestedScrollView ancestor it falls back to asking the parents to show the
            // view's whole bounds immediately.
            anchor.post(() -> anchor.requestRectangleOnScreen(
                new Rect(0, 0, anchor.getWidth(), anchor.getHeight()), true));
            return;
        }
        Runnable run = () -> scrollFocused(scroll, anchor);
        // Posting runs the scroll after the current layout pass; the re-runs at 120 and 320 ms
        // recheck the position after later layout changes, and scrollFocused returns early once
        // focus has moved or nothing needs to move.
        anchor.post(run);
        if (animate) {
            anchor.postDelayed(run, 120L);
            anchor.postDelayed(run, 320L);
        }
    }

    /** 找到视图的第一个 NestedScrollView 祖先。 */
    private static NestedScrollView findScroll(View from) {
        ViewParent p = (from == null) ? null : from.getParent();
        // The walk ends at the first parent that is not a View, so the nearest NestedScrollView
        // ancestor wins and null means none exists.
        while (p instanceof View) {
            if (p instanceof NestedScrollView) return (NestedScrollView) p;
            p = p.getParent();
        }
        return null;
    }

    /**
     * 直接收起系统软键盘：通过 InputMethodManager 的 hideSoftInputFromWindow。
     */
    public static void hide(View view) {
        if (view == null) return;
        Context context = view.getContext();
        if (context == null) return;
        Object service = context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The instanceof check also rejects a null service.
        if (!(service instanceof InputMethodManager)) return;
        InputMethodManager imm =
            (InputMethodManager) service;
        IBinder token = view.getWindowToken();
        // A view that is not attached has no window token, so there is no window to hide input
        // from.
        if (token == null) return;
        imm.hideSoftInputFromWindow(token, 0);
    }

    /** 递归取触点下最上层可见控件。未命中返回 null。 */
    public static View hit(View root, int rawX, int rawY) {
        if (root == null || root.getVisibility() != View.VISIBLE || !inside(root, rawX, rawY)) {
            return null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are scanned from last to first so later, drawn-on-top children win, and the
            // first child hit is returned.
            for (int i = group.getChildCount() - 1; i >= 0; --i) {
                View sub = hit(group.getChildAt(i), rawX, rawY);
                if (sub != null) return sub;
            }
        }
        // Reached when no child contains the point, so the group itself is the deepest hit.
        return root;
    }

    /** 屏幕坐标是否落在可见视图范围内。 */
    public static boolean inside(View v, int rawX, int rawY) {
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        int[] pos = new int[2];
        v.getLocationOnScreen(pos);
        // The range is half-open: a view at x = 100 with width 50 covers raw x 100 through 149.
        return rawX >= pos[0] && rawY >= pos[1] && rawX < pos[0] + v.getWidth() && rawY < pos[1] + v.getHeight();
    }

    /** 把仍有焦点的输入框（或其包裹层）滚入滚动容器的可视区，上下各留边距。 */
    static void scrollFocused(NestedScrollView scroll, View anchor) {
        // Checking isFocused makes delayed re-runs do nothing once the user has moved focus
        // elsewhere.
        if (scroll == null || anchor == null || !anchor.isFocused() || !scroll.isAttachedToWindow()) {
            return;
        }
        // Measuring the wrapper, when there is one, brings the whole decorated input into view and
        // not just the text field.
        View drawRoot = wrapOf(anchor);
        if (drawRoot == null) drawRoot = anchor;
        Rect r = new Rect();
        drawRoot.getDrawingRect(r);
        try {
            // offsetDescendantRectToMyCoords throws IllegalArgumentException when drawRoot is no
            // longer a descendant of scroll, in which case nothing is scrolled.
            scroll.offsetDescendantRectToMyCoords(drawRoot, r);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        int margin = ScriptUtils.dpToPx(anchor.getContext(), FOCUS_EDGE_PAD_DP);
        int childH = scroll.getHeight();
        if (childH <= 0) return;
        int top = scroll.getScrollY() + margin;
        int bottom = scroll.getScrollY() + childH - margin;
        // With scrollY 500, height 800 and a 36 px margin the band is 536 to 1264; r.bottom 1400
        // gives dy 136, r.top 450 gives -86, and the bottom edge is checked first.
        int dy = r.bottom > bottom
            ? (r.bottom - bottom)
            : (r.top < top ? (r.top - top) : 0);
        if (dy == 0) return;
        // The target is clamped at 0 because a scroll position cannot be negative.
        int targetY = Math.max(0, scroll.getScrollY() + dy);

        // Padding is widened first so the scroll range can reach targetY even when the content is
        // shorter.
        ensureScrollRoom(scroll, targetY, childH);
        // The horizontal delta brings scrollX back to 0.
        scroll.smoothScrollBy(0 - scroll.getScrollX(),
            targetY - scroll.getScrollY());
    }

    /**
     * Walks up from the view itself to its first EditText ancestor, returning null for null input
     * or when none is found.
     */
    public static EditText editorOf(View anchor) {
        View cur = anchor;
        while (cur != null) {
            if (cur instanceof EditText) return (EditText) cur;
            ViewParent p = cur.getParent();
            cur = (p instanceof View) ? (View) p : null;
        }
        return null;
    }

    /** 布局变化时若焦点在输入框上，把它滚入可视区域。 */
    static void editorVisible(NestedScrollView scroll) {
        if (!scroll.isAttachedToWindow()) return;
        View focus = scroll.findFocus();
        // animate is false because this runs on every layout pass, so the single post is enough.
        if (focus instanceof EditText) ensureVisible(focus, false);
    }

    /** 从焦点框沿父链取第一个设了 INPUT_WRAP_TAG 的包裹层，未命中返回 null。 */
    public static View wrapOf(View anchor) {
        // The search starts at the parent, so the anchor itself is never returned even if it
        // carries the tag.
        ViewParent p = (anchor == null) ? null : anchor.getParent();
        while (p instanceof View) {
            View cur = (View) p;
            if (INPUT_WRAP_TAG.equals(cur.getTag())) return cur;
            p = cur.getParent();
        }
        return null;
    }

    /** 外置触点入口：按下落在输入元素之外时收起键盘并释放焦点。 */
    public static void onTouch(Activity activity, MotionEvent ev) {
        // Only the initial press is considered, so moves and releases of the same gesture never
        // dismiss the keyboard.
        if (activity == null || ev == null
            || ev.getAction() != MotionEvent.ACTION_DOWN) return;

        View focused = activity.getCurrentFocus();
        // Without a focused EditText there is no keyboard session to close.
        if (!(focused instanceof EditText)) return;
        int rx = Math.round(ev.getRawX());
        int ry = Math.round(ev.getRawY());
        boolean underEd = inside(focused, rx, ry);
        boolean underWrap = inside(wrapOf(focused), rx, ry);
        View decor = (activity.getWindow() == null) ? null : activity.getWindow().getDecorView();
        View underReal = hit(decor, rx, ry);
        EditText underOtherEditor = editorOf(underReal);
        // Landing on a different editor keeps the keyboard, since focus is moving to another input
        // rather than leaving input.
        boolean underEditorSource = (underOtherEditor != null && underOtherEditor != focused);
        // true is passed because an EditText holds focus; keyboard visibility is not measured
        // here.
        if (!shouldClear(true, underEd, underWrap, underEditorSource)) return;

        NestedScrollView scroll = findScroll(focused);
        hide(focused);
        // The content view is preferred as focus host, with the decor view as fallback.
        View content = activity.findViewById(android.R.id.content);
        ViewGroup host = (content instanceof ViewGroup) ? (ViewGroup) content : null;
        if (host == null && decor instanceof ViewGroup) {
            host = (ViewGroup) decor;
        }
        blur(focused, host);
        // Drops any bottom padding ensureScrollRoom added while the editor was focused.
        resetScrollPad(scroll);
    }

    /** 设基础留白、注册布局监听、挂 attach/detach 处理；同一节点靠 tag 只注册一次。 */
    public static void prepareScroll(NestedScrollView scroll) {
        if (scroll == null) return;
        // Without clipping, content can draw into the extra bottom padding that ensureScrollRoom
        // adds.
        scroll.setClipToPadding(false);
        resetScrollPad(scroll);
        // The tag marks the view as prepared and replaces any tag it had; repeated calls only redo
        // the padding reset above.
        if (SCROLL_WATCH_TAG.equals(scroll.getTag())) return;
        scroll.setTag(SCROLL_WATCH_TAG);

        // A listener left in the map from earlier is removed from the observer before the new one
        // is registered.
        ViewTreeObserver.OnGlobalLayoutListener prev =
            SCROLL_IME.remove(scroll);
        if (prev != null) {
            ViewTreeObserver old = scroll.getViewTreeObserver();
            if (old.isAlive()) old.removeOnGlobalLayoutListener(prev);
        }
        ViewTreeObserver.OnGlobalLayoutListener layout = () -> editorVisible(scroll);
        SCROLL_IME.put(scroll, layout);
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(layout);

        scroll.addOnAttachStateChangeListener(
            new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removing before adding keeps the listener registered only once on the new
                    // observer.
                    ViewTreeObserver obs = v.getViewTreeObserver();
                    ViewTreeObserver.OnGlobalLayoutListener l =
                        SCROLL_IME.get(scroll);
                    // Restores the entry that a detach removed, reusing this same layout listener.
                    if (l == null) {
                        l = layout;
                        SCROLL_IME.put(scroll, l);
                    }
                    if (obs.isAlive() && l != null) {
                        obs.removeOnGlobalLayoutListener(l);
                        obs.addOnGlobalLayoutListener(l);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Detach drops the map entry and unregisters, so a detached view gets no
                    // layout callbacks.
                    ViewTreeObserver.OnGlobalLayoutListener l =
                        SCROLL_IME.remove(scroll);
                    ViewTreeObserver obs = v.getViewTreeObserver();
                    if (l != null && obs.isAlive()) obs.removeOnGlobalLayoutListener(l);
                }
            });
    }

    /** 把滚动容器底部留白复位到基础值。 */
    public static void resetScrollPad(NestedScrollView scroll) {
        if (scroll == null) return;
        int base = ScriptUtils.dpToPx(scroll.getContext(), BASE_SCROLL_PAD_DP);
        // Padding is only rewritten when it differs from the base.
        if (scroll.getPaddingBottom() != base) {
            scroll.setPadding(scroll.getPaddingLeft(), scroll.getPaddingTop(),
                scroll.getPaddingRight(), base);
        }
    }

    /** 让视图可接焦点，容器先于子视图取焦点，作为焦点停靠处。 */
    public static void sink(View host) {
        if (host == null) return;
        host.setFocusable(true);
        host.setFocusableInTouchMode(true);
        // Focus lands on the container itself before any child is offered it.
        if (host instanceof ViewGroup) {
            ((ViewGroup) host).setDescendantFocusability(PARK_FOCUSABILITY);
        }
    }
}

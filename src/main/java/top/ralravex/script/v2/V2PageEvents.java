/*
 * Turns Android touch and scroll input into JSON event objects and hands them to the session's
 * page script through `emitEvent`. `attach` puts a scroll listener and a `GestureDetector` on the
 * page `NestedScrollView`. Scrolling runs through `handleScroll`, which sends the page-level
 * scroll and reach events and then goes through the `ScrollBind` list that `watchScroll` fills, so
 * components get their own scroll and reach events. Gesture callbacks use `hitChild` to skip
 * touches on clickable descendants. Every payload starts from `pointerDetail`; `componentDetail`
 * adds the node id, type, field name, list scope and value to it.
 */
package top.ralravex.script.v2;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Pointer and scroll events: hit testing on the view tree, gestures, scroll listeners, and event detail builders. */
final class V2PageEvents {
    // ---- Pointer / touch / scroll ----
    private static final int SWIPE_MIN = 80;
    /**
     * A fling must move at least `SWIPE_MIN` pixels along its main axis and reach this velocity on
     * that axis, in pixels per second as `onFling` reports it, to count as a swipe.
     */
    private static final int SWIPE_VEL = 800;
    /**
     * A view counts as having reached an edge when it is within this many pixels of it.
     */
    private static final int REACH_PX = 120;
    /**
     * Shortest gap in milliseconds between two reach events for the same edge, so a fling that
     * stays near the edge does not fire the handler on every scroll step.
     */
    private static final long REACH_MS = 400;

    private V2PageEvents() {}

    /**
     * Same as the six-argument form with `live` set to false.
     */
    public static void commitChange(V2Ui.Session session, JsonObject node, JsonObject scope, String name, JsonElement value) {
        commitChange(session, node, scope, name, value, false);
    }

    public static boolean listensChange(JsonObject node, String name) {
        // True when a change would be noticed, either because the node is bound to a state name or
        // because it has an `onChange` handler; callers can use this to skip building a value.
        return (name != null && !name.isEmpty()) || hasEvent(node, "onChange");
    }

    public static void commitChange(V2Ui.Session session, JsonObject node, JsonObject scope, String name, JsonElement value, boolean live) {
        // The state write comes before the event, so the write has already happened when
        // `onChange` runs; an empty or null name skips the write but still emits.
        if (name != null && !name.isEmpty()) V2Ui.writeLive(session, name, value, live);
        emitChange(session, node, scope, value);
    }

    public static void emitChange(JsonObject node, JsonObject scope, JsonElement value) {
        emitChange(V2Ui.current(), node, scope, value);
    }

    public static void emitChange(V2Ui.Session session, JsonObject node, JsonObject scope, JsonElement value) {
        // Does nothing without a session, a page script or an `onChange` handler, so calling it on
        // any node is harmless.
        if (session == null || session.pageJs == null || !hasEvent(node, "onChange")) return;
        JsonObject event = componentDetail(node, scope, "change", null);
        // A null value leaves the key out of the payload instead of sending JSON null.
        if (value != null) event.add("value", value);
        session.pageJs.emitEvent(event, V2Style.str(node, "onChange"));
    }

    public static void emitNamed(JsonObject node, JsonObject scope, String type, MotionEvent event, String... handlers) {
        emitNamed(V2Ui.current(), node, scope, type, event, handlers);
    }

    public static void emitNamed(V2Ui.Session session, JsonObject node, JsonObject scope, String type, MotionEvent event, String... handlers) {
        if (session == null || session.pageJs == null || node == null) return;
        // The handler keys are a priority list: only the first key with a non-empty handler fires,
        // so at most one event is sent per call.
        for (String key : handlers) {
            String handler = V2Style.str(node, key);
            if (!handler.isEmpty()) {
                session.pageJs.emitEvent(componentDetail(node, scope, type, event), handler);
                return;
            }
        }
    }

    public static void watchScroll(View view, JsonObject node) {
        watchScroll(view, node, V2Ui.current());
    }

    /** Registers the view for component-level scroll events when the node has any scroll handler. */
    public static void watchScroll(View view, JsonObject node, V2Ui.Session session) {
        if (view == null || node == null) return;
        if (!hasEvent(node, "onScroll") && !hasEvent(node, "onReachBottom") && !hasEvent(node, "onReachTop")) return;
        // With a null session the view is never registered and gets no scroll events; a registered
        // bind is only read later by `emitComponentScroll`.
        if (session != null) session.scrollBinds.add(new ScrollBind(view, node));
    }

    public static JsonObject componentDetail(JsonObject node, JsonObject scope, String type, MotionEvent event) {
        // Starts from the pointer fields (type, plus x and y when there is a MotionEvent), then
        // adds the node and scope fields.
        JsonObject object = pointerDetail(type, event);
        if (node != null) {
            String id = V2Style.str(node, "id");
            if (!id.isEmpty()) object.addProperty("id", id);
            String component = V2Style.str(node, "type");
            if (!component.isEmpty()) object.addProperty("component", component);
            String name = V2Form.fieldKey(node, scope);
            if (!name.isEmpty()) object.addProperty("name", name);
        }
        if (scope != null) {
            if (scope.has("index")) object.add("index", scope.get("index"));
            if (scope.has("item")) {
                JsonElement item = scope.get("item");
                // A copy of the item goes into the payload, so changes to the payload object
                // cannot reach the scope's item; a null or JSON-null item is passed on as it is.
                object.add("item", item == null || item.isJsonNull() ? item : item.deepCopy());
            }
        }
        // Include the node's value: interpolated against the scope when it reads
        // as a non-empty string, copied as is otherwise. Skipped when the node has no "value".
        if (node != null && node.has("value") && !node.get("value").isJsonNull()) {
            String spec = V2Style.str(node, "value");
            if (!spec.isEmpty())
                object.addProperty("value", V2Expr.interpolate(spec, scope));
            else
                object.add("value", node.get("value"));
        }
        return object;
    }

    public static boolean hasEvent(JsonObject node, String... names) {
        if (node == null || names == null) return false;
        for (String name : names) if (!V2Style.str(node, name).isEmpty()) return true;
        return false;
    }

    /** Emits a page-level pointer event to the given handler names. */
    public static void emitPointerEvent(V2Ui.Session session, String type, MotionEvent event, String[] handlers) {
        emitPointer(session, type, event, handlers);
    }

    public static boolean forwardTouch(GestureDetector detector, View view, MotionEvent event) {
        return handleTouch(detector, view, event);
    }

    /** True when the touch landed on a clickable descendant of the page content. */
    public static boolean hitsClickable(NestedScrollView scroll, MotionEvent event) {
        return hitClickable(scroll, event);
    }

    /** Swipe detail payload: the pointer detail with type "swipe". */
    public static JsonObject swipeDetail(MotionEvent event) {
        return pointerDetail("swipe", event);
    }

    /** Installs the page-level scroll and gesture listeners on the page scroll view. */
    public static void attach(NestedScrollView scroll, V2Ui.Session session) {
        if (scroll == null || session == null) return;
        // Debounce times shared by the scroll listener: index 0 is the last page reachBottom and
        // index 1 the last reachTop. Both start at 0, so the first reach fires at once.
        long[] reachTimes = {0L, 0L};
        scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, x, y, oldX, oldY) ->
                dispatchScroll(session, reachTimes, view, x, y, oldX, oldY));
        GestureDetector detector = new GestureDetector(scroll.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onDoubleTap(MotionEvent event) {
                // A tap on a clickable descendant is left to that view, so a button press does not
                // also fire the page `onDoubleTap`.
                if (hitClickable(scroll, event)) return false;
                emitPointer(session, "doubleTap", event, "onDoubleTap");
                return false;
            }
            @Override public void onLongPress(MotionEvent event) {
                if (hitClickable(scroll, event)) return;
                emitPointer(session, "longPress", event, "onLongPress");
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                if (hitClickable(scroll, event)) return false;
                emitPointer(session, "tap", event, "onTap");
                return false;
            }
            @Override public boolean onFling(MotionEvent down, MotionEvent up, float vx, float vy) {
                if (down == null || up == null) return false;
                // Distance runs from the down event to the up event, so for a finger that moves up
                // the screen dy is negative and the result is "up".
                String dir = swipeDir(up.getX() - down.getX(), up.getY() - down.getY(), vx, vy);
                if (dir == null) return false;
                JsonObject object = pointerDetail("swipe", up);
                object.addProperty("direction", dir);
                // The page scroll offset goes into the payload, so a handler can react differently
                // at the top of the page than further down.
                object.addProperty("scrollY", scroll.getScrollY());
                // The specific direction handler comes before the generic `onSwipe` in the list
                // given to `emitEvent`.
                String[] names = switch (dir) {
                    case "up" -> new String[]{"onSwipeUp", "onSwipe"};
                    case "down" -> new String[]{"onSwipeDown", "onSwipe"};
                    case "left" -> new String[]{"onSwipeLeft", "onSwipe"};
                    default -> new String[]{"onSwipeRight", "onSwipe"};
                };
                if (session.pageJs != null) session.pageJs.emitEvent(object, names);
                return false;
            }
        });
        detector.setIsLongpressEnabled(true);
        // The listener only feeds the detector and returns false, so the scroll view keeps
        // scrolling and children still get their clicks.
        scroll.setOnTouchListener((view, event) -> forwardTouch(detector, view, event));
    }

    /** Scroll listener body used by {@link #attach}. */
    public static void dispatchScroll(V2Ui.Session session, long[] state, NestedScrollView scroll, int x, int y, int oldX, int oldY) {
        handleScroll(session, state, scroll, x, y, oldX, oldY);
    }

    /** Resolve a swipe direction from the travelled distance and velocities. */
    public static String swipeDir(float dx, float dy, float vx, float vy) {
        // Ties go to the vertical axis. Example: dx=30, dy=-150, vy=-1200 gives ay=150 ≥ ax=30,
        // 150 ≥ 80 and 1200 ≥ 800, so "up". If dy were only -60 it fails `SWIPE_MIN`, and the
        // horizontal test also fails because ax < ay, so null.
        float ax = Math.abs(dx), ay = Math.abs(dy);
        if (ay >= ax && ay >= SWIPE_MIN && Math.abs(vy) >= SWIPE_VEL) return dy < 0 ? "up" : "down";
        if (ax > ay && ax >= SWIPE_MIN && Math.abs(vx) >= SWIPE_VEL) return dx < 0 ? "left" : "right";
        return null;
    }

    /** A view registered for component-level scroll events, with per-side reach debounce times. */
    public static final class ScrollBind {
        final View view;
        final JsonObject node;
        /**
         * Times of the last reachBottom and reachTop for this view, both starting at 0. Keeping
         * one per view lets each view debounce apart from the others.
         */
        long lastBottom;
        long lastTop;
        public ScrollBind(View view, JsonObject node) { this.view = view; this.node = node; }
    }

    /** Descends to the deepest visible view under the point, topmost child first. */
    private static View hitChild(View parent, float x, float y) {
        if (!(parent instanceof ViewGroup group)) return parent;
        // Adding the group's own scroll offset turns the point into content coordinates before it
        // is compared with the children's layout bounds.
        x += group.getScrollX();
        y += group.getScrollY();
        // Goes from the last child back to the first, because later children draw on top; the
        // first visible child whose bounds hold the point wins.
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            View child = group.getChildAt(index);
            if (child.getVisibility() != View.VISIBLE) continue;
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                // The point is moved into the child's own coordinates. For example, x=150 in a
                // child whose left edge is at 100 becomes 50 for the next level.
                return hitChild(child, x - child.getLeft(), y - child.getTop());
            }
        }
        return parent;
    }

    private static boolean hitClickable(NestedScrollView scroll, MotionEvent event) {
        if (event == null) return false;
        View target = hitChild(scroll, event.getX(), event.getY());
        // The scroll view itself is excluded, so a touch that lands on no child never counts as
        // clickable.
        return target != null && target.isClickable() && target != scroll;
    }

    /**
     * Fan a scroll offset to every scroll listener whose view intersects the
     * viewport, and to reach-bottom / reach-top, debounced per side.
     */
    private static void emitComponentScroll(NestedScrollView scroll, V2Ui.Session session, int y, int oldY) {
        if (session == null || session.pageJs == null || session.scrollBinds.isEmpty()) return;
        int[] rect = new int[2];
        // Screen coordinates are used for both the viewport and each bound view, so views nested
        // at any depth are compared in the same space.
        scroll.getLocationOnScreen(rect);
        int viewTop = rect[1];
        int viewBottom = viewTop + scroll.getHeight();
        long now = System.currentTimeMillis();
        int[] vr = new int[2];
        for (ScrollBind bind : session.scrollBinds) {
            View view = bind.view;
            // A view with no parent is skipped, so its binding stays in the list but sends
            // nothing.
            if (view == null || view.getParent() == null) continue;
            view.getLocationOnScreen(vr);
            int top = vr[1];
            int bottom = top + view.getHeight();
            // The overlap test includes its edges, so a view whose bottom lies exactly on the
            // viewport top still gets `onScroll`.
            if (bottom >= viewTop && top <= viewBottom && hasEvent(bind.node, "onScroll")) {
                JsonObject event = componentDetail(bind.node, null, "scroll", null);
                event.addProperty("scrollY", y);
                event.addProperty("deltaY", y - oldY);
                session.pageJs.emitEvent(event, V2Style.str(bind.node, "onScroll"));
            }
            // Fires only while scrolling down, when the view's bottom is within `REACH_PX` of the
            // viewport bottom on either side, and at least `REACH_MS` after this view's last
            // reachBottom.
            if (y > oldY && Math.abs(bottom - viewBottom) <= REACH_PX && now - bind.lastBottom >= REACH_MS && hasEvent(bind.node, "onReachBottom")) {
                bind.lastBottom = now;
                emitNamed(session, bind.node, null, "reachBottom", null, "onReachBottom");
            }
            // The mirror case: scrolling up, with the view's top within `REACH_PX` of the viewport
            // top.
            if (y < oldY && Math.abs(top - viewTop) <= REACH_PX && now - bind.lastTop >= REACH_MS && hasEvent(bind.node, "onReachTop")) {
                bind.lastTop = now;
                emitNamed(session, bind.node, null, "reachTop", null, "onReachTop");
            }
        }
    }

    private static void emitPointer(V2Ui.Session session, String type, MotionEvent event, String... handlers) {
        if (session == null || session.pageJs == null) return;
        session.pageJs.emitEvent(pointerDetail(type, event), handlers);
    }

    private static JsonObject pointerDetail(String type, MotionEvent event) {
        JsonObject object = new JsonObject();
        object.addProperty("type", type);
        if (event != null) {
            // `getX` and `getY` are relative to the view that received the event, which for the
            // page gestures is the scroll view.
            object.addProperty("x", event.getX());
            object.addProperty("y", event.getY());
        }
        return object;
    }

    private static boolean handleTouch(GestureDetector detector, View view, MotionEvent event) {
        detector.onTouchEvent(event);
        return false; // never consume; let children/clicks handle too
    }

    private static void handleScroll(V2Ui.Session session, long[] state, NestedScrollView scroll, int x, int y, int oldX, int oldY) {
        // There is no null check on session here; `attach` refuses a null session before it
        // installs the listener.
        V2PageJs pageJs = session.pageJs;
        if (pageJs == null) return;
        JsonObject event = new JsonObject();
        event.addProperty("type", "scroll");
        event.addProperty("scrollX", x);
        event.addProperty("scrollY", y);
        event.addProperty("oldScrollX", oldX);
        event.addProperty("oldScrollY", oldY);
        event.addProperty("deltaY", y - oldY);
        // Page `onScroll` fires on every scroll change, with no debounce.
        pageJs.emitEvent(event, "onScroll");
        // Fan out to any scroll-observing components.
        emitComponentScroll(scroll, session, y, oldY);
        // Page length is the height of the scroll view's first child; with no child, the reach
        // checks are skipped.
        View content = scroll.getChildAt(0);
        if (content == null) return;
        long now = System.currentTimeMillis();
        // Bottom is reached when the visible bottom comes within `REACH_PX` of the content end.
        // Example: height 800, y=1100, content 2000 gives 1900 ≥ 1880, so it fires. Unlike the top
        // check, the scroll direction is not tested here.
        if (scroll.getHeight() + y >= content.getHeight() - REACH_PX && now - state[0] >= REACH_MS) {
            state[0] = now;
            JsonObject reach = new JsonObject();
            reach.addProperty("type", "reachBottom");
            reach.addProperty("scrollY", y);
            pageJs.emitEvent(reach, "onReachBottom");
        }
        // Top fires only while moving up to within `REACH_PX` of 0, so scrolling down from the top
        // never triggers it.
        if (y <= REACH_PX && oldY > y && now - state[1] >= REACH_MS) {
            state[1] = now;
            JsonObject reach = new JsonObject();
            reach.addProperty("type", "reachTop");
            reach.addProperty("scrollY", y);
            pageJs.emitEvent(reach, "onReachTop");
        }
    }
}

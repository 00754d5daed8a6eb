package top.ralravex.script.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import top.ralravex.script.js.V2UiNode;

/**
 * Component includes: a node {"type": "include", "component": "card", "props": {...}} (or a node
 * whose type names a component) renders components/card/component.json into a child session of
 * the page, with its own data, patching and component script (created / attached / detached).
 * The child session is kept across re-renders of the page under the include's id.
 */
public final class V2Include {

    private V2Include() {}

    /** Builds (or rebuilds) the include's view; the child session lives on in parent.children. */
    static View mount(JsonObject node, V2PageRenderer.Host parentHost, JsonObject scope, String spec) {
        Context ctx = parentHost.context();
        V2Ui.Session parent = V2PageRenderer.sessionOf(parentHost);
        String name = spec == null ? "" : spec.trim();
        V2Page page = name.isEmpty() ? null : V2PageLoader.loadComponent(ctx, name);
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        V2Style.applyLayout(box, V2Style.of(node), ctx);
        if (page == null || parent == null) {
            android.widget.TextView missing = new android.widget.TextView(ctx);
            missing.setText("找不到组件：" + name);
            missing.setTextColor(0xFFBA1A1A);
            box.addView(missing);
            return box;
        }
        String id = V2Expr.interpolate(V2Style.str(node, "id"), scope);
        if (id.isEmpty()) id = includeKey(parent, node, name);
        V2Ui.Session child = parent.children.get(id);
        if (child == null || !name.equals(child.pageId)) {
            if (child != null) close(child);
            child = V2Ui.spawn(parent, name);
            child.includeId = id;
            child.floatOverlay = parent.floatOverlay;
            child.floatId = parent.floatId;
            parent.children.put(id, child);
        }
        child.includeNode = node;
        if (TAKEN.isEmpty()) new Handler(Looper.getMainLooper()).post(TAKEN::clear);
        TAKEN.add(child);
        // Page data that the props read re-renders the page, which mounts the include again with
        // the fresh props below.
        for (String key : new String[]{"props", "data", "properties"}) {
            if (node.has(key)) parent.patch.structural.addAll(V2Expr.pathsIn(node.get(key).toString()));
        }
        JsonObject props = props(node, scope);
        JsonObject fresh = new JsonObject();
        synchronized (child) {
            for (String key : props.keySet()) {
                if (!child.data.has(key) || !props.get(key).equals(child.data.get(key))) fresh.add(key, props.get(key));
            }
            for (String key : fresh.keySet()) child.data.add(key, fresh.get(key));
        }
        JsonObject childScope = parentHost.scope() == null ? new JsonObject() : parentHost.scope().deepCopy();
        childScope.add("props", props);
        IncludeHost host = new IncludeHost(box, parentHost, child, page, childScope);
        child.host = host;
        V2Ui.syncScope(child);
        V2PageRenderer.render(box, host);
        if (child.pageJs == null && !page.getJs().isEmpty()) {
            child.pageJs = new V2PageJs(ctx, child, page.getJs(), props, true);
            child.pageJs.start();
            child.appeared = !V2PageRenderer.isHidden(node, scope);
            if (child.appeared) child.pageJs.emit(V2PageJs.Phase.RESUME);
        } else if (child.pageJs != null && fresh.size() > 0) {
            child.pageJs.syncPageDataFromSession();
        }
        return box;
    }

    /** Children mounted in the running render pass; emptied once the pass is over. */
    private static final Set<V2Ui.Session> TAKEN = new HashSet<>();

    /**
     * A key for an include without an id: that of a child of an equal node not yet mounted in this
     * pass (the renderer passes a fresh copy of the node each time), otherwise a free name#n.
     */
    private static String includeKey(V2Ui.Session parent, JsonObject node, String name) {
        for (V2Ui.Session c : parent.children.values()) {
            if (c.includeNode != null && same(c.includeNode, node) && !TAKEN.contains(c)) return c.includeId;
        }
        int n = parent.children.size();
        while (parent.children.containsKey(name + "#" + n)) n++;
        return name + "#" + n;
    }

    /** The include's props: "props" / "data" / "properties", interpolated with the page scope. */
    private static JsonObject props(JsonObject node, JsonObject scope) {
        for (String key : new String[]{"props", "data", "properties"}) {
            if (node.has(key) && node.get(key).isJsonObject()) {
                JsonElement resolved = V2Expr.interpolateTree(node.get(key), scope);
                if (resolved != null && resolved.isJsonObject()) return resolved.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    /** Sends a lifecycle phase to every included component below session (attached / detached). */
    public static void emitTree(V2Ui.Session session, V2PageJs.Phase phase, boolean visible) {
        if (session == null) return;
        for (V2Ui.Session child : new ArrayList<>(session.children.values())) {
            boolean shown = visible && (child.includeNode == null || child.host == null
                    || !V2PageRenderer.isHidden(child.includeNode, session.host == null ? null : session.host.scope()));
            if (child.pageJs != null && (phase != V2PageJs.Phase.RESUME || shown)) child.pageJs.emit(phase);
            child.appeared = shown;
            emitTree(child, phase, shown);
        }
    }

    /** Closes every included component below session (scripts, sessions, views). */
    public static void closeTree(V2Ui.Session session) {
        if (session == null) return;
        for (V2Ui.Session child : new ArrayList<>(session.children.values())) close(child);
        session.children.clear();
    }

    private static void close(V2Ui.Session child) {
        closeTree(child);
        if (child.appeared && child.pageJs != null) child.pageJs.emit(V2PageJs.Phase.PAUSE);
        child.appeared = false;
        V2PageRenderer.destroyHost(child.host);
        if (child.pageJs != null) child.pageJs.close();
        else V2Ui.detach(child);
        child.host = null;
        if (child.parent != null) child.parent.children.remove(child.includeId);
    }

    /** Shows or hides the include of a showIf node: attached when it appears, detached when it goes. */
    public static void syncVisibility(V2Ui.Session session, JsonObject node, boolean visible) {
        if (session == null || node == null) return;
        for (V2Ui.Session child : new ArrayList<>(session.children.values())) {
            if (child.includeNode == null || !same(child.includeNode, node)) continue;
            if (child.appeared == visible) continue;
            child.appeared = visible;
            if (child.pageJs != null) child.pageJs.emit(visible ? V2PageJs.Phase.RESUME : V2PageJs.Phase.PAUSE);
            emitTree(child, visible ? V2PageJs.Phase.RESUME : V2PageJs.Phase.PAUSE, visible);
        }
    }

    private static boolean same(JsonObject a, JsonObject b) {
        String idA = V2Style.str(a, "id");
        return !idA.isEmpty() ? idA.equals(V2Style.str(b, "id")) : a.equals(b);
    }

    /**
     * The JS handle selectComponent returns: {id, data, setData(obj), call(method, detail)}; it
     * works on the child's session and script.
     */
    public static Object pageHandle(V2PageJs owner, V2Ui.Session child) {
        Scriptable handle = owner.newObject();
        if (handle == null) return null;
        handle.put("id", handle, child.includeId);
        Object data;
        synchronized (child) {
            data = owner.toRhino(child.data.deepCopy());
        }
        handle.put("data", handle, data == null ? Undefined.instance : data);
        handle.put("setData", handle, new HandleFunction(child, false));
        handle.put("call", handle, new HandleFunction(child, true));
        return handle;
    }

    /** A component's triggerEvent: runs the parent's handler named on the include ("on" + Event, or bind:event). */
    public static void emitToParent(V2Ui.Session child, String event, JsonElement detail) {
        if (child == null || child.parent == null || event == null || event.isEmpty()) return;
        V2Ui.Session parent = child.parent;
        JsonObject node = child.includeNode;
        String handler = "";
        if (node != null) {
            String cap = event.substring(0, 1).toUpperCase(Locale.ROOT) + event.substring(1);
            handler = V2Style.str(node, "on" + cap);
            if (handler.isEmpty()) handler = V2Style.str(node, "bind:" + event);
            if (handler.isEmpty()) handler = V2Style.str(node, "bind" + event);
        }
        if (handler.isEmpty() || parent.pageJs == null) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("type", event);
        payload.addProperty("id", child.includeId);
        payload.add("detail", detail == null ? new JsonObject() : detail);
        parent.pageJs.emitEvent(payload, handler);
    }

    /** setData / call on a component handle. */
    static final class HandleFunction extends BaseFunction {
        private final V2Ui.Session child;
        private final boolean call;

        HandleFunction(V2Ui.Session child, boolean call) {
            this.child = child;
            this.call = call;
        }

        @Override
        public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args == null || args.length == 0) return Undefined.instance;
            if (!call) {
                JsonElement patch = V2UiNode.fromRhino(args[0]);
                if (patch != null && patch.isJsonObject()) {
                    V2Ui.mergeData(child, patch.getAsJsonObject());
                    if (child.pageJs != null) child.pageJs.syncPageDataFromSession();
                }
                return Undefined.instance;
            }
            String method = String.valueOf(args[0]);
            JsonElement detail = args.length > 1 ? V2UiNode.fromRhino(args[1]) : new JsonObject();
            JsonObject data = detail != null && detail.isJsonObject() ? detail.getAsJsonObject() : new JsonObject();
            if (child.pageJs != null) child.pageJs.emitEvent(data, method);
            return Undefined.instance;
        }
    }

    /**
     * The host of an included component (V2Include): renders into the include's box, shares the
     * page's overlay and scroll, and coalesces its patches into one posted repaint (PickerRunnable
     * kind 0 → runScheduled).
     */
    static final class IncludeHost implements V2PageRenderer.Host {

        private final LinearLayout box;
        private final V2PageRenderer.Host parent;
        private final V2Ui.Session session;
        private final V2Page page;
        private final JsonObject scope;
        private final JsonObject form = new JsonObject();
        /** queued, full repaint pending, closed. */
        private final boolean[] queued = {false};
        private final boolean[] fullPaint = {false};
        private final boolean[] closed = {false};
        private final Set<String> changed = new HashSet<>();

        IncludeHost(LinearLayout box, V2PageRenderer.Host parent, V2Ui.Session session, V2Page page, JsonObject scope) {
            this.box = box;
            this.parent = parent;
            this.session = session;
            this.page = page;
            this.scope = scope;
        }

        @Override public Context context() { return parent.context(); }
        @Override public V2Page page() { return page; }
        @Override public JsonObject scope() { return scope; }
        @Override public JsonObject uiData() { return session.data; }
        @Override public JsonObject formValues() { return form; }
        @Override public V2Ui.Session session() { return session; }
        @Override public LinearLayout stickyTop() { return null; }
        @Override public LinearLayout stickyBottom() { return null; }
        @Override public FrameLayout overlay() { return parent.overlay(); }
        @Override public NestedScrollView scroll() { return parent.scroll(); }

        @Override
        public void patch(Set<String> keys) {
            // The component's script patches from its own thread; see V2PageBinder's host.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(() -> patch(keys));
                return;
            }
            if (keys == null || keys.isEmpty() || fullPaint[0]) fullPaint[0] = true;
            else changed.addAll(keys);
            schedule();
        }

        @Override
        public void refresh() {
            fullPaint[0] = true;
            schedule();
        }

        private void schedule() {
            if (queued[0] || closed[0]) return;
            queued[0] = true;
            box.post(new PickerRunnable(this, box, queued, fullPaint, closed, changed, session, page, 0));
        }

        /** The posted repaint: patches the changed keys, or re-renders the component. */
        static void runScheduled(IncludeHost host, LinearLayout box, boolean[] queued, boolean[] fullPaint,
                boolean[] closed, Set<String> changed, V2Ui.Session session, V2Page page) {
            queued[0] = false;
            boolean full = fullPaint[0];
            Set<String> dirty = new HashSet<>(changed);
            fullPaint[0] = false;
            changed.clear();
            if (closed[0] || session.host != host || !box.isAttachedToWindow()) {
                if (session.host != host) closed[0] = true;
                return;
            }
            if (full || dirty.isEmpty() || !V2PageRenderer.patch(host, dirty)) V2PageRenderer.render(box, host);
            FrameLayout overlay = host.overlay();
            if (overlay != null) V2PageRenderer.syncOverlay(overlay);
        }
    }
}

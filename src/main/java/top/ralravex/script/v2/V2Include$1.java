package top.ralravex.script.v2;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The host of an included component (V2Include): renders into the include's box, shares the
 * page's overlay and scroll, and coalesces its patches into one posted repaint (PickerRunnable
 * kind 0 → runScheduled).
 */
final class V2Include$1 implements V2PageRenderer.Host {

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

    V2Include$1(LinearLayout box, V2PageRenderer.Host parent, V2Ui.Session session, V2Page page, JsonObject scope) {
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
    static void runScheduled(V2Include$1 host, LinearLayout box, boolean[] queued, boolean[] fullPaint,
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

/*
 * Keeps a registry of rendered views bound to page data, so that a data change can update those
 * views in place instead of re-rendering the page. While the page is built, watch records each
 * view with a deep copy of its node, its scope and the data paths it reads, and noteStructural
 * records paths whose change needs a full rebuild. When data changes, apply takes the touched
 * paths and returns false at once if a structural path is hit. Otherwise it refreshes every
 * matching bind through patchOne, which re-applies uiData to the stored node and dispatches by
 * Kind. Grid and list refills first drop the binds of views under the container, and a false
 * result tells the caller to rebuild.
 */
package top.ralravex.script.v2;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** 响应式补丁管理器: 每个绑定节点挂 View + 节点拷贝 + 依赖键. 普通变化 (文字/图片/显隐) 复用已渲染的 View 原地打补丁;
 *  命中结构性键或补丁失败时返回 false, 由调用方重建. */
final class V2Patch {

    /**
     * Selects which patch routine patchOne runs for a bind; watch maps widget type names onto
     * these kinds.
     */
    public enum Kind { TEXT, IMAGE, LIST, GRID, FORM, SHOW, WEBVIEW }

    /**
     * One watched view. node and scope are deep copies taken at registration, so later edits to
     * the caller's JSON do not change what gets patched; keys holds normalized data paths.
     */
    public static final class Bind {
        Kind kind; View view; JsonObject node; JsonObject scope;
        final Set<String> keys = new HashSet<>();
        /**
         * Only read when a LIST bind is refilled, where it is passed on to refillList.
         */
        boolean inGrid;
    }

    /**
     * Kept in registration order; apply iterates a snapshot because dropChildren can remove
     * entries during a pass.
     */
    final List<Bind> binds = new ArrayList<>();
    /** showIf / 页面容器样式: 状态变了需重建, 只记不打补丁. */
    final Set<String> structural = new HashSet<>();

    /**
     * Needed before a rebuild registers again; otherwise binds of detached views stay, and since
     * their parent is null, apply would return false on the next hit.
     */
    public void clear() { binds.clear(); structural.clear(); }

    /**
     * With no scope, nothing counts as repeating, so item paths are kept as structural keys.
     */
    public void noteStructural(JsonObject n) { noteStructural(n, null); }

    /** 登记节点的 showIf 以及带 hidden 的 id 为结构性键. */
    public void noteStructural(JsonObject n, JsonObject scope) {
        if (n == null) return;
        // Inside a repeated child (scope holding both item and index), showIf or id paths under
        // item are skipped rather than recorded.
        boolean repeating = isRepeating(scope);
        addKey(structural, V2Style.str(n, "showIf"), repeating);
        String id = V2Style.str(n, "id");
        // An id becomes structural only when the node also carries a hidden property.
        if (!id.isEmpty() && n.has("hidden")) addKey(structural, id, repeating);
    }

    private void add(Kind kind, View view, JsonObject n, JsonObject scope, boolean inGrid, Set<String> keys) {
        // A node that reads no paths is never registered, so a data change can never patch it.
        if (keys == null || keys.isEmpty()) return;
        // Copies decouple the bind from the live node tree that the renderer keeps working on.
        Bind b = new Bind(); b.kind = kind; b.view = view; b.node = n.deepCopy();
        b.scope = scope == null ? null : scope.deepCopy(); b.inGrid = inGrid; b.keys.addAll(keys);
        binds.add(b);
    }

    private static void addKey(Set<String> out, String path, boolean repeating) {
        String p = V2Expr.normalizePath(path);
        // params and storage paths never become keys; for example "params.user" is dropped, while
        // "paramsX" is kept.
        if (p.isEmpty() || p.equals("params") || p.startsWith("params.") || p.equals("storage") || p.startsWith("storage.")) return;
        if (repeating && isItemPath(p)) return;       // repeating child: item paths are not recorded.
        out.add(p);
        // Both the full path and its first segment are recorded, e.g. "user.name" adds "user.name"
        // and "user", so a change to the whole parent object also hits.
        int dot = p.indexOf('.');
        if (dot > 0) out.add(p.substring(0, dot));
    }
    public static boolean isItemPath(String path) {
        String p = V2Expr.normalizePath(path);
        return p.equals("item") || p.startsWith("item.");
    }
    /**
     * Both item and index must be present; a scope with only one of them is treated as
     * non-repeating.
     */
    public static boolean isRepeating(JsonObject scope) { return scope != null && scope.has("index") && scope.has("item"); }
    private static void addTemplate(Set<String> out, String template, boolean repeating) {
        // Every path that V2Expr.pathsIn finds in the template goes through the same filtering as
        // a plain key.
        for (String p : V2Expr.pathsIn(template)) addKey(out, p, repeating);
    }

    /**
     * Collects paths from text-like properties, image sources, the id and the style's background,
     * color and opacity templates; empty properties add nothing.
     */
    public static Set<String> textKeys(JsonObject n, boolean repeating) {
        Set<String> k = new HashSet<>();
        addTemplate(k, V2Style.str(n, "text"), repeating); addTemplate(k, V2Style.str(n, "title"), repeating);
        addTemplate(k, V2Style.str(n, "label"), repeating);
        addTemplate(k, V2Style.str(n, "loading"), repeating); addTemplate(k, V2Style.str(n, "busy"), repeating);
        addTemplate(k, V2Style.str(n, "loadingText"), repeating);
        addTemplate(k, V2Style.str(n, "icon"), repeating);
        addTemplate(k, V2Style.str(n, "src"), repeating); addTemplate(k, V2Style.str(n, "url"), repeating);
        // The id is added as a path by itself, not scanned as a template.
        addKey(k, V2Style.str(n, "id"), repeating);
        JsonObject s = V2Style.of(n);
        addTemplate(k, V2Style.str(s, "background"), repeating);
        addTemplate(k, V2Style.str(s, "color"), repeating);
        addTemplate(k, V2Style.str(s, "opacity"), repeating);
        return k;
    }

    /** WebView 依赖键: html/src/url/id. */
    private static Set<String> webviewKeys(JsonObject n, boolean repeating) {
        Set<String> k = new HashSet<>();
        addTemplate(k, V2Style.str(n, "html"), repeating); addTemplate(k, V2Style.str(n, "src"), repeating);
        addTemplate(k, V2Style.str(n, "url"), repeating); addKey(k, V2Style.str(n, "id"), repeating);
        return k;
    }
    /** Image 依赖键: src/url/id. */
    public static Set<String> imageKeys(JsonObject n, boolean repeating) {
        Set<String> k = new HashSet<>();
        addTemplate(k, V2Style.str(n, "src"), repeating);
        addTemplate(k, V2Style.str(n, "url"), repeating); addKey(k, V2Style.str(n, "id"), repeating);
        return k;
    }
    /**
     * Always non-repeating, so item paths in a list's bind path or empty template are kept even
     * inside a repeated child.
     */
    public static Set<String> listKeys(JsonObject n) {
        Set<String> k = new HashSet<>();
        addKey(k, V2Ui.bindPath(n), false); addTemplate(k, V2Style.str(n, "empty"), false); return k;
    }
    /**
     * The field key comes from V2Form.fieldKey with the scope, so it can depend on the enclosing
     * repeat.
     */
    public static Set<String> formKeys(JsonObject n, JsonObject scope, boolean repeating) {
        Set<String> k = new HashSet<>();
        addKey(k, V2Form.fieldKey(n, scope), repeating); addTemplate(k, V2Style.str(n, "hint"), repeating);
        addTemplate(k, V2Style.str(n, "label"), repeating);
        addTemplate(k, V2Form.inputStartIcon(n), repeating); addTemplate(k, V2Form.inputEndIcon(n), repeating);
        return k;
    }

    /**
     * Removes binds of every view below root but keeps root's own bind, so the container can still
     * be patched on later passes.
     */
    private void dropChildren(View root) {
        for (Iterator<Bind> it = binds.iterator(); it.hasNext(); ) {
            Bind b = it.next(); if (b.view != root && isUnder(root, b.view)) it.remove();
        }
    }
    private static boolean isUnder(View ancestor, View view) {
        // Climbs parents only while they are Views; reaching a non-View parent or null ends the
        // search with false.
        ViewParent p = view == null ? null : view.getParent();
        while (p instanceof View) { if (p == ancestor) return true; p = ((View) p).getParent(); }
        return false;
    }

    /** 对 touched 命中的绑定原地打补丁; 结构性命中或子图失效 => false (调用方全量重建). */
    public boolean apply(V2PageRenderer.Host host, Set<String> touched) {
        // A missing host or an empty change set counts as success, so the caller keeps the current
        // views.
        if (host == null || touched == null || touched.isEmpty()) return true;
        if (hits(structural, touched)) return false;   // showIf/容器样式: 重建
        // The contains check skips binds that an earlier patch in this same pass removed through
        // dropChildren.
        for (Bind b : new ArrayList<>(binds)) {
            if (!binds.contains(b) || !hits(b.keys, touched)) continue;
            // A detached view or a failed patch aborts with false; binds patched earlier in the
            // pass stay patched.
            if (b.view == null || b.view.getParent() == null || !patchOne(host, b)) return false;
        }
        return true;
    }
    public static boolean hits(Set<String> keys, Set<String> touched) {
        if (keys == null || touched == null) return false;
        // Compares every key with every touched path and stops at the first pair V2Expr.pathHits
        // accepts.
        for (String k : keys) for (String t : touched) if (V2Expr.pathHits(k, t)) return true;
        return false;
    }

    private static JsonObject liveScope(V2PageRenderer.Host host, Bind b) {
        return mergeLiveScope(host == null ? null : host.scope(), b == null ? null : b.scope);
    }
    /**
     * Starts from a copy of the page scope and overlays the bind's own item and index. Example:
     * env {a:1} with bindScope {item:{x:2},index:0} gives {a:1,item:{x:2},index:0}; a
     * non-repeating bindScope adds nothing.
     */
    public static JsonObject mergeLiveScope(JsonObject env, JsonObject bindScope) {
        JsonObject out = env == null ? new JsonObject() : env.deepCopy();
        if (isRepeating(bindScope)) {
            if (bindScope.has("item")) out.add("item", bindScope.get("item"));
            out.add("index", bindScope.get("index"));
        }
        return out;
    }

    /** 原地刷新一个绑定; 节点每次按最新 uiData 重新套用. */
    private boolean patchOne(V2PageRenderer.Host host, Bind b) {
        JsonObject scope = liveScope(host, b);
        // Rebuilt from the stored node on each pass, so earlier patches never accumulate into the
        // node copy.
        JsonObject n = V2Ui.apply(b.node, host.uiData());
        switch (b.kind) {
            case TEXT: return patchText(host, b.view, n, scope);
            case IMAGE: return patchImage(b.view, n, scope);
            case FORM: return patchForm(b.view, n, host, scope);
            case SHOW: {
                // Visibility is always recomputed against the live scope, never read from the
                // view.
                boolean hidden = V2PageRenderer.isHidden(n, scope);
                boolean shouldBe = !hidden;
                // An imageViewer is repainted only when it becomes or stays visible, so a hidden
                // viewer is not refreshed.
                boolean syncSwiper = "imageViewer".equals(V2Widgets.canonical(V2Style.str(b.node, "type"))) && !hidden;
                if (syncSwiper) V2Widgets.paintImageViewer(b.view, host, n, scope);
                // Popup layers show or hide through animatePopup instead of a direct visibility
                // change.
                if (V2PageRenderer.isPopupLayer(b.view)) {
                    V2PageRenderer.animatePopup(b.view, shouldBe);
                } else {
                    b.view.setVisibility(hidden ? View.GONE : View.VISIBLE);
                }
                // Runs for every SHOW patch, popup or not, passing the new visible state.
                V2Include.syncVisibility(V2PageRenderer.sessionOf(host), b.node, shouldBe);
                return true;
            }
            case WEBVIEW: return patchWebView(b.view, n, scope);
            case GRID:
                // A view that is not a GridLayout cannot be refilled in place, so the caller
                // rebuilds.
                if (!(b.view instanceof GridLayout)) return false;
                dropChildren(b.view); V2PageRenderer.refillGrid(b.view, n, host, scope); return true;
            case LIST: {
                String canonical = V2Widgets.canonical(V2Style.str(b.node, "type"));
                // indexBar drops child binds before its widget patch, swiper patches without
                // dropping, and other lists need a LinearLayout to refill.
                if ("indexBar".equals(canonical)) { dropChildren(b.view); return V2Widgets.patch(b.view, n, host, scope); }
                if ("swiper".equals(canonical)) return V2Widgets.patch(b.view, n, host, scope);
                if (!(b.view instanceof LinearLayout)) return false;
                dropChildren(b.view); V2PageRenderer.refillList(b.view, n, host, scope, b.inGrid); return true;
            }
            default: return false;
        }
    }

    private boolean patchText(V2PageRenderer.Host host, View root, JsonObject n, JsonObject scope) {
        // Empty-state widget: an optional icon image above an optional message, each hidden when
        // its value is empty.
        if ("empty".equals(V2Style.str(n, "type"))) {
            ImageView iv = find(root, ImageView.class);
            String icon = V2Expr.interpolate(V2PageRenderer.firstStr(n, "icon", "src", "url"), scope);
            if (iv != null) {
                if (icon.isEmpty()) { iv.setImageDrawable(null); iv.setVisibility(View.GONE); }
                else { iv.setVisibility(View.VISIBLE); V2PageRenderer.bindBitmap(iv, iv.getContext(), icon); }
            }
            TextView tv = find(root, TextView.class);
            if (tv != null) {
                String value = V2PageRenderer.textOf(n, scope);
                tv.setText(value); tv.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
                ViewGroup.LayoutParams lp = tv.getLayoutParams();
                if (lp instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) lp;
                    // The 8dp gap above the text is applied only while an icon is shown; without
                    // one the margin resets to 0.
                    ll.topMargin = icon.isEmpty() ? 0 : V2Style.dp(tv.getContext(), 8.0F);
                    tv.setLayoutParams(ll);
                }
            }
            return true;
        }
        // Uses root itself if it is a TextView, else the first TextView found depth-first.
        TextView tv = root instanceof TextView ? (TextView) root : find(root, TextView.class);
        if (tv == null) return false;
        String out = V2PageRenderer.textOf(n, scope);
        // Badges take their whole look from styleBadge, so the generic style steps below are
        // skipped.
        if ("badge".equals(V2Widgets.canonical(V2Style.str(n, "type")))) { V2PageRenderer.styleBadge(tv, out, n); return true; }
        tv.setText(out);
        // Inside a choice card, the whole card is repainted from its FORM bind with that bind's
        // own live scope, and the style steps are skipped.
        View chosenCard = choiceCardRoot(root);
        if (chosenCard != null) {
            for (Bind b : binds) if (b.view == chosenCard && b.kind == Kind.FORM)
                { V2PageRenderer.paintChoiceCard(chosenCard, V2Ui.apply(b.node, host.uiData()), host, liveScope(host, b)); break; }
            return true;
        }
        // Style interpolation runs on a copy so that n keeps its raw templates.
        JsonObject copy = n.deepCopy(); V2Style.interpolateStyle(copy, scope);
        JsonObject style = V2Style.of(copy);
        if ("button".equals(V2Style.str(n, "type"))) {
            boolean plainAdapter = "v2-button".equals(root.getTag());
            if (style.has("background") || style.has("color")) {
                // A button that gets a background or color but no radius takes the default radius
                // from buttonSpec for its size.
                if (!style.has("radius")) style.addProperty("radius", V2Style.buttonSpec(V2Style.buttonSize(n))[4]);
                V2Style.applyText(tv, style);
                V2Style.applyLayout(root, style, root.getContext());
            }
            V2PageRenderer.paintButton(root, copy, scope); return true;
        }
        // For other widgets, colors go to the first Button in the tree if there is one, else to
        // root.
        if (style.has("background") || style.has("color")) {
            View target = root instanceof Button ? root : find(root, Button.class);
            if (target == null) target = root;
            if ("button".equals(V2Style.str(n, "type")) && !style.has("radius")) style.addProperty("radius", V2Style.buttonSpec(V2Style.buttonSize(n))[4]);
            V2Style.applyText(tv, style);
            V2Style.applyLayout(target, style, target.getContext());
        }
        // A standalone TextView is left visible even with empty text; a nested one is hidden when
        // empty.
        if (!(root instanceof TextView)) tv.setVisibility(out.isEmpty() ? View.GONE : View.VISIBLE);
        return true;
    }

    /**
     * Checks v itself first, then each View ancestor, returning the nearest one tagged as a choice
     * card.
     */
    private static View choiceCardRoot(View v) {
        View cur = v; while (cur != null) {
            if ("v2-choice-card".equals(cur.getTag())) return cur;
            ViewParent parent = cur.getParent(); cur = parent instanceof View ? (View) parent : null;
        }
        return null;
    }
    private boolean patchImage(View root, JsonObject n, JsonObject scope) {
        // A mismatched view type returns false so the caller rebuilds instead of patching the
        // wrong widget.
        if (!(root instanceof ImageView)) return false;
        ImageView iv = (ImageView) root;
        String icon = V2Expr.interpolate(V2PageRenderer.firstStr(n, "src", "url"), scope);
        V2PageRenderer.bindBitmap(iv, iv.getContext(), icon); return true;
    }
    private boolean patchWebView(View root, JsonObject n, JsonObject scope) {
        if (!(root instanceof WebView)) return false;
        WebView web = (WebView) root;
        V2PageRenderer.bindWebView(web, web.getContext(), n, scope); return true;
    }

    private boolean patchForm(View root, JsonObject n, V2PageRenderer.Host host, JsonObject scope) {
        // Choice cards repaint fully and skip value syncing.
        if ("card".equals(V2Style.str(n, "type"))) { V2PageRenderer.paintChoiceCard(root, n, host, scope); return true; }
        // Collapse repaints its descendants; drop their binds first.
        String patchType = V2Widgets.canonical(V2Style.str(n, "type"));
        if ("collapse".equals(patchType)) dropChildren(root);
        // The widget-specific patch gets the first chance; the generic value syncing below runs
        // only when it declines.
        if (V2Widgets.patch(root, n, host, scope)) return true;
        JsonElement val = V2Form.resolveValue(n, host.formValues(), scope);
        EditText et = find(root, EditText.class);
        if (et != null) {
            if (et.isFocused()) return true; // user is typing; don't fight the keyboard.
            String s = V2Expr.stringify(val);
            // setText runs only on a real difference, which avoids resetting the cursor and firing
            // text listeners for nothing.
            if (!s.equals(et.getText() == null ? "" : et.getText().toString())) et.setText(s);
            return true;
        }
        // findSwitch ignores CheckBox and RadioButton, which are handled further down.
        CompoundButton sw = findSwitch(root);
        if (sw != null) {
            boolean on = V2Expr.isTruthy(val);
            if (sw.isChecked() != on) sw.setChecked(on);
            return true;
        }
        SeekBar seek = find(root, SeekBar.class);
        if (seek != null) {
            // Do not fight the thumb while user is dragging.
            if (seek.isPressed()) return true;
            double value = V2Form.progressNumber(val, n);
            int max = V2Form.progressTicks(n);
            // The seek bar works in integer ticks from V2Form, not in raw values; the max is set
            // before the progress so the new tick fits.
            int progress = V2Form.progressToTick(value, n);
            if (seek.getMax() != max) seek.setMax(max);
            if (seek.getProgress() != progress) seek.setProgress(progress);
            View readout = findTag(root, "v2-progress-value");
            if (readout instanceof TextView) ((TextView) readout).setText(V2Form.progressText(value, n));
            return true;
        }
        // Determinate progress: map value into [min, max] on the bar and refresh the readout.
        View bar = findTag(root, "v2-progress-bar");
        if (bar instanceof ProgressBar) {
            ProgressBar pb = (ProgressBar) bar;
            double value = V2Form.progressNumber(val, n);
            double min = V2Form.progressMin(n);
            double range = V2Form.progressMax(n) - min;
            // Linear map of value into the bar's scale. Example: min 0, max 50, value 25, bar max
            // 100 gives 50. A zero or negative range gives 0, and the result is clamped to [0, bar
            // max].
            int progress = range <= 0 ? 0 : (int) Math.round((value - min) / range * pb.getMax());
            progress = Math.max(0, Math.min(pb.getMax(), progress));
            if (pb.getProgress() != progress) pb.setProgress(progress);
            View readout = findTag(root, "v2-progress-value");
            if (readout instanceof TextView) ((TextView) readout).setText(V2Form.progressText(value, n));
            return true;
        }
        // Tabs are checked before radio groups and checkboxes.
        View tabs = "v2-tabs".equals(root.getTag()) ? root : findTag(root, "v2-tabs");
        // A tag on root itself or on any descendant counts.
        if (tabs != null) {
            V2PageRenderer.paintTabs(tabs, V2Expr.stringify(val));
            return true;
        }
        RadioGroup group = find(root, RadioGroup.class);
        if (group != null) {
            String picked = V2Expr.stringify(val);
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (!(child instanceof RadioButton)) continue;
                RadioButton radio = (RadioButton) child;
                // A radio button is checked exactly when its tag, as a string, equals the picked
                // value.
                boolean on = picked.equals(String.valueOf(radio.getTag()));
                if (radio.isChecked() != on) radio.setChecked(on);
            }
            return true;
        }
        java.util.List<CheckBox> boxes = new java.util.ArrayList<>();
        collect(root, CheckBox.class, boxes);
        if (!boxes.isEmpty()) {
            java.util.List<JsonObject> options = V2Form.choices(n);
            // A single box with no options acts as a boolean toggle; otherwise each box is matched
            // to an option value by position.
            if (options.isEmpty() && boxes.size() == 1) {
                boolean on = V2Expr.isTruthy(val);
                if (boxes.get(0).isChecked() != on) boxes.get(0).setChecked(on);
            } else {
                for (int i = 0; i < boxes.size(); i++) {
                    // Boxes beyond the option list fall back to their own tag as the value.
                    String value = i < options.size() ? V2Form.choiceValue(options.get(i)) : String.valueOf(boxes.get(i).getTag());
                    boolean on = V2Form.choiceOn(val, value);
                    if (boxes.get(i).isChecked() != on) boxes.get(i).setChecked(on);
                }
            }
            return true;
        }
        // Last fallback, for picker-style widgets showing a chosen value; the display text is
        // resolved through the node's choices.
        View pick = findTag(root, "v2-pick-value");
        if (pick instanceof TextView) {
            String value = V2Form.choiceDisplay(n, V2Expr.stringify(val));
            V2PageRenderer.paintPickValue((TextView) pick, value, V2Expr.interpolate(V2Style.str(n, "hint"), scope));
        }
        // A form bind with no recognizable control still reports success, so it never forces a
        // rebuild.
        return true;
    }

    private static void collect(View root, Class<? extends View> type, java.util.List<? extends View> out) {
        if (root == null) return;
        // Collects root and all descendants of the type in depth-first pre-order.
        if (type.isInstance(root)) ((java.util.List<View>) out).add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            collect(((ViewGroup) root).getChildAt(i), type, out);
    }
    /**
     * Returns the first match depth-first, root included, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T hit = find(((ViewGroup) root).getChildAt(i), type); if (hit != null) return hit;
        }
        return null;
    }
    private static CompoundButton findSwitch(View root) {
        CompoundButton hit = find(root, CompoundButton.class);
        // If the first CompoundButton found is a CheckBox or RadioButton, the result is null even
        // when a switch appears later in the tree.
        return hit instanceof CheckBox || hit instanceof RadioButton ? null : hit;
    }
    /**
     * Compares tags with equals, root first, then children depth-first.
     */
    private static View findTag(View root, Object tag) {
        if (root == null || tag == null) return null;
        if (tag.equals(root.getTag())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = findTag(((ViewGroup) root).getChildAt(i), tag); if (hit != null) return hit;
            }
        return null;
    }

    /** 构建期登记一个绑定及其依赖键. */
    public void watch(View view, JsonObject n, String type, boolean inGrid, JsonObject scope) {
        // The type is normalized by V2Widgets.canonical, so aliases map to the same case below.
        if (view == null || n == null) return;
        String canon = V2Widgets.canonical(type);
        boolean repeating = isRepeating(scope);
        // Unknown types get no content bind but can still get a SHOW bind and structural style
        // keys.
        switch (canon) {
            case "text": case "title": case "button": case "badge": case "tag": case "empty":
            case "notice": case "loading": case "skeleton": case "avatar": case "ellipsis":
            case "noticebar": case "noticeBar":
                add(Kind.TEXT, view, n, scope, inGrid, textKeys(n, repeating)); break;
            case "image": add(Kind.IMAGE, view, n, scope, inGrid, imageKeys(n, repeating)); break;
            case "webview": add(Kind.WEBVIEW, view, n, scope, inGrid, webviewKeys(n, repeating)); break;
            case "grid": add(Kind.GRID, view, n, scope, inGrid, listKeys(n)); break;
            case "list": add(Kind.LIST, view, n, scope, inGrid, listKeys(n)); break;
            case "indexBar": case "swiper": add(Kind.LIST, view, n, scope, inGrid, listKeys(n)); break;
            case "input": case "textarea": case "search": case "checkbox": case "radio":
            case "selector": case "cascader": case "switch": case "picker":
            case "sideBar": case "sidebar": case "tabs": case "slider": case "time": case "date":
            case "datetime": case "rate": case "stepper": case "steps": case "pageIndicator":
            case "progress": case "progressCircle": case "segmented": case "collapse":
            case "menu": case "imageUploader":
                add(Kind.FORM, view, n, scope, inGrid, formKeys(n, scope, repeating)); break;
            case "card":
                // Only choice cards are watched; a plain card gets no content bind.
                if (V2Form.isChoiceCard(n, scope)) add(Kind.FORM, view, n, scope, inGrid, formKeys(n, scope, repeating));
                break;
            default: break;
        }
        String show = V2Style.str(n, "showIf");
        // showIf gets its own SHOW bind, so one view can hold both a content bind and a visibility
        // bind.
        if (!show.isEmpty() && !(repeating && isItemPath(show))) {
            Set<String> showKeys = new HashSet<>();
            // showIf is stored as one normalized path, not scanned as a template, and is not put
            // through the params/storage filter.
            showKeys.add(V2Expr.normalizePath(show));
            // imageViewer also refreshes when its index changes.
            if ("imageViewer".equals(canon)) {
                addTemplate(showKeys, V2Style.str(n, "index"), repeating);
                // The literal "index" key lets a change to the scope index refresh the viewer.
                showKeys.add("index");
            }
            add(Kind.SHOW, view, n, scope, inGrid, showKeys);
        }
        // Style background/color dependencies are recorded as structural.
        JsonObject style = V2Style.of(n);
        // Background and color templates are structural for every watched node, so changing them
        // rebuilds the page instead of patching.
        addTemplate(structural, V2Style.str(style, "background"), repeating); addTemplate(structural, V2Style.str(style, "color"), repeating);
    }

}

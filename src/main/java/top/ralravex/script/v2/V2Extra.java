/*
 * Builds the collapse, pageIndicator and selector widgets and the dialog, popover, mask and toast
 * overlays from JSON configs. It also defines two custom views: one draws a popover arrow and one
 * draws a row of mark dots. create dispatches on the canonical type name. patch repaints the three
 * stateful widgets in place by finding their tagged container inside an existing view. Each
 * stateful widget runs one cycle: resolve the current value, seed the normalized value into the
 * host's form values, rebuild every child view, and on a tap compute the next value, commit it
 * through V2PageEvents and repaint. Popover roots are kept with their config in a weak map so
 * placePopover can later position the panel beside an anchor.
 */
package top.ralravex.script.v2;

import com.google.android.flexbox.FlexboxLayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import top.ralravex.script.func.ScriptUtils;

/**
 * v2 扩展组件：pageIndicator（分页指示）/ collapse（手风琴）/ selector（选择标签）/
 * dialog / popover / mask / toast（浮层），以及 marks 刻度视图。
 */
final class V2Extra {

    /**
     * Shared palette, parsed with Color.parseColor at each use. FILL backs idle selector chips and
     * the dialog cancel button. LINE draws collapse separators and inactive indicator marks. MUTED
     * colours secondary text and is the default chevron colour. TEXT colours primary text and is
     * the default popover fill.
     */
    private static final String FILL = "#EEF2F1";
    private static final String LINE = "#DAE5E3";
    private static final String MUTED = "#6F7978";
    private static final String TEXT = "#191C1C";
    /** popover 根节点 → 节点配置，placePopover 依此定位面板。 */
    private static final Map<View, JsonObject> POPOVER_NODES = new WeakHashMap<View, JsonObject>();

    /**
     * Holder of static builders and handlers only; never instantiated.
     */
    private V2Extra() {
    }

    public static View create(String raw, V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        // Only the seven names below are built here; any other canonical name yields null, so the
        // caller receives no view for it.
        switch (V2Widgets.canonical(raw)) {
            case "collapse":
                return collapse(host, cfg, scope);
            case "pageIndicator":
                return pageIndicator(host, cfg, scope);
            case "selector":
                return selector(host, cfg, scope);
            case "dialog":
                return dialog(host, cfg, scope);
            case "popover":
                return popover(host, cfg, scope);
            case "mask":
                return mask(host, cfg, scope);
            case "toast":
                return toast(host, cfg, scope);
            default:
                return null;
        }
    }

    /** 按 type 重绘已有的 collapse / pageIndicator / selector，返回是否已处理。 */
    public static boolean patch(View root, JsonObject cfg, V2PageRenderer.Host host, JsonObject scope) {
        // The type is read from cfg rather than from a raw name. Only the three stateful widgets
        // are patched; overlays fall through to false. The paint methods locate their tagged
        // container anywhere under root, so root may also be the selector's label wrapper. If no
        // container is found they return silently, and patch still reports true.
        switch (V2Widgets.canonical(V2Style.str(cfg, "type"))) {
            case "collapse":
                paintCollapse(root, host, cfg, scope);
                return true;
            case "pageIndicator":
                paintPageIndicator(root, host, cfg, scope);
                return true;
            case "selector":
                paintSelector(root, host, cfg, scope);
                return true;
            default:
                return false;
        }
    }

    /** dialog 遮罩点击：closeOnMask 时关层并发 cancel。 */
    static void dialogMaskTap(JsonObject cfg, V2PageRenderer.Host host, JsonObject scope) {
        // With closeOnMask off, a mask tap does nothing. Otherwise the layer is dismissed before
        // the cancel event is emitted, the same order dialogCancel uses.
        if (V2Popup.closeOnMask(cfg)) {
            V2Popup.dismiss(cfg, V2PageRenderer.sessionOf(host));
            V2PageEvents.emitNamed(V2PageRenderer.sessionOf(host), cfg, scope, "cancel", null, "onCancel");
        }
    }

    /** mask 点击：先发 tap，closeOnTap 时再关层。 */
    static void maskTap(V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        // The tap event is emitted before any dismissal and fires even when the layer stays open.
        // This is the reverse of the dialog handlers, which dismiss first.
        V2PageEvents.emitNamed(V2PageRenderer.sessionOf(host), cfg, scope, "tap", null, "onTap", "onClick");
        if (maskCloseOnTap(cfg)) {
            V2Popup.dismiss(cfg, V2PageRenderer.sessionOf(host));
        }
    }

    static void dialogConfirm(JsonObject cfg, V2PageRenderer.Host host, JsonObject scope) {
        // Closes the layer first, then emits confirm with a null payload under the confirm name or
        // the onConfirm key.
        V2Popup.dismiss(cfg, V2PageRenderer.sessionOf(host));
        V2PageEvents.emitNamed(V2PageRenderer.sessionOf(host), cfg, scope, "confirm", null, "onConfirm");
    }

    static void dialogCancel(JsonObject cfg, V2PageRenderer.Host host, JsonObject scope) {
        V2Popup.dismiss(cfg, V2PageRenderer.sessionOf(host));
        V2PageEvents.emitNamed(V2PageRenderer.sessionOf(host), cfg, scope, "cancel", null, "onCancel");
    }

    static void popoverMaskTap(JsonObject cfg, V2PageRenderer.Host host) {
        // Unlike the dialog mask, a popover mask tap only closes the layer and emits no event.
        if (V2Popup.closeOnMask(cfg)) {
            V2Popup.dismiss(cfg, V2PageRenderer.sessionOf(host));
        }
    }

    /** 在子树中查找首个 flex 布局（selector 的标签容器）。 */
    private static FlexboxLayout findFlex(View root) {
        // Depth-first, pre-order search that returns the first match. The selector's flex is
        // either the root itself or the second child of its label wrapper.
        if (root instanceof FlexboxLayout) {
            return (FlexboxLayout) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                FlexboxLayout f = findFlex(vg.getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** 在子树中按 tag 查找 LinearLayout。 */
    private static LinearLayout findTagged(View root, String tag) {
        // root is tested before its children, so an outer tagged box wins over any tagged box
        // nested in its open bodies. Both the LinearLayout type and an equal tag are required.
        if (root instanceof LinearLayout && tag.equals(root.getTag())) {
            return (LinearLayout) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                LinearLayout f = findTagged(vg.getChildAt(i), tag);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static String itemName(JsonObject item, int idx) {
        // Key that identifies an item in the open set: name, then value, then the item's position
        // as a string. For example, an item with neither key at index 2 is keyed "2".
        String n = V2Style.str(item, "name");
        if (n.isEmpty()) {
            n = V2Style.str(item, "value");
        }
        return n.isEmpty() ? String.valueOf(idx) : n;
    }

    private static String itemTitle(JsonObject item) {
        // Header text: title, then label, then text. It can end up empty, which gives a blank
        // header.
        String t = V2Style.str(item, "title");
        if (t.isEmpty()) {
            t = V2Style.str(item, "label");
        }
        return t.isEmpty() ? V2Style.str(item, "text") : t;
    }

    // ── collapse 手风琴 ──

    private static View collapse(V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        LinearLayout box = new LinearLayout(host.context());
        box.setOrientation(LinearLayout.VERTICAL);
        // The tag is how paintCollapse, and later patch, find this box again.
        box.setTag("v2-collapse");
        paintCollapse(box, host, cfg, scope);
        return box;
    }

    private static void paintCollapse(View root, V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        // Every paint rebuilds the box from scratch. Views and listeners from the previous paint
        // are dropped, and the current value is re-read each time.
        LinearLayout box = findTagged(root, "v2-collapse");
        if (box == null) {
            return;
        }
        box.removeAllViews();
        Context ctx = box.getContext();
        String bind = V2Form.fieldKey(cfg, scope);
        boolean accordion = truthy(cfg, "accordion");
        List<JsonObject> items = collapseItems(cfg);
        // The open set is derived from the resolved value, with openKeys falling back to cfg.value
        // and then defaultOpen. It is then seeded back in normalized form: a single string in
        // accordion mode, an array otherwise.
        Set<String> open = openKeys(V2Form.resolveValue(cfg, host.formValues(), scope), items, accordion, cfg);
        if (!bind.isEmpty()) {
            V2Form.seed(host.formValues(), bind, openValue(open, accordion));
        }
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i);
            String key = itemName(item, i);
            boolean isOpen = open.contains(key);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout hd = new LinearLayout(ctx);
            hd.setOrientation(LinearLayout.HORIZONTAL);
            hd.setGravity(Gravity.CENTER_VERTICAL);
            hd.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            hd.setPadding(0, ScriptUtils.dpToPx(ctx, 10), 0, ScriptUtils.dpToPx(ctx, 10));
            hd.setClickable(true);
            hd.setFocusable(true);
            TextView title = new TextView(ctx);
            title.setText(V2Expr.interpolate(itemTitle(item), scope));
            title.setTextColor(Color.parseColor(TEXT));
            V2Style.textSizeSp(title, 15);
            title.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The chevron is built already in its open or closed pose for this item. Its colour
            // comes from cfg, or MUTED when none is given.
            View chev = V2Icons.chevron(ctx, V2Icons.color(cfg, Color.parseColor(MUTED)), 20, isOpen);
            int cv = ScriptUtils.dpToPx(ctx, 24);
            chev.setLayoutParams(new LinearLayout.LayoutParams(cv, cv));
            int pd = ScriptUtils.dpToPx(ctx, 2);
            chev.setPadding(pd, pd, pd, pd);
            // The chevron is neither clickable nor focusable, so taps on it land on the header
            // row, which owns the listener.
            chev.setClickable(false);
            chev.setFocusable(false);
            hd.addView(title);
            hd.addView(chev);
            // Values captured by the header listener; idx fixes which item this header toggles.
            final int idx = i;
            final LinearLayout self = box;
            final V2PageRenderer.Host fhost = host;
            final JsonObject fcfg = cfg;
            final JsonObject fscope = scope;
            final String fbind = bind;
            final boolean faccordion = accordion;
            final List<JsonObject> fitems = items;
            // Disabled items get neither listener and are marked disabled, so their header never
            // toggles.
            if (!truthy(item, "disabled")) {
                hd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCollapseClick(self, fhost, fcfg, fscope, fbind, fitems, faccordion, idx, v);
                    }
                });
                // The touch hook only asks the parent not to intercept on ACTION_DOWN and returns
                // false. The click listener above therefore still fires.
                hd.setOnTouchListener(V2Extra::collapseTouch);
            } else {
                hd.setEnabled(false);
            }
            row.addView(hd);
            // Only open items get a body view. Closed items hold just the header, so opening one
            // requires the full repaint done by toggleCollapse.
            if (isOpen) {
                View body = collapseBody(host, item, scope);
                if (body != null) {
                    row.addView(body);
                }
            }
            box.addView(row);
            // Separators go between rows only, never after the last one. Math.max keeps them at
            // least 1px tall when 1dp rounds down to zero.
            if (i < items.size() - 1) {
                View sep = new View(ctx);
                sep.setBackgroundColor(Color.parseColor(LINE));
                box.addView(sep, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, ScriptUtils.dpToPx(ctx, 1))));
            }
        }
    }

    /**
     * Header-click entry point. It passes the box as root so the repaint inside toggleCollapse
     * finds the tagged container again.
     */
    static void onCollapseClick(LinearLayout box, V2PageRenderer.Host host, JsonObject cfg,
                                        JsonObject scope, String bind, List<JsonObject> items,
                                        boolean accordion, int idx, View v) {
        toggleCollapse(box, host, cfg, scope, bind, items, accordion, idx);
    }

    /** 按下时让父容器不拦截触摸，返回 false 不消费事件。 */
    static boolean collapseTouch(View v, MotionEvent ev) {
        // Only the down event matters. Per ViewGroup behaviour, the disallow request lasts for the
        // rest of that gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent p = v.getParent();
            if (p != null) {
                p.requestDisallowInterceptTouchEvent(true);
            }
        }
        return false;
    }

    private static void toggleCollapse(View root, V2PageRenderer.Host host, JsonObject cfg, JsonObject scope,
                                       String bind, List<JsonObject> items, boolean accordion, int idx) {
        // The current value is re-read instead of reusing the painted state, so changes made since
        // the last paint are taken into account.
        Set<String> open = openKeys(V2Form.resolveValue(cfg, host.formValues(), scope), items, accordion, cfg);
        String key = itemName(items.get(idx), idx);
        // Example in accordion mode: with {"a"} open, tapping "a" leaves nothing open and tapping
        // "b" leaves {"b"}. In multi mode, add returns false for a key already open, and that key
        // is then removed, so each tap flips one item.
        if (accordion) {
            if (open.contains(key)) {
                open.clear();
            } else {
                open.clear();
                open.add(key);
            }
        } else if (!open.add(key)) {
            open.remove(key);
        }
        JsonElement next = openValue(open, accordion);
        // The bound form value is written before commitChange and the repaint. The repaint reads
        // the value back through resolveValue, so it runs last.
        if (!bind.isEmpty() && host.formValues() != null) {
            host.formValues().add(bind, next);
        }
        V2PageEvents.commitChange(V2PageRenderer.sessionOf(host), cfg, scope, bind, next, true);
        paintCollapse(root, host, cfg, scope);
    }

    private static List<JsonObject> collapseItems(JsonObject props) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        if (props == null) {
            return out;
        }
        // The first key present wins: items, then options, then panels. A present key whose value
        // is not an array yields an empty list, even if a later key holds an array.
        JsonElement a = props.has("items") ? props.get("items")
                : (props.has("options") ? props.get("options") : props.get("panels"));
        if (a != null && a.isJsonArray()) {
            for (JsonElement e : a.getAsJsonArray()) {
                // Non-object entries are skipped. Indexes used by itemName are therefore positions
                // in this filtered list.
                if (e != null && e.isJsonObject()) {
                    out.add(e.getAsJsonObject());
                }
            }
        }
        return out;
    }

    /**
     * A null or JsonNull value falls back to cfg.value once; the recursion passes cfg = null, so
     * it cannot loop. With neither value, items marked defaultOpen open (only the first one in
     * accordion mode); with none marked, accordion mode opens the first item and other modes open
     * nothing.
     */
    private static Set<String> openKeys(JsonElement val, List<JsonObject> items, boolean accordion,
                                        JsonObject cfg) {
        Set<String> keys = new LinkedHashSet<String>();
        if (val == null || val.isJsonNull()) {
            if (cfg != null && cfg.has("value")) {
                return openKeys(cfg.get("value"), items, accordion, null);
            }
            for (int i = 0; i < items.size(); i++) {
                // In accordion mode only the first defaultOpen item is taken, because keys must
                // still be empty. Example: items 1 and 3 both marked gives {"1"} when they have no
                // name or value keys.
                if (truthy(items.get(i), "defaultOpen") && (!accordion || keys.isEmpty())) {
                    keys.add(itemName(items.get(i), i));
                }
            }
            if (keys.isEmpty() && accordion && !items.isEmpty() && items.size() > 0) {
                keys.add(itemName(items.get(0), 0));
            }
            return keys;
        }
        // For an array value, each element is stringified and empty strings are dropped.
        // Duplicates collapse in the set, which keeps first-seen order.
        if (val.isJsonArray()) {
            for (JsonElement e : val.getAsJsonArray()) {
                String s = V2Expr.stringify(e);
                if (!s.isEmpty()) {
                    keys.add(s);
                }
            }
        } else {
            // For a scalar value, the string "false" or an empty string means nothing is open. Any
            // other scalar opens the one item whose key equals it.
            String s = V2Expr.stringify(val);
            if (!s.isEmpty() && !"false".equals(s)) {
                keys.add(s);
            }
        }
        return keys;
    }

    /** 手风琴模式存单个键，否则存键数组。 */
    private static JsonElement openValue(Set<String> open, boolean accordion) {
        if (accordion) {
            // An empty accordion stores "" rather than JSON null. Otherwise the first key in
            // insertion order is stored, which is the only key after toggleCollapse.
            return new JsonPrimitive(open.isEmpty() ? "" : open.iterator().next());
        }
        JsonArray arr = new JsonArray();
        // The array follows the set's insertion order: keys from the old value come first, and a
        // newly opened key is appended.
        for (String k : open) {
            arr.add(k);
        }
        return arr;
    }

    private static View collapseBody(V2PageRenderer.Host host, JsonObject item, JsonObject scope) {
        Context ctx = host.context();
        // Child configs come from V2Popup.body(item). Only when that array is empty does the
        // item's text, content or desc become a muted text body.
        JsonArray cfgArr = V2Popup.body(item);
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, 0, 0, ScriptUtils.dpToPx(ctx, 8));
        if (cfgArr.size() == 0) {
            String text = V2Expr.interpolate(
                    V2PageRenderer.firstStr(item, "text", "content", "desc"), scope);
            // No children and no text means null, so the open row shows just its header.
            if (text.isEmpty()) {
                return null;
            }
            TextView t = new TextView(ctx);
            t.setText(text);
            t.setTextColor(Color.parseColor(MUTED));
            V2Style.textSizeSp(t, 13);
            body.addView(t);
            return body;
        }
        boolean first = true;
        for (JsonElement ch : cfgArr) {
            View child = V2PageRenderer.create(ch, host, scope);
            // Children the renderer returns as null are skipped without a spacer. The first flag
            // keeps the 8dp spacer strictly between views that were actually added.
            if (child == null) {
                continue;
            }
            if (!first) {
                View sp = new View(ctx);
                sp.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ScriptUtils.dpToPx(ctx, 8)));
                body.addView(sp);
            }
            body.addView(child);
            first = false;
        }
        return body;
    }

    // ── pageIndicator 分页指示 ──

    private static View pageIndicator(V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        LinearLayout box = new LinearLayout(host.context());
        box.setGravity(Gravity.CENTER);
        // The tag is how paintPageIndicator and patch locate this box.
        box.setTag("v2-page-indicator");
        paintPageIndicator(box, host, cfg, scope);
        return box;
    }

    private static void paintPageIndicator(View root, V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        LinearLayout box = findTagged(root, "v2-page-indicator");
        if (box == null) {
            return;
        }
        box.removeAllViews();
        Context ctx = box.getContext();
        boolean vertical = pageIndicatorVertical(cfg);
        // Orientation and padding are set on every paint because direction can change between
        // patches.
        box.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER);
        String bind = V2Form.fieldKey(cfg, scope);
        // The mark count is the rounded count, default 3, with a minimum of 1, raised to the items
        // array length when that is larger. Example: count 2 with five items gives 5.
        int len = Math.max(1, Math.round(V2Style.num(cfg, "count", 3)));
        if (cfg.has("items") && cfg.get("items").isJsonArray()) {
            len = Math.max(len, cfg.getAsJsonArray("items").size());
        }
        // The resolved value falls back to cfg.value, then 0, and is clamped into the valid range.
        // Example: len 3 and value 4.6 round to 5, which clamps to 2; -1 clamps to 0.
        double raw = V2Form.toDouble(V2Form.resolveValue(cfg, host.formValues(), scope),
                V2Style.num(cfg, "value", 0));
        int idx = Math.max(0, Math.min(len - 1, (int) Math.round(raw)));
        if (!bind.isEmpty()) {
            // Seeds the clamped index, so an out-of-range stored value is corrected.
            V2Form.seed(host.formValues(), bind, new JsonPrimitive(idx));
        }
        String variant = V2Style.str(cfg, "variant").toLowerCase(Locale.ROOT);
        // The line variant is chosen by "line" or its Chinese alias. Any other variant draws round
        // dots.
        boolean line = "line".equals(variant) || "条".equals(variant);
        // slot is the visible gap between marks. boxSize is the side of the square touch area
        // around each mark.
        int slot = ScriptUtils.dpToPx(ctx, 6);
        int boxSize = ScriptUtils.dpToPx(ctx, 24);
        int pad = ScriptUtils.dpToPx(ctx, 6);
        if (vertical) {
            box.setPadding(pad, 0, pad, 0);
        } else {
            box.setPadding(0, pad, 0, pad);
        }
        // Clipping is turned off because the negative margins below make neighbouring slots
        // overlap.
        box.setClipChildren(false);
        box.setClipToPadding(false);
        int active = V2Theme.accent(ctx, cfg, "color", "activeColor", "accent");
        int inactive = Color.parseColor(LINE);
        int prevGapX = 0;
        int prevGapY = 0;
        for (int i = 0; i < len; i++) {
            boolean on = i == idx;
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(on ? active : inactive);
            int w;
            int h;
            if (line) {
                // Line marks are 3dp thick. The active mark is 16dp long and the rest are 8dp, and
                // rounded ends use half the thickness as radius.
                int lineW = ScriptUtils.dpToPx(ctx, 3);
                int lineLen = ScriptUtils.dpToPx(ctx, 16);
                int dotRect = ScriptUtils.dpToPx(ctx, 8);
                if (vertical) {
                    w = lineW;
                    h = on ? lineLen : dotRect;
                } else {
                    w = on ? lineLen : dotRect;
                    h = lineW;
                }
                gd.setCornerRadius(lineW / 2f);
            } else {
                // Dot marks are circles, 8dp when active and 6dp otherwise.
                int size = ScriptUtils.dpToPx(ctx, on ? 8 : 6);
                w = size;
                h = size;
                gd.setShape(GradientDrawable.OVAL);
            }
            // The padding centres the mark in a boxSize square. Example: a 6dp dot gets (24-6)/2 =
            // 9dp on each side, and an 8dp one gets 8dp.
            int padX = Math.max(0, (boxSize - w) / 2);
            int padY = Math.max(0, (boxSize - h) / 2);
            View dot = new View(ctx);
            dot.setBackground(gd);
            dot.setClickable(false);
            dot.setFocusable(false);
            FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(w, h);
            dp.gravity = Gravity.CENTER;
            FrameLayout slotView = new FrameLayout(ctx);
            slotView.setPadding(padX, padY, padX, padY);
            slotView.setClipToPadding(false);
            slotView.addView(dot, dp);
            LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 负边距抵消相邻触控区的内边距，使圆点间距保持为 slot
            if (i > 0) {
                // Example with idle 6dp dots: margin = 6 - 9 - 9 = -12dp. The gap between dot
                // edges is then 9 + (-12) + 9 = 6dp, which equals slot.
                if (vertical) {
                    slotParams.topMargin = slot - prevGapY - padY;
                } else {
                    slotParams.setMarginStart(slot - prevGapX - padX);
                }
            }
            slotView.setLayoutParams(slotParams);
            final int fi = i;
            final View self = box;
            final V2PageRenderer.Host fhost = host;
            final JsonObject fcfg = cfg;
            final JsonObject fscope = scope;
            final String fbind = bind;
            // Slots become tappable only when V2PageEvents reports a change listener or binding.
            // Otherwise the indicator is display-only.
            if (V2PageEvents.listensChange(cfg, bind)) {
                slotView.setClickable(true);
                slotView.setFocusable(true);
                slotView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPageIndicator(self, fhost, fcfg, fscope, fbind, fi);
                    }
                });
                slotView.setOnTouchListener(V2Extra::pageIndicatorTouch);
            }
            box.addView(slotView);
            // Remembers this slot's padding; the next slot subtracts it in its margin.
            prevGapY = padY;
            prevGapX = padX;
        }
    }

    private static boolean pageIndicatorVertical(JsonObject props) {
        // The direction comes from cfg, or from its style object when cfg has none. Column,
        // vertical and three Chinese aliases mean vertical; anything else, including empty, is
        // horizontal.
        String dir = V2Style.str(props, "direction").toLowerCase(Locale.ROOT);
        if (dir.isEmpty()) {
            dir = V2Style.str(V2Style.of(props), "direction").toLowerCase(Locale.ROOT);
        }
        return "column".equals(dir) || "vertical".equals(dir) || "竖".equals(dir)
                || "竖直".equals(dir) || "竖排".equals(dir);
    }

    static void selectPageIndicator(View root, V2PageRenderer.Host host, JsonObject cfg,
                                            JsonObject scope, String bind, int idx) {
        // The tapped index is committed and the box repainted. The repaint reads the value back
        // through resolveValue, and no clamping is needed because idx is always a painted slot.
        JsonPrimitive next = new JsonPrimitive(idx);
        V2PageEvents.commitChange(V2PageRenderer.sessionOf(host), cfg, scope, bind, next, true);
        paintPageIndicator(root, host, cfg, scope);
    }

    /** 按下时让父容器不拦截触摸，返回 false 不消费事件。 */
    static boolean pageIndicatorTouch(View v, MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent p = v.getParent();
            if (p != null) {
                p.requestDisallowInterceptTouchEvent(true);
            }
        }
        return false;
    }

    // ── selector 选择标签 ──

    private static View selector(V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        Context ctx = host.context();
        FlexboxLayout flex = new FlexboxLayout(ctx);
        // 1 is FlexboxLayout's wrap mode, so chips flow onto new lines instead of overflowing.
        flex.setFlexWrap(1);
        flex.setTag("v2-selector");
        paintSelector(flex, host, cfg, scope);
        // With a label, the flex is returned inside a vertical wrapper. findFlex still reaches it
        // there during patches.
        String label = V2Expr.interpolate(V2Style.str(cfg, "label"), scope);
        if (label.isEmpty()) {
            return flex;
        }
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(ctx);
        tv.setText(label);
        V2Style.textSizeSp(tv, 13);
        tv.setTextColor(Color.parseColor(MUTED));
        tv.setPadding(0, 0, 0, ScriptUtils.dpToPx(ctx, 6));
        wrap.addView(tv);
        wrap.addView(flex, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    private static void paintSelector(View root, V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        FlexboxLayout flex = findFlex(root);
        if (flex == null) {
            return;
        }
        flex.removeAllViews();
        Context ctx = flex.getContext();
        String bind = V2Form.fieldKey(cfg, scope);
        // Multi-select is on when either multiple or multi is truthy.
        boolean multi = truthy(cfg, "multiple") || truthy(cfg, "multi");
        List<JsonObject> choices = V2Form.choices(cfg);
        // In single mode, selectedKeys falls back to the first choice. The seed then stores that
        // choice, so a fresh selector always has a value.
        Set<String> sel = selectedKeys(V2Form.resolveValue(cfg, host.formValues(), scope),
                choices, multi);
        if (!bind.isEmpty()) {
            V2Form.seed(host.formValues(), bind, selectorValue(sel, multi));
        }
        int margin = ScriptUtils.dpToPx(ctx, 8);
        // Active chips use the accent colour with white text; idle chips use FILL with TEXT.
        int onColor = V2Theme.accent(ctx, cfg, "color", "activeColor", "selectedColor", "accent");
        for (final JsonObject ch : choices) {
            final String val = V2Form.choiceValue(ch);
            boolean on = sel.contains(val);
            TextView tag = new TextView(ctx);
            tag.setText(V2Expr.interpolate(V2Form.choiceLabel(ch), scope));
            V2Style.textSizeSp(tag, 13);
            tag.setGravity(Gravity.CENTER);
            int px = ScriptUtils.dpToPx(ctx, 12);
            int py = ScriptUtils.dpToPx(ctx, 6);
            tag.setPadding(px, py, px, py);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(ScriptUtils.dpToPx(ctx, 16));
            if (on) {
                bg.setColor(onColor);
                tag.setTextColor(Color.WHITE);
            } else {
                bg.setColor(Color.parseColor(FILL));
                tag.setTextColor(Color.parseColor(TEXT));
            }
            tag.setBackground(bg);
            FlexboxLayout.LayoutParams af = new FlexboxLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only end and bottom margins are set, so wrapped rows keep even spacing without a
            // leading gap.
            af.setMargins(0, 0, margin, margin);
            tag.setLayoutParams(af);
            final FlexboxLayout self = flex;
            final V2PageRenderer.Host fhost = host;
            final JsonObject fcfg = cfg;
            final JsonObject fscope = scope;
            final String fbind = bind;
            final List<JsonObject> fchoices = choices;
            final boolean fmulti = multi;
            // Chips are tappable only when the choice is not disabled and a change listener or
            // binding exists.
            if (!truthy(ch, "disabled") && V2PageEvents.listensChange(cfg, bind)) {
                tag.setClickable(true);
                tag.setFocusable(true);
                tag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectorOptionClick(fcfg, fhost, fscope, fchoices, fmulti, val, fbind, self, v);
                    }
                });
            }
            flex.addView(tag);
        }
    }

    static void onSelectorOptionClick(JsonObject cfg, V2PageRenderer.Host host, JsonObject scope,
                                              List<JsonObject> choices, boolean multi, String val, String bind,
                                              FlexboxLayout flexView, View v) {
        // In multi mode a tap toggles val. In single mode the set becomes exactly {val}, so
        // tapping the selected chip keeps it selected. The result is committed, then the flex is
        // repainted from the re-read value.
        Set<String> sel = selectedKeys(V2Form.resolveValue(cfg, host.formValues(), scope), choices, multi);
        if (multi) {
            if (!sel.add(val)) {
                sel.remove(val);
            }
        } else {
            sel.clear();
            sel.add(val);
        }
        JsonElement next = selectorValue(sel, multi);
        V2PageEvents.commitChange(V2PageRenderer.sessionOf(host), cfg, scope, bind, next, true);
        paintSelector(flexView, host, cfg, scope);
    }

    private static Set<String> selectedKeys(JsonElement val, List<JsonObject> choices, boolean multi) {
        Set<String> keys = new LinkedHashSet<String>();
        // An array value yields each non-empty stringified element. Any other value, including one
        // scalar in multi mode, yields at most one key.
        if (val != null && val.isJsonArray()) {
            for (JsonElement e : val.getAsJsonArray()) {
                String s = V2Expr.stringify(e);
                if (!s.isEmpty()) {
                    keys.add(s);
                }
            }
        } else {
            String s = V2Expr.stringify(val);
            if (!s.isEmpty()) {
                keys.add(s);
            }
        }
        // Only single mode falls back to the first choice's value. Multi mode may stay empty,
        // which is stored as an empty array.
        if (keys.isEmpty() && !multi && !choices.isEmpty()) {
            keys.add(V2Form.choiceValue(choices.get(0)));
        }
        return keys;
    }

    private static JsonElement selectorValue(Set<String> sel, boolean multi) {
        if (multi) {
            JsonArray arr = new JsonArray();
            for (String k : sel) {
                arr.add(k);
            }
            return arr;
        }
        // Single mode stores the first key, or "" when the set is empty.
        return new JsonPrimitive(sel.isEmpty() ? "" : sel.iterator().next());
    }

    // ── popover ──

    private static boolean popoverArrow(JsonObject cfg) {
        // The arrow shows by default: cfg is null, the key is absent, or the value is truthy.
        return cfg == null || !cfg.has("arrow") || V2Expr.isTruthy(cfg.get("arrow"));
    }

    /** popover 面板：自绘一个旋转 45° 的方块作为指向锚点的箭头。 */
    public static final class PopoverPanel extends LinearLayout {

        /**
         * Filled with the same colour as the panel background, through setFill.
         */
        private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Side of the arrow square, 8dp in pixels.
         */
        private final int arrowSize;
        /**
         * Which popover placement the panel has; the arrow goes on the opposite edge.
         */
        private String side = "bottom";
        /**
         * Pixel offset along the arrow's edge, measured from the panel's left or top.
         */
        private float arrowAt;
        private boolean showArrow;

        public PopoverPanel(Context context) {
            super(context);
            setWillNotDraw(false);
            // 箭头画在面板边缘之外，不能被裁剪
            setClipToPadding(false);
            setClipChildren(false);
            // Half of this size becomes the half-width of the rotated square drawn in
            // dispatchDraw.
            arrowSize = ScriptUtils.dpToPx(context, 8);
            arrowPaint.setStyle(Paint.Style.FILL);
        }

        public void setFill(int color) {
            arrowPaint.setColor(color);
            invalidate();
        }

        public void setShowArrow(boolean show) {
            showArrow = show;
            invalidate();
        }

        public void placeArrow(String side, float at) {
            // A null or empty side falls back to bottom, the arrow-on-top-edge case.
            this.side = side != null && !side.isEmpty() ? side : "bottom";
            arrowAt = at;
            invalidate();
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            // The arrow is drawn after the children, so it sits above them. Center placement never
            // gets an arrow.
            super.dispatchDraw(canvas);
            if (!showArrow || "center".equals(side)) {
                return;
            }
            float s = arrowSize / 2f;
            float x;
            float y;
            int w = getWidth();
            int h = getHeight();
            // The arrow position is clamped to stay 12dp from both corners. The inner Math.max
            // keeps the range valid when the edge is shorter than 24dp, where the arrow sits at
            // min. Example: width 200 and arrowAt 5 with min 12 give x = 12.
            float min = ScriptUtils.dpToPx(getContext(), 12);
            switch (side) {
                // A top placement puts the panel above the anchor, so the arrow sits on the bottom
                // edge. Left puts it on the right edge, right on the left edge, and bottom or
                // default on the top edge.
                case "top":
                    x = Math.max(min, Math.min(Math.max(min, w - min), arrowAt));
                    y = h;
                    break;
                case "left":
                    x = w;
                    y = Math.max(min, Math.min(Math.max(min, h - min), arrowAt));
                    break;
                case "right":
                    x = 0f;
                    y = Math.max(min, Math.min(Math.max(min, h - min), arrowAt));
                    break;
                default:
                    x = Math.max(min, Math.min(Math.max(min, w - min), arrowAt));
                    y = 0f;
                    break;
            }
            // A square centred on the edge point and rotated 45° forms a diamond, half of which
            // pokes outside the panel toward the anchor.
            canvas.save();
            canvas.translate(x, y);
            canvas.rotate(45);
            canvas.drawRect(-s, -s, s, s, arrowPaint);
            canvas.restore();
        }
    }

    public static void placePopover(View root) {
        if (root == null) {
            return;
        }
        // Only roots built by popover are in the map; anything else returns immediately. The panel
        // is the direct child tagged v2-popup-panel.
        JsonObject cfg = POPOVER_NODES.get(root);
        if (cfg == null) {
            return;
        }
        View panel = null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View c = ((ViewGroup) root).getChildAt(i);
            if ("v2-popup-panel".equals(c.getTag())) {
                panel = c;
                break;
            }
        }
        if (panel == null) {
            return;
        }
        // The anchor is resolved from the current V2Ui session each time, so a retry may pick up a
        // newer last tap.
        V2Ui.Session sess = V2Ui.current();
        View anchor = findPopoverAnchor(sess, cfg);
        int w = root.getWidth();
        int h = root.getHeight();
        int margin = ScriptUtils.dpToPx(root.getContext(), 10);
        if (w <= 0 || h <= 0) {
            // 尚未完成布局，下一帧再定位
            root.post(() -> placePopover(root));
            return;
        }
        // The panel is measured with at most the root's size. A zero result falls back to 160 by
        // 40dp so positioning still works.
        panel.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        int pw = panel.getMeasuredWidth();
        int ph = panel.getMeasuredHeight();
        if (pw <= 0) {
            pw = ScriptUtils.dpToPx(root.getContext(), 160);
        }
        if (ph <= 0) {
            ph = ScriptUtils.dpToPx(root.getContext(), 40);
        }
        int x;
        int y;
        // Anchor coordinates are converted into the root's space by subtracting the two screen
        // locations.
        if (anchor != null && anchor.isShown()) {
            int[] rootLoc = new int[2];
            int[] aLoc = new int[2];
            root.getLocationOnScreen(rootLoc);
            anchor.getLocationOnScreen(aLoc);
            int ax = aLoc[0] - rootLoc[0];
            int ay = aLoc[1] - rootLoc[1];
            int aw = anchor.getWidth();
            int ah = anchor.getHeight();
            String placement = V2Popup.position(cfg);
            // Example for bottom: anchor x 100, width 40 and panel width 120 give x = 100 + 20 -
            // 60 = 60, with y margin pixels below the anchor. Top, left and right mirror this, and
            // center overlaps the anchor's centre.
            switch (placement) {
                case "top":
                    x = ax + aw / 2 - pw / 2;
                    y = ay - ph - margin;
                    break;
                case "left":
                    x = ax - pw - margin;
                    y = ay + ah / 2 - ph / 2;
                    break;
                case "right":
                    x = ax + aw + margin;
                    y = ay + ah / 2 - ph / 2;
                    break;
                case "center":
                    x = ax + aw / 2 - pw / 2;
                    y = ay + ah / 2 - ph / 2;
                    break;
                case "bottom":
                default:
                    x = ax + aw / 2 - pw / 2;
                    y = ay + ah + margin;
                    break;
            }
        } else {
            // With no visible anchor, the panel is centred horizontally and placed 72dp below the
            // top.
            x = Math.max(margin, (w - pw) / 2);
            y = ScriptUtils.dpToPx(root.getContext(), 72);
        }
        // The panel is clamped to keep margin from every edge. If it is wider than the root minus
        // two margins, the inner min goes below margin and the outer max pins it at margin.
        x = Math.max(margin, Math.min(x, w - pw - margin));
        y = Math.max(margin, Math.min(y, h - ph - margin));
        // Any existing FrameLayout params are reused. Top-start gravity makes leftMargin and
        // topMargin act as absolute offsets.
        FrameLayout.LayoutParams lp = panel.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) panel.getLayoutParams()
                : new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        panel.setLayoutParams(lp);
        if (panel instanceof PopoverPanel) {
            PopoverPanel pp = (PopoverPanel) panel;
            // 箭头指向 anchor 中心，无 anchor 时居中
            String side = V2Popup.position(cfg);
            // Example: anchor centre 120 with panel x 60 puts the arrow at 60, the middle of a
            // 120px panel. If clamping moved the panel, the arrow shifts so it still points at the
            // anchor.
            float at = pw / 2f;
            if (anchor != null && anchor.isShown()) {
                int[] rootLoc = new int[2];
                int[] aLoc = new int[2];
                root.getLocationOnScreen(rootLoc);
                anchor.getLocationOnScreen(aLoc);
                int aw = anchor.getWidth();
                int ah = anchor.getHeight();
                at = ("left".equals(side) || "right".equals(side))
                        ? (aLoc[1] - rootLoc[1] + ah / 2) - y
                        : (aLoc[0] - rootLoc[0] + aw / 2) - x;
            }
            pp.placeArrow(side, at);
        }
    }

    private static View findPopoverAnchor(V2Ui.Session sess, JsonObject cfg) {
        // Lookup order: the anchor id in this session, then the parent session, then the last
        // tapped view in this session, then the parent's last tap. No session means no anchor.
        if (sess == null) {
            return null;
        }
        String id = V2Popup.anchorId(cfg);
        View anchor = null;
        if (!id.isEmpty()) {
            anchor = sess.nodeViews.get(id);
            if (anchor == null && sess.parent != null) {
                anchor = sess.parent.nodeViews.get(id);
            }
        }
        if (anchor == null) {
            anchor = sess.lastTap != null ? sess.lastTap : (sess.parent != null ? sess.parent.lastTap : null);
        }
        return anchor;
    }

    public static View popover(V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        Context ctx = host.context();
        FrameLayout root = new FrameLayout(ctx);
        root.setTag("v2-popup:popover");
        // The map entry lets placePopover recover cfg from the root alone.
        POPOVER_NODES.put(root, cfg);
        if (V2Popup.mask(cfg)) {
            View m = new View(ctx);
            m.setTag("v2-popup-mask");
            m.setBackgroundColor(Color.parseColor("#33000000"));
            // The mask fills the root under the panel. Taps on it go to popoverMaskTap, which
            // closes the layer only when closeOnMask allows it.
            m.setOnClickListener(v -> popoverMaskTap(cfg, host));
            root.addView(m, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        JsonObject st = V2Style.of(cfg);
        // Style background defaults to TEXT and text colour to white. The same bg colours both the
        // panel drawable and the arrow.
        int bg = V2Style.color(V2Style.str(st, "background"), Color.parseColor(TEXT));
        int fg = V2Style.color(V2Style.str(st, "color"), Color.WHITE);
        float radius = V2Style.scalar(st, "radius", 8);
        PopoverPanel body = new PopoverPanel(ctx);
        body.setTag("v2-popup-panel");
        body.setOrientation(LinearLayout.VERTICAL);
        // The panel is clickable so taps inside it do not fall through to the mask.
        body.setClickable(true);
        body.setFill(bg);
        // The arrow is hidden for center placement as well as when arrow is falsy.
        body.setShowArrow(popoverArrow(cfg) && !"center".equals(V2Popup.position(cfg)));
        int pad = ScriptUtils.dpToPx(ctx, 12);
        body.setPadding(pad, pad, pad, pad);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(bg);
        panelBg.setCornerRadius(ScriptUtils.dpToPx(ctx, radius));
        body.setBackground(panelBg);
        String txt = V2Expr.interpolate(V2PageRenderer.firstStr(cfg, "text", "title", "content"), scope);
        if (!txt.isEmpty()) {
            TextView tv = new TextView(ctx);
            tv.setText(txt);
            tv.setTextColor(fg);
            V2Style.textSizeSp(tv, 13);
            body.addView(tv);
        }
        for (JsonElement ch : V2Popup.body(cfg)) {
            View v = V2PageRenderer.create(ch, host, scope);
            if (v != null) {
                body.addView(v);
            }
        }
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.gravity = Gravity.TOP | Gravity.START;
        // These 8dp margins only hold until placePopover replaces them with computed offsets.
        int gap = ScriptUtils.dpToPx(ctx, 8);
        bp.setMargins(gap, gap, gap, gap);
        root.addView(body, bp);
        // 箭头伸出面板之外，根布局不裁剪子视图
        root.setClipChildren(false);
        root.setClipToPadding(false);
        // Positioning is posted so it runs after the root is attached and, ideally, measured.
        root.post(() -> placePopover(root));
        return root;
    }

    public static boolean maskCloseOnTap(JsonObject cfg) {
        // A null cfg closes on tap. closeOnTap takes priority over closeOnMask, and with neither
        // key the layer closes.
        if (cfg == null) {
            return true;
        }
        if (cfg.has("closeOnTap")) {
            return V2Expr.isTruthy(cfg.get("closeOnTap"));
        }
        if (cfg.has("closeOnMask")) {
            return V2Expr.isTruthy(cfg.get("closeOnMask"));
        }
        return true;
    }

    public static int maskColor(JsonObject cfg) {
        JsonObject st = V2Style.of(cfg);
        String bg = V2Style.str(st, "background");
        // A style background wins outright, defaulting to translucent black if it cannot be
        // parsed.
        if (!bg.isEmpty()) {
            return V2Style.color(bg, Color.parseColor("#66000000"));
        }
        String color = V2Style.str(cfg, "color");
        float opacity = Float.NaN;
        if (cfg != null && cfg.has("opacity")) {
            opacity = V2Style.num(cfg, "opacity", 0.4f);
        }
        int base;
        // The base is white for "white" or its Chinese alias, the parsed colour for a # string,
        // and black otherwise.
        if ("white".equalsIgnoreCase(color) || "白".equals(color)) {
            base = Color.WHITE;
        } else {
            base = color.startsWith("#") ? V2Style.color(color, Color.BLACK) : Color.BLACK;
        }
        // 带透明度的 #AARRGGBB 且未给 opacity 时直接使用
        if (Float.isNaN(opacity) && color.length() >= 9 && color.startsWith("#")) {
            return base;
        }
        float alpha = Float.isNaN(opacity) ? 0.4f : opacity;
        // Opacity above 1 is read as a percent. Example: 40 becomes 0.4, then a = round(255 × 0.4)
        // = 102. With no opacity the default is 0.4 as well.
        if (alpha > 1f) {
            alpha = alpha / 100f;
        }
        alpha = Math.max(0f, Math.min(1f, alpha));
        int a = Math.round(255f * alpha);
        return Color.argb(a, Color.red(base), Color.green(base), Color.blue(base));
    }

    public static View mask(V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        Context ctx = host.context();
        FrameLayout root = new FrameLayout(ctx);
        root.setTag("v2-popup:mask");
        // The root and the mask share one listener, so a tap on either runs maskTap.
        root.setClickable(true);
        View m = new View(ctx);
        m.setTag("v2-popup-mask");
        m.setClickable(true);
        m.setBackgroundColor(maskColor(cfg));
        View.OnClickListener maskClick = v -> maskTap(host, cfg, scope);
        m.setOnClickListener(maskClick);
        root.setOnClickListener(maskClick);
        root.addView(m, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        JsonArray body = V2Popup.body(cfg);
        // With no body, the layer is only the full-screen mask.
        if (body.size() == 0) {
            return root;
        }
        LinearLayout panel = new LinearLayout(ctx);
        panel.setTag("v2-popup-panel");
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        // The panel is clickable so taps on the content do not reach the mask listener.
        panel.setClickable(true);
        boolean first = true;
        for (JsonElement ch : body) {
            View child = V2PageRenderer.create(ch, host, scope);
            if (child == null) {
                continue;
            }
            if (!first) {
                View gap = new View(ctx);
                gap.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ScriptUtils.dpToPx(ctx, 8)));
                panel.addView(gap);
            }
            // The child's own params are kept except for width, which is forced to wrap_content so
            // the panel's centre gravity can centre each child.
            ViewGroup.LayoutParams clp = child.getLayoutParams();
            if (clp == null) {
                clp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                clp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            child.setLayoutParams(clp);
            panel.addView(child);
            first = false;
        }
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.gravity = Gravity.CENTER;
        root.addView(panel, pp);
        return root;
    }

    public static View dialog(V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        Context ctx = host.context();
        FrameLayout root = new FrameLayout(ctx);
        root.setTag("v2-popup:center");
        // The mask is optional and translucent black. Its tap goes through dialogMaskTap, which
        // honours closeOnMask.
        if (V2Popup.mask(cfg)) {
            View m = new View(ctx);
            m.setTag("v2-popup-mask");
            m.setBackgroundColor(Color.parseColor("#66000000"));
            m.setOnClickListener(v -> dialogMaskTap(cfg, host, scope));
            root.addView(m, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        LinearLayout panel = new LinearLayout(ctx);
        panel.setTag("v2-popup-panel");
        panel.setOrientation(LinearLayout.VERTICAL);
        // The panel is clickable so taps inside it never reach the mask.
        panel.setClickable(true);
        int pad = ScriptUtils.dpToPx(ctx, 16);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(ScriptUtils.dpToPx(ctx, 12));
        panel.setBackground(bg);
        String title = V2Expr.interpolate(V2PageRenderer.firstStr(cfg, "title", "label"), scope);
        if (!title.isEmpty()) {
            TextView t = new TextView(ctx);
            t.setText(title);
            t.setTextColor(Color.parseColor(TEXT));
            V2Style.textSizeSp(t, 17);
            t.setGravity(Gravity.CENTER);
            t.getPaint().setFakeBoldText(true);
            panel.addView(t);
        }
        String msg = V2Expr.interpolate(
                V2PageRenderer.firstStr(cfg, "text", "message", "content", "desc"), scope);
        if (!msg.isEmpty()) {
            TextView t = new TextView(ctx);
            t.setText(msg);
            t.setTextColor(Color.parseColor(MUTED));
            V2Style.textSizeSp(t, 14);
            t.setGravity(Gravity.CENTER);
            // The message gets top padding only when a title is shown above it.
            t.setPadding(0, ScriptUtils.dpToPx(ctx, title.isEmpty() ? 0 : 8), 0, 0);
            panel.addView(t);
        }
        LinearLayout acts = new LinearLayout(ctx);
        acts.setOrientation(LinearLayout.HORIZONTAL);
        acts.setPadding(0, ScriptUtils.dpToPx(ctx, 16), 0, 0);
        String cancelTxt = V2Expr.interpolate(V2PageRenderer.firstStr(cfg, "cancelText", "cancel"), scope);
        // With no cancel text, the default Chinese label is used unless hideCancel is truthy. An
        // empty result omits the button entirely.
        if (cancelTxt.isEmpty() && !truthy(cfg, "hideCancel")) {
            cancelTxt = "取消";
        }
        String confirmTxt = V2Expr.interpolate(
                V2PageRenderer.firstStr(cfg, "confirmText", "okText", "confirm"), scope);
        // The confirm button is always present and falls back to its default Chinese label.
        if (confirmTxt.isEmpty()) {
            confirmTxt = "确定";
        }
        if (!cancelTxt.isEmpty()) {
            TextView cancel = dialogBtn(ctx, cancelTxt, false, cfg);
            cancel.setOnClickListener(v -> dialogCancel(cfg, host, scope));
            // Cancel and confirm share the row with equal weight 1; the 8dp end margin separates
            // them.
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            clp.setMarginEnd(ScriptUtils.dpToPx(ctx, 8));
            cancel.setLayoutParams(clp);
            acts.addView(cancel);
        }
        TextView confirm = dialogBtn(ctx, confirmTxt, true, cfg);
        confirm.setOnClickListener(v -> dialogConfirm(cfg, host, scope));
        confirm.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        acts.addView(confirm);
        panel.addView(acts);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The panel is full width minus 40dp on each side and vertically centred.
        lp.gravity = Gravity.CENTER;
        int inset = ScriptUtils.dpToPx(ctx, 40);
        lp.setMarginStart(inset);
        lp.setMarginEnd(inset);
        root.addView(panel, lp);
        return root;
    }

    private static TextView dialogBtn(Context ctx, String label, boolean primary, JsonObject cfg) {
        TextView btn = new TextView(ctx);
        btn.setText(label);
        btn.setGravity(Gravity.CENTER);
        V2Style.textSizeSp(btn, 15);
        int px = ScriptUtils.dpToPx(ctx, 10);
        btn.setPadding(px, px, px, px);
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(ScriptUtils.dpToPx(ctx, 8));
        // The primary button uses the accent colour with white text; the secondary uses FILL with
        // TEXT.
        if (primary) {
            d.setColor(V2Theme.accent(ctx, cfg, "color", "activeColor", "accent"));
            btn.setTextColor(Color.WHITE);
        } else {
            d.setColor(Color.parseColor(FILL));
            btn.setTextColor(Color.parseColor(TEXT));
        }
        btn.setBackground(d);
        return btn;
    }

    public static View toast(V2PageRenderer.Host host, JsonObject cfg, JsonObject scope) {
        Context ctx = host.context();
        String placement = V2Popup.position(cfg);
        FrameLayout root = new FrameLayout(ctx);
        // The root tag carries the placement, for example v2-popup:top.
        root.setTag("v2-popup:" + placement);
        // Unlike dialog and popover, the toast mask appears only when cfg explicitly has a mask
        // key and V2Popup.mask agrees.
        if (cfg.has("mask") && V2Popup.mask(cfg)) {
            View m = new View(ctx);
            m.setBackgroundColor(Color.parseColor("#33000000"));
            root.addView(m, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        TextView tv = new TextView(ctx);
        String txt = V2Expr.interpolate(V2PageRenderer.firstStr(cfg, "text", "title", "message"), scope);
        tv.setText(txt);
        JsonObject st = V2Style.of(cfg);
        String fg = V2Style.str(st, "color");
        // An empty style colour means white. Unparseable colours also fall back to white, and the
        // background likewise falls back to a near-opaque dark fill.
        tv.setTextColor(V2Style.color(fg.isEmpty() ? "#FFFFFF" : fg, Color.WHITE));
        V2Style.textSizeSp(tv, 13);
        int px = ScriptUtils.dpToPx(ctx, 14);
        int py = ScriptUtils.dpToPx(ctx, 8);
        tv.setPadding(px, py, px, py);
        GradientDrawable bg = new GradientDrawable();
        String b = V2Style.str(st, "background");
        bg.setColor(V2Style.color(b.isEmpty() ? "#E0191C1C" : b, Color.parseColor("#E0191C1C")));
        bg.setCornerRadius(ScriptUtils.dpToPx(ctx, 16));
        tv.setBackground(bg);
        int gravity = Gravity.CENTER;
        // Top and bottom pin the text horizontally centred to that edge; any other placement
        // centres it.
        if ("top".equals(placement)) {
            gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else if ("bottom".equals(placement)) {
            gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = gravity;
        // A 48dp margin on all sides keeps the toast clear of the screen edges.
        int margin = ScriptUtils.dpToPx(ctx, 48);
        lp.setMargins(margin, margin, margin, margin);
        root.addView(tv, lp);
        return root;
    }

    private static boolean truthy(JsonObject cfg, String key) {
        // An absent key or null cfg counts as false; a present key is judged by V2Expr.isTruthy.
        return cfg != null && cfg.has(key) && V2Expr.isTruthy(cfg.get(key));
    }

    /** 刻度视图：按 (mark - min) / (max - min) 在水平轨道上绘制圆点，不处理触摸。 */
    public static class MarksView extends View {

        /**
         * Each mark's position along the track, as a fraction of the min..max span.
         */
        private final List<Float> ratios = new ArrayList<Float>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public MarksView(Context context) {
            super(context);
            setWillNotDraw(false);
            paint.setColor(Color.parseColor("#C5D9D6"));
        }

        public void setMarks(List<Double> marks, double min, double max) {
            ratios.clear();
            // A zero or negative span clears all marks. Null marks are skipped. Example: min 0,
            // max 10 and mark 2.5 give 0.25; out-of-range marks are stored as they are and clamped
            // when drawn.
            double span = max - min;
            if (span <= 0) {
                invalidate();
                return;
            }
            for (Double mark : marks) {
                if (mark == null) {
                    continue;
                }
                ratios.add((float) ((mark - min) / span));
            }
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (ratios.isEmpty()) {
                return;
            }
            int w = getWidth();
            int h = getHeight();
            float pl = getPaddingLeft();
            float pr = getPaddingRight();
            // The track is the width inside the horizontal padding, at least 1px. Each dot is
            // centred vertically.
            float usable = Math.max(1, w - pl - pr);
            float cy = h / 2f;
            float r = ScriptUtils.dpToPx(getContext(), 3);
            for (Float ratio : ratios) {
                // Example: ratio 1.2 clamps to 1 and is drawn at the right end of the track.
                float ratio2 = Math.max(0f, Math.min(1f, ratio));
                canvas.drawCircle(pl + ratio2 * usable, cy, r, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // 仅作标注，不消费触摸事件
            return false;
        }
    }
}

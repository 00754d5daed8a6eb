/*
 * Turns a page's JSON title declaration into a Toolbar's visibility, title text, colours, title
 * alignment and a row of right-side buttons. `of` reduces the element to a visible flag, text and
 * style through `visible`, `textOf` and `styleOf`. `apply` first removes any earlier tagged button
 * row, then either hides the bar or sets its text, colours and title styling and rebuilds the row
 * from `rightItems`. `refresh` re-applies the bar for the displayed session only when the text
 * holds a brace or right items exist, and `refreshTitleBar` finds the toolbar by trying three id
 * pairs in turn.
 */
package top.ralravex.script.v2;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import top.ralravex.script.R;
import top.ralravex.script.func.ScriptUtils;

/**
 * V2 {@link androidx.appcompat.widget.Toolbar} 标题栏：只在页面JSON里有 {@code title} 时显示，
 * 并支持右侧内置按钮（{@code right}），复用控件的 {@code tap} / {@code action} 体系。
 *
 * <h3>schema</h3>
 *
 * <pre>
 * "title": "脚本",                                // 字符串
 * "title": {"text": "脚本", "fontWeight": "bold"}, // 展开形式
 * "title": {
 *   "text": "{name}",
 *   "right": [
 *     {"icon": "...", "action": {...}},
 *     {"text": "更多", "color": "#FFFFFF", "onTap": ...}
 *   ]
 * }
 * </pre>
 *
 * 未声明 {@code title} → 标题栏保持隐藏。{@code hidden} / {@code show}
 * / {@code visible} 取假亦隐藏。text 内 {@code {expr}} 做插值。右按钮点击 → 触发 tap 事件及
 * {@link V2PageRenderer#runAction}。
 */
public final class V2TitleBar {

    /** 右侧区域标记名：清空 / 定位时靠它识别。 */
    private static final Object RIGHT_TAG = "v2_title_right";

    final boolean visible;
    final String text;
    final JsonObject style;

    /**
     * Null text becomes "" and null style becomes an empty object, so later code never null-checks
     * these fields.
     */
    private V2TitleBar(boolean visible, String text, JsonObject style) {
        this.visible = visible;
        this.text = text == null ? "" : text;
        this.style = style == null ? new JsonObject() : style;
    }

    /** 织入：按页面JSON驱动 Toolbar 的显隐/标题/样式 + 右侧按钮；{@code title} 未声明即隐藏。 */
    public static void apply(Toolbar tb, View wrapper, V2Page page, String fallbackText) {
        apply(tb, wrapper, page, fallbackText, null);
    }

    /**
     * 织入（带作用域）：{@code scope} 非空时把标题文字里的 {@code {expr}} 插值掉。
     */
    public static void apply(Toolbar tb, View wrapper, V2Page page, String fallbackText, JsonObject scope) {
        if (tb == null) return;
        // Runs before the visibility check, so a bar that is about to be hidden also loses its old
        // buttons; repeated apply calls therefore never stack rows.
        clearRight(tb);
        V2TitleBar t = of(page);
        if (!t.visible) {
            // With a wrapper, only the wrapper is hidden and the toolbar's own visibility is left
            // as it was, which is why the visible branch sets both.
            if (wrapper != null) wrapper.setVisibility(View.GONE);
            else tb.setVisibility(View.GONE);
            return;
        }
        if (wrapper != null) wrapper.setVisibility(View.VISIBLE);
        tb.setVisibility(View.VISIBLE);
        // Declared but empty text uses the fallback, e.g. title {"background":"#000"} with
        // fallback "Home" shows "Home"; interpolation runs afterwards, so the fallback may hold
        // {expr} too.
        String text = t.text.isEmpty() ? (fallbackText == null ? "" : fallbackText) : t.text;
        if (scope != null) text = V2Expr.interpolate(text, scope);
        tb.setTitle(text);
        String bg = V2Style.str(t.style, "background");
        if (!bg.isEmpty()) {
            // The same colour goes to the wrapper so the bar and its container match; 0 is the
            // default colour passed.
            int color = V2Style.color(bg, 0);
            tb.setBackgroundColor(color);
            if (wrapper != null) wrapper.setBackgroundColor(color);
        }
        String fg = V2Style.str(t.style, "color");
        // An unparseable colour value falls back to opaque black.
        if (!fg.isEmpty()) tb.setTitleTextColor(V2Style.color(fg, 0xFF000000));
        paintTitle(tb, t.style);
        // 标题 TextView 可能在下一帧才就位，布局后再染一次。
        tb.post(new Runnable() { @Override public void run() { paintTitle(tb, t.style); } });
        // The right row is rebuilt from the raw title element, not from the parsed style.
        applyRight(tb, page == null ? null : page.titleRaw(), scope);
    }

    /** 移除此前放入的右侧按钮组。 */
    private static void clearRight(Toolbar tb) {
        // Iterates from the end so that removing index i never shifts a child that has not been
        // checked yet.
        for (int i = tb.getChildCount() - 1; i >= 0; i--) {
            View c = tb.getChildAt(i);
            if (RIGHT_TAG.equals(c.getTag())) tb.removeViewAt(i);
        }
    }

    /** {@code title} 是否声明：非空字符串或对象。 */
    public static boolean declared(JsonElement el) {
        if (el == null || el.isJsonNull()) return false;
        // Whitespace-only strings are not declarations; any other primitive, such as a number,
        // counts once converted to a string. Arrays never count.
        if (el.isJsonPrimitive()) return !el.getAsString().trim().isEmpty();
        return el.isJsonObject();
    }

    /**
     * Skips JSON null values, so "right": null lets "actions" or "rightActions" be used instead.
     */
    private static JsonElement firstPresent(JsonObject o, String... keys) {
        if (o == null || keys == null) return null;
        for (String k : keys) {
            if (o.has(k) && !o.get(k).isJsonNull()) return o.get(k);
        }
        return null;
    }

    /**
     * Unlike firstPresent, empty strings are skipped as well; returns "" when no key yields text.
     */
    private static String firstStr(JsonObject o, String... keys) {
        for (String k : keys) {
            String v = V2Style.str(o, k);
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    static void onRightTap(JsonObject r, JsonObject scope) {
        V2Ui.Session s = V2PageMethods.root(V2Ui.current());
        JsonObject sc = scope;
        // Without a passed scope, the host's scope is used for the event and the action.
        if (sc == null && s != null && s.host != null) sc = s.host.scope();
        // lastTap is cleared and the form flushed before the tap event is emitted.
        if (s != null) s.lastTap = null;
        if (s != null) V2Ui.flushForm(s);
        V2PageEvents.emitNamed(s, r, sc, "tap", null, "onTap", "onClick");
        // The action runs only when it is a JSON object and a session with a host exists; the tap
        // event is emitted even when the session is null.
        if (r.has("action") && r.get("action").isJsonObject()
                && s != null && s.host != null) {
            V2PageRenderer.runAction(s.host, r.getAsJsonObject("action"), sc);
        }
    }

    static void paintTitle(Toolbar tb, JsonObject style) {
        TextView title = titleView(tb);
        // No title TextView yet means styling is skipped; the posted second call in apply covers
        // that case.
        if (title == null) return;
        V2Style.applyText(title, style);
        // 标题居中 / 靠右 / 靠左：对齐走 LayoutParams 的 gravity。
        String align = V2Style.str(style, "align");
        android.view.ViewGroup.LayoutParams lp = title.getLayoutParams();
        // Alignment applies only with Toolbar.LayoutParams. An unknown or empty align leaves the
        // gravity unchanged.
        if (lp instanceof Toolbar.LayoutParams) {
            Toolbar.LayoutParams tlp = (Toolbar.LayoutParams) lp;
            if ("center".equals(align)) {
                tlp.gravity = android.view.Gravity.CENTER;
            } else if ("right".equals(align) || "end".equals(align)) {
                tlp.gravity = android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL;
            } else if ("left".equals(align) || "start".equals(align)) {
                tlp.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
            }
            title.setLayoutParams(tlp);
        }
    }

    /**
     * 按当前作用域重新织入标题栏：仅当标题文字含 {@code {expr}} 或有右侧按钮时才需要，
     * 且只处理当前正在显示的 session。
     */
    public static void refresh(V2Ui.Session s) {
        // Bails out early without a session or host, since the page and its scope both come from
        // the host.
        if (s == null || s.host == null) return;
        // 只刷当前正在显示的页面，后台 session 不要去碰别的页面的 Toolbar。
        if (s != V2Ui.current()) return;
        V2Page page = s.host.page();
        V2TitleBar t = of(page);
        if (!t.visible) return;
        // A title with no brace and no right items does not depend on scope, so re-applying would
        // change nothing.
        if (t.text.indexOf('{') < 0 && rightItems(page == null ? null : page.titleRaw()).isEmpty()) {
            return;
        }
        Activity host = V2PageBinder.activityOf(s.host.context());
        if (host == null) return;
        host.runOnUiThread(new DispatchRunnable2(4, host, page, s));
    }

    /** Re-applies the title bar of page on host's toolbar (UI thread). */
    static void refreshTitleBar(Activity host, V2Page page, V2Ui.Session s) {
        // The wrapper always comes from the same id pair as the toolbar that was found; if none of
        // the three toolbars exist, nothing happens.
        Toolbar tb = host.findViewById(R.id.toolbar);
        View wrapper = host.findViewById(R.id.toolbar_container);
        if (tb == null) {
            tb = host.findViewById(R.id.v2_toolbar);
            wrapper = host.findViewById(R.id.v2_toolbar_wrap);
        }
        if (tb == null) {
            tb = host.findViewById(R.id.page_top_bar);
            wrapper = host.findViewById(R.id.page_safe);
        }
        if (tb == null) {
            return;
        }
        // Fallback text is null, so a title whose text is empty stays empty here.
        apply(tb, wrapper, page, null, s.host.scope());
    }

    private static View rightButton(Context ctx, JsonObject r, JsonObject scope) {
        if (r == null) return null;
        String icon = firstStr(r, "icon", "src", "image");
        if (scope != null && !icon.isEmpty()) icon = V2Expr.interpolate(icon, scope);
        String text = firstStr(r, "text", "title", "label");
        if (scope != null && !text.isEmpty()) text = V2Expr.interpolate(text, scope);
        // Size comes from "size", then the style's "width", then 24. For size 24 the hit area is
        // max(32, 40) = 40dp and the inset is (40dp − 24dp) / 2 = 8dp; for size 36 it is 44dp with
        // a 4dp inset.
        int size = (int) V2Style.num(r, "size", 0);
        if (size <= 0) size = (int) V2Style.num(V2Style.of(r), "width", 24);
        if (size <= 0) size = 24;
        // 可点热区至少 40dp。
        int pad = ScriptUtils.dpToPx(ctx, Math.max(size + 8, 40));
        // The icon keeps its size in the middle of the hit area.
        int inset = Math.max(0, (pad - ScriptUtils.dpToPx(ctx, size)) / 2);

        View v;
        // An icon wins over text; text then only serves as the content description.
        if (!icon.isEmpty()) {
            ImageView iv = new ImageView(ctx);
            v = iv;
            Drawable d = V2Drawables.load(ctx, icon, size);
            if (d != null) iv.setImageDrawable(d);
            // Icon tint also accepts "iconColor", which text buttons do not read.
            String tint = firstStr(r, "color", "tint", "iconColor");
            if (!tint.isEmpty()) {
                iv.setColorFilter(V2Style.color(tint, 0xFFFFFFFF),
                        PorterDuff.Mode.SRC_IN);
            }
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setPadding(inset, inset, inset, inset);
            v.setLayoutParams(new LinearLayout.LayoutParams(pad, pad));
            // 纯图按钮给个描述，便于无障碍与辨认。
            if (!text.isEmpty()) v.setContentDescription(text);
        } else if (!text.isEmpty()) {
            TextView tv = new TextView(ctx);
            v = tv;
            tv.setText(text);
            String tint = firstStr(r, "color", "tint");
            // Text buttons default to white when no colour is given.
            tv.setTextColor(V2Style.color(tint.isEmpty() ? "#FFFFFF" : tint, 0xFFFFFFFF));
            V2Style.textSizeSp(tv, V2Style.num(r, "fontSize", 15));
            tv.setGravity(android.view.Gravity.CENTER);
            tv.setPadding(ScriptUtils.dpToPx(ctx, 10), ScriptUtils.dpToPx(ctx, 8),
                    ScriptUtils.dpToPx(ctx, 10), ScriptUtils.dpToPx(ctx, 8));
            // Text buttons share the icon hit-area height as their minimum height.
            tv.setMinHeight(pad);
        } else {
            // Items with neither an icon nor text yield no view and are dropped by applyRight.
            return null;
        }
        v.setClickable(true);
        v.setFocusable(true);
        // The listener gets a deep copy of the item, so later edits to the page JSON do not reach
        // it.
        v.setOnClickListener(new PairClickListener(1, r.deepCopy(), scope));
        return v;
    }

    /** 收集右按钮列表：{@code right} / {@code actions} / {@code rightActions}。 */
    public static List<JsonObject> rightItems(JsonElement el) {
        // Always returns a list, never null. A single object counts as one item; in an array only
        // object entries count, e.g. [{"text":"A"},"x",null] gives one item.
        List<JsonObject> out = new ArrayList<>();
        if (el == null || !el.isJsonObject()) return out;
        JsonObject o = el.getAsJsonObject();
        JsonElement r = firstPresent(o, "right", "actions", "rightActions");
        if (r == null || r.isJsonNull()) return out;
        if (r.isJsonObject()) out.add(r.getAsJsonObject());
        else if (r.isJsonArray()) {
            for (JsonElement e : r.getAsJsonArray()) {
                if (e != null && e.isJsonObject()) out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static void applyRight(final Toolbar tb, JsonElement el, final JsonObject scope) {
        final List<JsonObject> items = rightItems(el);
        if (items.isEmpty()) return;
        final Context ctx = tb.getContext();
        LinearLayout box = new LinearLayout(ctx);
        // The tag lets clearRight remove this row and lets titleView skip its TextViews.
        box.setTag(RIGHT_TAG);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int hp = ScriptUtils.dpToPx(ctx, 4);
        box.setPadding(hp, 0, hp, 0);
        for (JsonObject b : items) {
            View v = rightButton(ctx, b, scope);
            if (v != null) box.addView(v);
        }
        // When no item produced a view, no empty tagged row is added to the toolbar.
        if (box.getChildCount() == 0) return;
        // 按钮组靠右、垂直居中。
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
        // Height MATCH_PARENT lets the row fill the toolbar height while its gravity centres the
        // buttons.
        tb.addView(box, lp);
    }

    private static TextView titleView(Toolbar tb) {
        // Returns the first direct TextView child that is neither the tagged row nor inside it.
        for (int i = 0; i < tb.getChildCount(); i++) {
            View c = tb.getChildAt(i);
            if (!(c instanceof TextView)) continue;
            TextView tv = (TextView) c;
            if (RIGHT_TAG.equals(c.getTag())) continue;
            ViewParent p = c.getParent();
            if (p instanceof ViewGroup && RIGHT_TAG.equals(((ViewGroup) p).getTag())) continue;
            return tv;
        }
        return null;
    }

    public static V2TitleBar of(JsonElement el) {
        return new V2TitleBar(visible(el), textOf(el), styleOf(el));
    }

    public static V2TitleBar of(V2Page page) {
        // A null page gives a hidden bar with empty text and style.
        if (page == null) return new V2TitleBar(false, "", new JsonObject());
        return of(page.titleRaw());
    }

    /** {@code title} 的文字：字符串原样；对象取 {@code text} / {@code title} / {@code label}。 */
    public static String textOf(JsonElement el) {
        if (el == null || el.isJsonNull()) return "";
        // Primitive text is returned untrimmed, unlike the check in declared.
        if (el.isJsonPrimitive()) return el.getAsString();
        if (!el.isJsonObject()) return "";
        JsonObject o = el.getAsJsonObject();
        String t = V2Style.str(o, "text");
        if (t.isEmpty()) t = V2Style.str(o, "title");
        if (t.isEmpty()) t = V2Style.str(o, "label");
        return t;
    }

    /** {@code title} 的样式：取其通用样式键，另认直接写在 title 上的 fontSize / color / fontWeight / background / align。 */
    public static JsonObject styleOf(JsonElement el) {
        JsonObject s = new JsonObject();
        if (el == null || !el.isJsonObject()) return s;
        JsonObject o = el.getAsJsonObject();
        JsonObject base = V2Style.of(o);
        // Keys taken from V2Style.of come first; the direct keys below are added afterwards, so
        // they replace any with the same name, e.g. a title-level "color" of "#222" overrides
        // "#111" from that base.
        for (String k : base.keySet()) s.add(k, base.get(k));
        for (String k : new String[]{"fontSize", "color", "fontWeight", "background", "align"}) {
            if (o.has(k) && !o.get(k).isJsonNull()) s.add(k, o.get(k));
        }
        return s;
    }

    /** {@code hidden} 为真或 {@code show} / {@code visible} 为假则隐藏。 */
    public static boolean visible(JsonElement el) {
        if (!declared(el)) return false;
        // A declared non-object, i.e. a non-blank string, is always visible.
        if (el == null || !el.isJsonObject()) return true;
        JsonObject o = el.getAsJsonObject();
        // The three flags are checked in turn, and any one of them hides the bar:
        // {"text":"A","show":false} is hidden even without "hidden".
        if (o.has("hidden") && V2Expr.isTruthy(o.get("hidden"))) return false;
        if (o.has("show") && !V2Expr.isTruthy(o.get("show"))) return false;
        if (o.has("visible") && !V2Expr.isTruthy(o.get("visible"))) return false;
        return true;
    }

}

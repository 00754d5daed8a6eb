/*
 * Applies page-level theming: title bar and status bar chrome, the theme primary and local accent
 * colours, and body background and padding. Colours are read as hex text from the project's window
 * config or from style blocks and root fields of page JSON, then parsed by V2Style.color with a
 * fallback. Root and leaf status and title configs are normalized into objects and deep-merged by
 * merge, which boxStyle also uses. applyBody and applyStatusBar push the resolved values onto
 * Android views and the activity window.
 */
package top.ralravex.script.v2;

import androidx.core.view.WindowInsetsControllerCompat;

import app.util.ViewFinder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJson;

/**
 * 页面级样式胶水：主题色、正文背景/内边距、状态栏沉浸。
 */
public final class V2Theme {

    /** 默认主色；项目 window 配置可覆盖。 */
    public static final String DEFAULT_PRIMARY = "#006A65";

    /**
     * Shared by boxStyle, which lifts these top-level keys, and isBodyBox, where any one of them
     * marks an untyped node as a body box.
     */
    private static final String[] BOX_KEYS = new String[]{
            "background", "padding", "paddingLeft", "paddingTop",
            "paddingRight", "paddingBottom",
            "margin", "marginLeft", "marginTop", "marginRight", "marginBottom",
            "radius", "opacity"
    };

    private V2Theme() {
    }

    /** 套用标题栏与状态栏样式。 */
    public static void applyChrome(
            Activity activity,
            Toolbar toolbar,
            View titleBarRoot,
            V2Page page,
            String fallbackTitle
    ) {
        // No leaf title or status override is passed.
        applyChrome(activity, toolbar, titleBarRoot, page, fallbackTitle, null);
    }

    /** 当前会话上下文下的主题主色。 */
    public static int primary() {
        // A null context makes windowOf fall back to the current session's host context.
        return primary(null);
    }

    public static String primaryHex() {
        return primaryHex((Context) null);
    }

    public static void applyChrome(
            Activity activity,
            Toolbar toolbar,
            View titleBarRoot,
            V2Page page,
            String fallbackTitle,
            JsonObject leaf
    ) {
        // The title bar is applied before the status bar; applyStatusBar can fall back to the
        // title bar background.
        V2TitleBar.apply(toolbar, titleBarRoot, page, fallbackTitle, leaf);
        applyStatusBar(activity, page);
    }

    /** 主题主色（int），解析失败时回落 DEFAULT_PRIMARY。 */
    public static int primary(Context context) {
        // An unparsable theme colour falls back to the parsed default primary.
        return V2Style.color(primaryHex(context), Color.parseColor(DEFAULT_PRIMARY));
    }

    /**
     * 主题主色文本：theme.* 优先于 primary/primaryColor/accent；均无则默认主色。
     */
    public static String primaryHex(Context context) {
        return primaryHex(windowOf(context));
    }

    /** 主题色直取 JSON 对象；不经过上下文回落。 */
    public static String primaryHex(JsonObject json) {
        // Keys inside the theme object take precedence, in order primary, color, accent, brand.
        // For {"theme":{"accent":"#FF0000"},"primary":"#00FF00"} the result is "#FF0000".
        String fromTheme = objectField(json, "theme", "primary", "color", "accent", "brand");
        if (!fromTheme.isEmpty()) {
            return fromTheme;
        }
        String legacy = firstField(json, "primary", "primaryColor", "accent");
        return legacy.isEmpty() ? DEFAULT_PRIMARY : legacy;
    }

    private static JsonObject windowOf(Context context) {
        Context ctx = context;
        // With no context and no session host, an empty window object is returned, so colour
        // lookups resolve to the defaults.
        if (ctx == null) {
            V2Ui.Session session = V2Ui.current();
            if (session != null && session.host != null) {
                ctx = session.host.context();
            }
        }
        if (ctx == null) {
            return new JsonObject();
        }
        // Any exception while reading project info yields an empty window, so theme lookups
        // degrade to defaults instead of throwing.
        try {
            RalravexScriptJson root = Project.info(ctx);
            return root == null ? new JsonObject() : root.getWindow();
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }

    private static String objectField(JsonObject window, String objectKey, String... keys) {
        // A theme key that is not an object is ignored.
        if (window == null || !window.has(objectKey) || !window.get(objectKey).isJsonObject()) {
            return "";
        }
        return firstField(window.getAsJsonObject(objectKey), keys);
    }

    private static String firstField(JsonObject window, String... keys) {
        if (window == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            String value = V2Style.str(window, key);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * 页内局部强调色；未写覆盖则用主题主色。
     */
    public static int accent(Context context, JsonObject json, String... keys) {
        // The theme primary is also the fallback when the accent text cannot be parsed.
        return V2Style.color(accentHex(context, json, keys), primary(context));
    }

    public static String accentHex(Context context, JsonObject json, String... keys) {
        String raw = namedHex(json, keys);
        return raw.isEmpty() ? primaryHex(context) : raw;
    }

    /** 从 style 块或对象根读取命名色的原始 hex；无则空串。 */
    public static String namedHex(JsonObject json, String... names) {
        if (json == null || names == null) {
            return "";
        }
        JsonObject style = V2Style.of(json);
        // Names are tried in order, and for each name the style block is read before the root.
        // With names ("accent","color"), a root accent beats a style-block color.
        for (String name : names) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            String inStyle = V2Style.str(style, name);
            if (!inStyle.isEmpty()) {
                return inStyle;
            }
            String inObject = V2Style.str(json, name);
            if (!inObject.isEmpty()) {
                return inObject;
            }
        }
        return "";
    }

    public static String styleOr(JsonObject json, String name, String fallback) {
        String raw = namedHex(json, name);
        return !raw.isEmpty() ? raw : fallback;
    }

    /**
     * 根与叶的状态栏配置合并；叶同名键覆盖根。
     */
    public static JsonElement mergeStatus(JsonElement rootStatus, JsonElement leafStatus) {
        JsonObject root = statusObject(rootStatus);
        JsonObject leaf = statusObject(leafStatus);
        // When neither side yields any keys, for example an empty object or an array, a deep copy
        // of the leaf is returned, or of the root when the leaf is null.
        if (root.size() == 0 && leaf.size() == 0) {
            return copy(leafStatus != null ? leafStatus : rootStatus);
        }
        return merge(root, leaf);
    }

    /** 根 title 与页 title（叶）合并；叶同名键覆盖根。 */
    public static JsonElement mergeTitle(JsonElement rootTitle, JsonElement leafTitle) {
        JsonObject base = titleObject(rootTitle);
        // Right-side actions are removed from the root before merging, so a page inherits none;
        // the leaf can still declare its own.
        stripTitleActions(base);
        JsonObject leaf = titleObject(leafTitle);
        if (leaf.size() == 0) {
            return base;
        }
        if (base.size() == 0) {
            return leaf;
        }
        return merge(base, leaf);
    }

    public static JsonObject statusObject(JsonElement el) {
        JsonObject obj = new JsonObject();
        if (el == null || el.isJsonNull()) {
            return obj;
        }
        // A primitive is shorthand for the background, so "#000000" becomes
        // {"background":"#000000"}. A deep copy of an object keeps later merges from mutating the
        // caller's JSON.
        if (el.isJsonPrimitive()) {
            obj.addProperty("background", el.getAsString());
            return obj;
        }
        if (el.isJsonObject()) {
            return el.getAsJsonObject().deepCopy();
        }
        return obj;
    }

    private static JsonObject titleObject(JsonElement el) {
        JsonObject obj = new JsonObject();
        if (el == null || el.isJsonNull()) {
            return obj;
        }
        if (el.isJsonPrimitive()) {
            // A primitive title is shorthand for its text.
            obj.addProperty("text", el.getAsString());
            return obj;
        }
        if (el.isJsonObject()) {
            return el.getAsJsonObject().deepCopy();
        }
        return obj;
    }

    /** 根 title 的右侧动作不被继承。 */
    private static void stripTitleActions(JsonObject title) {
        if (title == null) {
            return;
        }
        title.remove("right");
        title.remove("actions");
        title.remove("rightActions");
    }

    /**
     * 盒子样式：style 块优先，再补充顶层盒模型字段。
     */
    public static JsonObject boxStyle(JsonObject body) {
        JsonObject out = new JsonObject();
        if (body == null) {
            return out;
        }
        // Style-block entries come first. Top-level box keys only fill gaps and skip JSON nulls,
        // so style.padding beats a root padding.
        if (body.has("style") && body.get("style").isJsonObject()) {
            out = merge(out, body.getAsJsonObject("style"));
        }
        for (String key : BOX_KEYS) {
            if (body.has(key) && !body.get(key).isJsonNull() && !out.has(key)) {
                out.add(key, body.get(key).deepCopy());
            }
        }
        return out;
    }

    public static boolean hasPadding(JsonObject box) {
        if (box == null) {
            return false;
        }
        return box.has("padding") || box.has("paddingLeft") || box.has("paddingTop")
                || box.has("paddingRight") || box.has("paddingBottom");
    }

    /** 无 type 且带 children、盒模型字段或 style 块的节点视为正文盒子。 */
    public static boolean isBodyBox(JsonObject node) {
        // Typed nodes are never body boxes, whatever fields they carry.
        if (node == null || node.has("type")) {
            return false;
        }
        if (node.has("children") && node.get("children").isJsonArray()) {
            return true;
        }
        for (String key : BOX_KEYS) {
            if (node.has(key)) {
                return true;
            }
        }
        return node.has("style") && node.get("style").isJsonObject();
    }

    public static void applyBody(View body, LinearLayout header, LinearLayout footer, V2Page page) {
        if (body == null || page == null) {
            return;
        }
        JsonObject content = page.contentStyle();
        // The paddings read below are whatever the body holds after applyLayout runs.
        V2Style.applyLayout(body, content, body.getContext());
        int bodyBg;
        if (!V2Style.str(content, "background").isEmpty()) {
            // The colour is painted on the body, on its NestedScrollView parent and on the
            // ViewGroup above that, so it shows beyond the body's content. Unparsable text gives
            // transparent.
            bodyBg = V2Style.color(V2Style.str(content, "background"), Color.TRANSPARENT);
            body.setBackgroundColor(bodyBg);
            ViewParent scrollParent = body.getParent();
            View scroll = scrollParent instanceof View ? (View) scrollParent : null;
            if (scroll instanceof NestedScrollView) {
                ((NestedScrollView) scroll).setBackgroundColor(bodyBg);
            }
            View root = scroll == null ? null : scroll.getParent() instanceof View
                    ? (View) scroll.getParent() : null;
            if (root instanceof ViewGroup) {
                root.setBackgroundColor(bodyBg);
            }
        }
        int left = body.getPaddingLeft();
        int top = body.getPaddingTop();
        int right = body.getPaddingRight();
        int bottom = body.getPaddingBottom();
        // The header takes the body's left, top and right padding and the footer its left, right
        // and bottom padding, so sticky bars line up horizontally with the body content.
        padSticky(header, left, top, right, 0);
        padSticky(footer, left, 0, right, bottom);
    }

    private static void padSticky(LinearLayout bar, int left, int top, int right, int bottom) {
        if (bar == null) {
            return;
        }
        bar.setPadding(left, top, right, bottom);
    }

    public static void applyStatusBar(Activity activity, V2Page page) {
        if (activity == null || page == null) {
            return;
        }
        JsonObject style = page.statusBarStyle();
        String bgHex = V2Style.str(style, "background");
        if (bgHex.isEmpty()) {
            bgHex = V2Style.str(V2TitleBar.of(page).style, "background");
        }
        // With no status background, no title bar background and no icon colour, the window is
        // left untouched.
        if (bgHex.isEmpty() && V2Style.str(style, "color").isEmpty()) {
            return;
        }
        Window window = activity.getWindow();
        // Android applies setStatusBarColor only while this window flag is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (!bgHex.isEmpty()) {
            int bar = V2Style.color(bgHex, Color.BLACK);
            window.setStatusBarColor(bar);
            ViewFinder.tintStatusBar(window, bar);
        }
        String fgSpec = V2Style.str(style, "color");
        if (fgSpec.isEmpty()) {
            // The icon key is read only when color is absent.
            fgSpec = V2Style.str(style, "icon");
        }
        WindowInsetsControllerCompat statusBar = new WindowInsetsControllerCompat(window, window.getDecorView());
        // A light status bar appearance means dark icons, hence the negation.
        statusBar.setAppearanceLightStatusBars(!lightIcons(fgSpec, bgHex));
    }

    /**
     * @param fgSpec light/white/亮 白图标；dark/black/暗 黑图标
     */
    private static boolean lightIcons(String fgSpec, String bgHex) {
        String fg = fgSpec == null ? "" : fgSpec.trim().toLowerCase(Locale.ROOT);
        if ("light".equals(fg) || "white".equals(fg) || "亮".equals(fg)) {
            return true;
        }
        if ("dark".equals(fg) || "black".equals(fg) || "暗".equals(fg)) {
            return false;
        }
        int color = V2Style.color(bgHex, Color.BLACK);
        // Rec. 601 luma weights. The default #006A65 gives 0*0.299+106*0.587+101*0.114≈73.7, below
        // 160, so its icons are light.
        double brightness = Color.red(color) * 0.299
                + Color.green(color) * 0.587
                + Color.blue(color) * 0.114;
        return brightness < 160;
    }

    public static JsonObject merge(JsonObject base, JsonObject override) {
        // Nested objects merge recursively, and any other override value replaces the base. A JSON
        // null in the override leaves the base key in place. For base {"s":{"a":1,"b":2}} and
        // override {"s":{"b":3},"c":null} the result is {"s":{"a":1,"b":3}}. Neither input is
        // mutated.
        JsonObject out = base == null ? new JsonObject() : base.deepCopy();
        if (override == null) {
            return out;
        }
        for (String key : override.keySet()) {
            JsonElement value = override.get(key);
            JsonElement current = out.get(key);
            if (current != null && current.isJsonObject() && value != null && value.isJsonObject()) {
                out.add(key, merge(current.getAsJsonObject(), value.getAsJsonObject()));
            } else if (value != null && !value.isJsonNull()) {
                out.add(key, value.deepCopy());
            }
        }
        return out;
    }

    private static JsonElement copy(JsonElement el) {
        // A null input is returned as null rather than copied.
        return el == null ? null : el.deepCopy();
    }
}

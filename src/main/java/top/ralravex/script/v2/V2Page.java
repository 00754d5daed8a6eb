/*
 * Holds one page or component definition and derives the values used to render it. Once the fields
 * are filled, bindScript defaults the script path, applyFlags reads pull-to-refresh, and
 * applyWindow merges window defaults, an object-form body's box style and the page's own style
 * into one style. The getters then hand out body, popups, title, background and content style with
 * defaults filled in. Static helpers map a page or component directory or file path to its JSON
 * file and script path.
 */
package top.ralravex.script.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** page.json / component.json 模型。 */
public class V2Page {
    private String id = "";
    private JsonObject style;
    private String background = "";
    private JsonElement title;
    private JsonElement statusBar;
    private JsonElement body;
    private JsonElement popups;
    private boolean enablePullDownRefresh;
    private boolean component;

    /** 页面脚本路径；未设置时取同级 .js 文件。 */
    private String js = "";

    public void bindScript(String pageJson) {
        // Only an empty script path is filled, so an explicit one wins; "pages/home/page.json"
        // gives "pages/home/page.js".
        if (js == null || js.isEmpty()) js = V2Page.siblingJs(pageJson);
    }

    public void applyFlags(JsonObject json) {
        if (json == null || !json.has("enablePullDownRefresh")) return;
        JsonElement e = json.get("enablePullDownRefresh");
        // A non-primitive value such as an object gives false; a string primitive is parsed, so
        // "true" counts.
        enablePullDownRefresh = e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    /** 合并窗口级默认样式、标题与状态栏；无内边距时补默认内边距。 */
    public void applyWindow(JsonObject win) {
        // Must run first: it rewrites body and supplies the body box style for the merge.
        JsonObject bodyBox = absorbBodyBox();
        if (win == null) win = new JsonObject();
        // Reads style and background before the next line overwrites style.
        JsonObject pageBox = V2Theme.boxStyle(asPageBox());
        style = V2Theme.merge(V2Theme.merge(V2Theme.boxStyle(win), bodyBox), pageBox);
        // The window title is merged in only when the page declares its own title.
        if (V2TitleBar.declared(title)) {
            JsonElement perm = win.get("title");
            title = V2Theme.mergeTitle(perm, title);
        }
        statusBar = V2Theme.mergeStatus(win.get("statusBar"), statusBar);
        // The background field was fed into pageBox above, so it survives only through the merged
        // style.
        background = V2Style.str(style, "background");
        if (!V2Theme.hasPadding(style)) style.addProperty("padding", 16);
    }

    /** body 为盒子对象时吸收其样式，并将 body 解包为 children 数组。 */
    private JsonObject absorbBodyBox() {
        // Arrays, null or non-box objects leave body unchanged and contribute no style.
        if (body == null || !body.isJsonObject()) return new JsonObject();
        JsonObject box = body.getAsJsonObject();
        if (!V2Theme.isBodyBox(box)) return new JsonObject();
        JsonObject fromBox = V2Theme.boxStyle(box);
        if (box.has("children") && box.get("children").isJsonArray()) {
            // Deep copy so body does not share elements with the original box; a box without a
            // children array becomes an empty body.
            body = box.get("children").deepCopy();
        } else {
            body = new JsonArray();
        }
        return fromBox;
    }

    private JsonObject asPageBox() {
        JsonObject box = new JsonObject();
        if (style != null) box.add("style", style.deepCopy());
        if (background != null && !background.isEmpty()) {
            box.addProperty("background", background);
        }
        return box;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public JsonArray getBodyArray() {
        return asArray(body);
    }

    public JsonArray getPopupsArray() {
        JsonArray popup = asArray(popups);
        // Changes the stored popup objects in place, because asArray returns popups itself when it
        // is already an array.
        for (JsonElement e : popup) {
            if (e == null || !e.isJsonObject()) continue;
            JsonObject obj = e.getAsJsonObject();
            if (V2Style.str(obj, "type").isEmpty()) obj.addProperty("type", "popup");
        }
        return popup;
    }

    /** 页面背景：优先取 contentStyle 的 background，否则取 background 字段。 */
    public String getBackground() {
        String fromStyle = V2Style.str(contentStyle(), "background");
        if (!fromStyle.isEmpty()) return fromStyle;
        return background == null ? "" : background;
    }

    /** body 容器样式：style 已含内边距/背景。 */
    public JsonObject contentStyle() {
        // A deep copy, so callers can edit the result without changing the page's style; the
        // padding fallback also covers a page where applyWindow never ran.
        JsonObject merged = style == null ? new JsonObject() : style.deepCopy();
        if (!merged.has("background")) {
            String bg = background == null ? "" : background.trim();
            if (!bg.isEmpty()) merged.addProperty("background", bg);
        }
        if (!V2Theme.hasPadding(merged)) merged.addProperty("padding", 16);
        return merged;
    }

    public boolean getShowTitle() {
        return V2TitleBar.visible(title);
    }

    /** 标题栏文字。 */
    public String getTitle() {
        return V2TitleBar.textOf(title);
    }

    public boolean enablePullDownRefresh() {
        return enablePullDownRefresh;
    }

    public boolean isComponent() {
        return component;
    }

    public String getJs() {
        return js == null ? "" : js;
    }

    /** 原始标题栏声明。 */
    public JsonElement titleRaw() {
        return title;
    }

    public JsonObject statusBarStyle() {
        JsonObject out = V2Theme.statusObject(statusBar);
        // With no status bar background, the title bar's background is used.
        if (!out.has("background")) {
            String tbg = V2Style.str(V2TitleBar.of(this).style, "background");
            if (!tbg.isEmpty()) out.addProperty("background", tbg);
        }
        return out;
    }

    public static String componentFileOf(String rel) {
        String path = normalize(rel);
        if (path.isEmpty()) return "";
        // Example: "comps/card" gives "comps/card/component.json"; a path already ending in .json,
        // in any case, is kept, and an empty path gives "".
        if (path.toLowerCase(Locale.ROOT).endsWith(".json")) return path;
        return path + "/component.json";
    }

    public static String jsonFileOf(String rel) {
        String path = normalize(rel);
        if (path.isEmpty()) return "";
        if (path.toLowerCase(Locale.ROOT).endsWith(".json")) return path;
        return path + "/page.json";
    }

    public static String siblingJs(String jsonRel) {
        String path = normalize(jsonRel);
        // "a/page.json" gives "a/page.js"; any other non-empty path gets "/page.js" appended, even
        // a component directory.
        if (path.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return path.substring(0, path.length() - 5) + ".js";
        }
        return path.isEmpty() ? "" : path + "/page.js";
    }

    /**
     * Only converts backslashes, trims and strips trailing slashes; leading "./" or "/" stay,
     * unlike V2LiveReload.normalizePath.
     */
    private static String normalize(String rel) {
        if (rel == null) return "";
        String path = rel.replace('\\', '/').trim();
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    private static JsonArray asArray(JsonElement e) {
        // Null or JSON null gives an empty array, an array is returned as is without copying, and
        // any other element is wrapped as a one-item array.
        if (e == null || e.isJsonNull()) return new JsonArray();
        if (e.isJsonArray()) return e.getAsJsonArray();
        JsonArray one = new JsonArray();
        one.add(e);
        return one;
    }
}

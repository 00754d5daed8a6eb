/*
 * Answers rendering questions about popup widget JSON: whether a widget is a popup and masked, its
 * body and footer arrays, its placement and corner and border geometry, and where it goes inside
 * the visible area. A popup's visibility is bound to the data path in its showIf. find locates a
 * popup on a page by id or by that path, dataPath resolves the same path for opening or closing,
 * and dismiss writes false at it through V2Ui.mergeData. find searches the page's popups array
 * first, then the page body, descending through each widget's body or children.
 */
package top.ralravex.script.v2;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

/** 弹窗几何、正文与关闭策略。 */
final class V2Popup {

    /**
     * Sentinel equal to Integer.MIN_VALUE, the same value centerInVisible returns in its second
     * slot to mean the size was not cropped.
     */
    static final int KEEP_HEIGHT = Integer.MIN_VALUE;

    private V2Popup() {
    }

    public static boolean isPopup(JsonObject widget) {
        // Compares the raw lowercased type rather than the canonical one, so only a literal
        // "popup" type passes; dialog, modal and the other kinds accepted by match do not.
        return "popup".equals(V2Style.str(widget, "type").toLowerCase(Locale.ROOT));
    }

    public static boolean mask(JsonObject widget) {
        String type = V2Widgets.canonical(V2Style.str(widget, "type"));
        // An explicit mask key always wins; without it every canonical type except toast and mask
        // gets a backdrop.
        if (widget != null && widget.has("mask")) {
            return V2Expr.isTruthy(widget.get("mask"));
        }
        return !"toast".equals(type) && !"mask".equals(type);
    }

    public static boolean closeOnMask(JsonObject widget) {
        if (widget != null && widget.has("closeOnMask")) {
            return V2Expr.isTruthy(widget.get("closeOnMask"));
        }
        // With no closeOnMask key, tapping the backdrop closes the popup.
        return true;
    }

    /**
     * 弹窗正文：body 为主，children 兼容。
     */
    public static JsonArray body(JsonObject widget) {
        if (widget == null) {
            return new JsonArray();
        }
        // A body key that is present but not an array falls through to children. The arrays
        // returned here are the widget's own, so edits to them change the widget.
        if (widget.has("body") && widget.get("body").isJsonArray()) {
            return widget.getAsJsonArray("body");
        }
        if (widget.has("children") && widget.get("children").isJsonArray()) {
            return widget.getAsJsonArray("children");
        }
        return new JsonArray();
    }

    /**
     * 底部按钮区：footer、actions、buttons 中第一个非空者。
     */
    public static JsonArray footer(JsonObject widget) {
        if (widget == null) {
            return new JsonArray();
        }
        // Keys are tried in order. A key holding neither an array nor an object, such as a string,
        // is skipped and the next key is tried. A single object is wrapped in a new one-element
        // array.
        for (String key : new String[]{"footer", "actions", "buttons"}) {
            if (widget.has(key) && widget.get(key) != null && !widget.get(key).isJsonNull()) {
                JsonElement el = widget.get(key);
                if (el.isJsonArray()) {
                    return el.getAsJsonArray();
                }
                if (el.isJsonObject()) {
                    JsonArray one = new JsonArray();
                    one.add(el);
                    return one;
                }
            }
        }
        return new JsonArray();
    }

    /**
     * 关闭/打开弹窗通用取 data 根路径。
     */
    public static String dataPath(V2Page page, String idOrPath) {
        JsonObject node = find(page, idOrPath);
        if (node != null) {
            String show = showIfPath(node);
            // A found widget's showIf path wins; otherwise the argument itself is normalized, so
            // callers may pass either an id or a data path.
            if (!show.isEmpty()) {
                return show;
            }
        }
        return V2Expr.normalizePath(idOrPath);
    }

    public static JsonObject find(V2Page page, String idOrPath) {
        String key = idOrPath == null ? "" : idOrPath.trim();
        if (page == null || key.isEmpty()) {
            return null;
        }
        // The page-level popups array is checked first, so a popup there wins over a body widget
        // that has the same id.
        JsonObject hit = match(page.getPopupsArray(), key);
        if (hit != null) {
            return hit;
        }
        return findIn(page.getBodyArray(), key);
    }

    private static JsonObject findIn(JsonArray children, String key) {
        if (children == null) {
            return null;
        }
        // Every entry at this level is matched before any descent, then each child is searched
        // depth-first through body(), which also covers children arrays.
        JsonObject hit = match(children, key);
        if (hit != null) {
            return hit;
        }
        for (JsonElement element : children) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject widget = element.getAsJsonObject();
            JsonObject nested = findIn(body(widget), key);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    private static JsonObject match(JsonArray popups, String id) {
        if (popups == null) {
            return null;
        }
        for (JsonElement element : popups) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject popup = element.getAsJsonObject();
            String type = V2Widgets.canonical(V2Style.str(popup, "type"));
            // An untyped element is also accepted as a candidate; any other non-popup type is
            // skipped.
            if (!type.isEmpty() && !"popup".equals(type) && !"dialog".equals(type)
                    && !"modal".equals(type) && !"popover".equals(type)
                    && !"toast".equals(type) && !"mask".equals(type)) {
                continue;
            }
            // The trimmed key matches either the raw id or the normalized showIf path of the
            // candidate.
            if (id.equals(V2Style.str(popup, "id")) || id.equals(showIfPath(popup))) {
                return popup;
            }
        }
        return null;
    }

    public static String showIfPath(JsonObject widget) {
        return V2Expr.normalizePath(V2Style.str(widget, "showIf"));
    }

    public static String position(JsonObject popup) {
        String type = V2Widgets.canonical(V2Style.str(popup, "type"));
        String raw = V2Style.str(popup, "position").toLowerCase(Locale.ROOT);
        // An explicit position, in English or one of the Chinese aliases, beats the type default.
        if ("top".equals(raw) || "start".equals(raw) || "上".equals(raw)) {
            return "top";
        }
        if ("left".equals(raw) || "start-left".equals(raw) || "左".equals(raw)) {
            return "left";
        }
        if ("right".equals(raw) || "右".equals(raw)) {
            return "right";
        }
        if ("center".equals(raw) || "middle".equals(raw) || "中".equals(raw) || "居中".equals(raw)) {
            return "center";
        }
        if ("bottom".equals(raw) || "end".equals(raw) || "下".equals(raw)) {
            return "bottom";
        }
        // Without a recognized position, dialog, modal, toast and mask centre, while popup,
        // popover and unknown types become bottom sheets.
        if ("dialog".equals(type) || "modal".equals(type) || "toast".equals(type) || "mask".equals(type)) {
            return "center";
        }
        return "bottom";
    }

    /**
     * 在 [visibleStart, visibleEnd] 去掉 margin 后的可见区间内居中长度为 size 的一段。
     * 返回 [起点, 裁剪后长度]；未裁剪时长度为 Integer.MIN_VALUE。
     */
    public static int[] centerInVisible(int total, int size, int visibleStart, int visibleEnd, int margin) {
        final int NO_CROP = Integer.MIN_VALUE;
        int crop = NO_CROP;
        if (total <= 0 || size <= 0) {
            return new int[]{0, NO_CROP};
        }
        // Visible bounds are clamped into [0, total], and an inverted range collapses to zero
        // width.
        int start = Math.max(0, Math.min(total, visibleStart));
        int end = Math.max(0, Math.min(total, visibleEnd));
        if (end < start) {
            end = start;
        }
        int pad = Math.max(0, margin);
        int min = Math.min(total, start + pad);
        // Worked example: total=1000, size=300, visible 100..900, margin=20 gives min=120 and
        // span=880-120=760. The offset is (760-300)/2+120=350, so the result is [350, no crop].
        int span = Math.max(min, end - pad) - min;
        // When margins consume the whole visible range, the start is min clamped into [0, total-1]
        // and the size is left uncropped.
        if (span <= 0) {
            return new int[]{Math.max(0, Math.min(min, Math.max(0, total - 1))), NO_CROP};
        }
        // An oversize segment is shrunk to span and the new length is reported. With size=900 in
        // the example, the result is [120, 760].
        if (size > span) {
            size = span;
            crop = size;
        }
        int offset = Math.max(0, (span - size) / 2) + min;
        if (offset < 0) {
            offset = 0;
        }
        // Final guard: if the segment would run past total, the start is pulled back so that it
        // ends at total.
        return new int[]{offset + size > total ? Math.max(0, total - size) : offset, crop};
    }

    public static String borderColor(JsonObject popup) {
        String color = V2Style.str(popup, "borderColor");
        return color.isEmpty() ? "#DAE5E3" : color;
    }

    public static int borderWidthDp(JsonObject popup) {
        if (popup == null) {
            return 0;
        }
        // The -1 default marks an absent or unparsable borderWidth. Without a width, a 1dp border
        // appears only when a borderColor is given.
        float explicit = V2Style.scalar(popup, "borderWidth", -1f);
        if (explicit >= 0f) {
            return Math.round(explicit);
        }
        return V2Style.str(popup, "borderColor").isEmpty() ? 0 : 1;
    }

    public static float[] radiiDp(JsonObject popup, String position) {
        // The base radius defaults to 12dp, and a negative value is reset to 12.
        float base = V2Style.scalar(popup, "radius", 12);
        if (base < 0) {
            base = 12;
        }
        float tl;
        float tr;
        float br;
        float bl;
        // Corners touching a screen edge are squared. A bottom sheet rounds only its top corners,
        // a left panel only its right ones. A null or unknown position is treated as bottom.
        switch (position == null ? "bottom" : position) {
            case "center":
                tl = tr = br = bl = base;
                break;
            case "top":
                tl = tr = 0;
                bl = br = base;
                break;
            case "left":
                tl = bl = 0;
                tr = br = base;
                break;
            case "right":
                tl = bl = base;
                tr = br = 0;
                break;
            default:
                tl = tr = base;
                bl = br = 0;
                break;
        }
        // Per-corner keys override the position-based value and are clamped at 0; an unparsable
        // value keeps the position-based default.
        if (popup != null) {
            if (popup.has("radiusTopLeft")) {
                tl = Math.max(0, V2Style.scalar(popup, "radiusTopLeft", tl));
            }
            if (popup.has("radiusTopRight")) {
                tr = Math.max(0, V2Style.scalar(popup, "radiusTopRight", tr));
            }
            if (popup.has("radiusBottomRight")) {
                br = Math.max(0, V2Style.scalar(popup, "radiusBottomRight", br));
            }
            if (popup.has("radiusBottomLeft")) {
                bl = Math.max(0, V2Style.scalar(popup, "radiusBottomLeft", bl));
            }
        }
        return new float[]{tl, tr, br, bl};
    }

    /** GradientDrawable.setCornerRadii 顺序：左上、右上、右下、左下，每角 x,y。 */
    public static float[] radiiPx(JsonObject popup, String position, Context context) {
        float[] dp = radiiDp(popup, position);
        float[] px = new float[8];
        float tl = V2Style.dp(context, dp[0]);
        float tr = V2Style.dp(context, dp[1]);
        float br = V2Style.dp(context, dp[2]);
        float bl = V2Style.dp(context, dp[3]);
        // Each corner appears twice because setCornerRadii takes separate x and y radii.
        px[0] = px[1] = tl;
        px[2] = px[3] = tr;
        px[4] = px[5] = br;
        px[6] = px[7] = bl;
        return px;
    }

    public static void copyDim(JsonObject source, JsonObject target, String key) {
        if (source == null || target == null || key == null) {
            return;
        }
        // Fills only a missing key and never overwrites the target. The deep copy keeps the target
        // from sharing an element with the source.
        if (target.has(key) || !source.has(key)) {
            return;
        }
        JsonElement value = source.get(key);
        if (value != null && !value.isJsonNull()) {
            target.add(key, value.deepCopy());
        }
    }

    /** popover 的 for/anchor/target 指向 markup 里的 id（可带 #）。 */
    public static String anchorId(JsonObject popup) {
        // Precedence is for, then anchor, then target. The whitespace after a stripped leading #
        // is trimmed.
        String ref = V2Style.str(popup, "for");
        if (ref.isEmpty()) {
            ref = V2Style.str(popup, "anchor");
        }
        if (ref.isEmpty()) {
            ref = V2Style.str(popup, "target");
        }
        if (ref.startsWith("#")) {
            return ref.substring(1).trim();
        }
        return ref;
    }

    public static void dismiss(JsonObject popup) {
        // Uses the session returned by V2Ui.current() when the caller has none.
        dismiss(popup, V2Ui.current());
    }

    public static void dismiss(JsonObject popup, V2Ui.Session session) {
        String path = showIfPath(popup);
        // A popup without showIf has no data flag to reset, so dismissing it does nothing.
        if (path.isEmpty()) {
            return;
        }
        JsonObject patch = new JsonObject();
        // The whole normalized path becomes a single patch key; V2Ui.mergeData decides how it is
        // applied to session data.
        patch.add(path, new JsonPrimitive(false));
        V2Ui.mergeData(session, patch);
    }
}

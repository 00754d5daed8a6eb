/*
 * Pure data rules for V2 form controls, computed from Gson objects without touching any view.
 * `choices` normalizes raw option arrays into objects with value and text, and lookup, card
 * selection, menu and cascader paths and display text all build on that output. The range, picker,
 * input, progress and search helpers read DSL properties through alias keys and fall back to fixed
 * defaults. A field's value comes from `fieldKey` and then `resolveValue`, which check request
 * params, page variables, the control's own value and, for switches, the list item's enabled flag.
 * No state is kept beyond constant strings, so calls can come in any order.
 */
package top.ralravex.script.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * V2 表单/控件的纯数据逻辑：choice 归一、字段键与取值、页面变量、输入/进度/日期/范围/菜单等规则运算。
 */
final class V2Form {

    /**
     * Only static helpers live here, so the private constructor blocks instantiation.
     */
    private V2Form() {}

    /**
     * 归一化选项列表：每个选项收敛成至少带 {@code value}/{@code text} 的对象。
     * 数据源优先 {@code items}，否则 {@code options}；非数组视为空。
     * 裸标量打包成同值的 text/value；缺 value 时回落到显示文本，再缺则用下标；缺 text 时以 value 显示。
     */
    public static List<JsonObject> choices(JsonObject c) {
        List<JsonObject> out = new ArrayList<>();
        if (c == null) return out;
        // `items` wins whenever that key exists, even if its value is not an array; then the
        // result is empty and `options` is never consulted.
        String source = c.has("items") ? "items" : "options";
        JsonElement arr = c.get(source);
        if (arr == null || !arr.isJsonArray()) return out;
        // `seq` advances for every entry, scalars included, so an index fallback is the entry's
        // position in the source array: `{"options":[{"badge":"x"}]}` yields value "0" and text
        // "0".
        int seq = 0;
        for (JsonElement e : arr.getAsJsonArray()) {
            JsonObject o;
            if (e != null && e.isJsonObject()) {
                // Object entries are deep-copied so the value and text fixes below never alter the
                // caller's JSON.
                o = e.getAsJsonObject().deepCopy();
            } else {
                // 裸标量（如 {"options":["历史"]}）打包成 text 与 value 同值的对象。
                String label = (e == null || e.isJsonNull()) ? "" : V2Expr.stringify(e);
                o = new JsonObject();
                o.addProperty("text", label);
                o.addProperty("value", label);
            }
            // 每个选项必须带非空的字符串 value。
            if (V2Style.str(o, "value").isEmpty()) {
                String label = choiceLabel(o);
                o.addProperty("value", label.isEmpty() ? String.valueOf(seq) : label);
            }
            // text 为空时以 value 兜底显示（{"value":"red"} 这类）。
            if (choiceLabel(o).isEmpty()) {
                o.addProperty("text", V2Style.str(o, "value"));
            }
            out.add(o);
            seq++;
        }
        return out;
    }

    /** 在归一化后的 choice 列表里按值找选项；找不到返回 null。 */
    public static JsonObject findChoice(List<JsonObject> choices, String value) {
        // Matching goes through `choiceValue`, which falls back to the label; on lists from
        // `choices` the value is never empty, so the fallback does not apply there.
        if (choices == null || value == null) return null;
        for (JsonObject c : choices) {
            if (value.equals(choiceValue(c))) return c;
        }
        return null;
    }

    /** 在归一化后的 choice 列表里找选项的下标；找不到返回 0。 */
    public static int indexOfChoice(List<JsonObject> choices, String value) {
        // A miss and a match on the first option both return 0, so callers default to the first
        // option when the value is unknown.
        if (choices == null || choices.isEmpty()) return 0;
        for (int i = 0; i < choices.size(); i++) {
            if (value != null && value.equals(choiceValue(choices.get(i)))) return i;
        }
        return 0;
    }

    /** card 选项的值（按页面变量插值）。 */
    public static String choiceCardValue(JsonObject o, JsonObject page) {
        // The raw value is interpolated against page variables, so a card value such as
        // "{{item.id}}" resolves per list row.
        if (o == null) return "";
        return V2Expr.interpolate(V2Style.str(o, "value"), page);
    }

    /**
     * The card's own property comes first, then the same key inside its style object, then a fixed
     * default color.
     */
    public static String choiceCardSelectedBg(JsonObject o) {
        String value = V2Style.str(o, "selectedBackground");
        if (value.isEmpty()) value = V2Style.str(V2Style.of(o), "selectedBackground");
        return value.isEmpty() ? "#E6F2F0" : value;
    }

    /**
     * An unset selected border reuses the selected background, so a selected card's border matches
     * its fill.
     */
    public static String choiceCardSelectedBorder(JsonObject o) {
        String value = V2Style.str(o, "selectedBorder");
        if (value.isEmpty()) value = V2Style.str(V2Style.of(o), "selectedBorder");
        return value.isEmpty() ? choiceCardSelectedBg(o) : value;
    }

    /**
     * The idle border and the normal background are read only from the style object, not from
     * top-level card properties.
     */
    public static String choiceCardIdleBorder(JsonObject o) {
        String value = V2Style.str(V2Style.of(o), "borderColor");
        return value.isEmpty() ? "#DAE5E3" : value;
    }

    public static String choiceCardNormalBg(JsonObject o) {
        String value = V2Style.str(V2Style.of(o), "background");
        return value.isEmpty() ? "#FFFFFF" : value;
    }

    /**
     * A missing border width reads as -1, and zero or negative widths also become 1.
     */
    public static float choiceCardBorderWidth(JsonObject o) {
        float value = V2Style.scalar(V2Style.of(o), "borderWidth", -1);
        return value > 0 ? value : 1f;
    }

    /**
     * Multi-select is a page-level flag, so every card under the same page variables shares one
     * mode.
     */
    public static boolean choiceCardMultiple(JsonObject page) {
        return page != null && V2Expr.isTruthy(page.get("multiple"));
    }

    /**
     * An empty card value is never shown as selected; multi mode checks membership through
     * `choiceOn`, while single mode compares the stringified current value exactly.
     */
    public static boolean choiceCardOn(JsonElement current, String value, boolean multiple) {
        return value != null && !value.isEmpty()
                && (multiple ? choiceOn(current, value) : value.equals(V2Expr.stringify(current)));
    }

    /**
     * The two icon strings share the same base path; the closed variant only adds one more path
     * element.
     */
    private static final String PASSWORD_EYE_OPEN_SVG =
            "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\">"
            + "<path fill=\"#6F7978\" d=\"M12 5C6.5 5 2.2 8.6 1 12c1.2 3.4 5.5 7 11 7s9.8-3.6 11-7c-1.2-3.4-5.5-7-11-7"
            + "zm0 11.5A4.5 4.5 0 1 1 16.5 12 4.5 4.5 0 0 1 12 16.5zm0-7A2.5 2.5 0 1 0 14.5 12 2.5 2.5 0 0 0 12 9.5z\"/>"
            + "</svg>";

    private static final String PASSWORD_EYE_CLOSED_SVG =
            "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\">"
            + "<path fill=\"#6F7978\" d=\"M12 5C6.5 5 2.2 8.6 1 12c1.2 3.4 5.5 7 11 7s9.8-3.6 11-7c-1.2-3.4-5.5-7-11-7"
            + "zm0 11.5A4.5 4.5 0 1 1 16.5 12 4.5 4.5 0 0 1 12 16.5zm0-7A2.5 2.5 0 1 0 14.5 12 2.5 2.5 0 0 0 12 9.5z\"/>"
            + "<path fill=\"#6F7978\" d=\"M3.2 4.6 4.6 3.2l16.2 16.2-1.4 1.4z\"/>"
            + "</svg>";

    /**
     * Sentinel returned by `inputEndIcon` in place of an icon name when the password toggle is
     * enabled.
     */
    static final String PASSWORD_TOGGLE_MARK = "v2:password-toggle";

    public static boolean inputPasswordToggle(JsonObject p) {
        if (p == null) return false;
        // The first alias holding a non-null value decides, even if that value is falsy:
        // `{"passwordToggle":false,"reveal":true}` gives false.
        for (String k : new String[]{"passwordToggle", "togglePassword", "showPassword", "reveal", "明文", "可见", "查看明文"}) {
            if (p.has(k) && !p.get(k).isJsonNull()) return V2Expr.isTruthy(p.get(k));
        }
        return false;
    }

    public static String inputEndIcon(JsonObject p) {
        // No toggle means an empty string rather than null, so callers can test `isEmpty()`.
        return inputPasswordToggle(p) ? PASSWORD_TOGGLE_MARK : "";
    }

    /**
     * Picks the icon by reveal state: true returns the open variant, false the variant with the
     * extra path.
     */
    public static String inputPasswordToggleSvg(boolean revealed) {
        return revealed ? PASSWORD_EYE_OPEN_SVG : PASSWORD_EYE_CLOSED_SVG;
    }

    /** 选项提交值：value 优先，缺省回落到显示文本。 */
    public static String choiceValue(JsonObject o) {
        // The submitted value falls back to display text, which keeps raw, un-normalized option
        // objects usable.
        String value = V2Style.str(o, "value");
        return value.isEmpty() ? choiceLabel(o) : value;
    }

    /** choice 的显示文本——text 优先，缺省退 label/title（接受多种 choice 字段命名）。 */
    public static String choiceLabel(JsonObject o) {
        // The order is text, then label, then title; an empty string comes back when none is set.
        String text = V2Style.str(o, "text");
        if (text.isEmpty()) text = V2Style.str(o, "label");
        if (text.isEmpty()) text = V2Style.str(o, "title");
        return text;
    }

    // ===== 范围选择（range）：一个范围 = 起点、终点两个单值槽 =====

    /** 起点槽：取 {@code start}/{@code from}/{@code min}；皆无时为空对象（再补列表下标属性）。 */
    public static JsonObject rangeStart(JsonObject p) {
        // Slot index 0 selects the first element of array-valued name, id, hint and value on the
        // range object.
        return rangeSide(p, 0, "start", "from", "min");
    }

    /**
     * Same rules as `rangeStart`, using slot index 1 and the end, to or max aliases.
     */
    public static JsonObject rangeEnd(JsonObject p) {
        return rangeSide(p, 1, "end", "to", "max");
    }

    /**
     * 规范化一侧槽位：对象 → 复制；非空字符串 → 作为 name；再按下标取数组属性并继承外层属性与样式。
     */
    private static JsonObject rangeSide(JsonObject p, int i, String... keys) {
        // Starts empty so a range without slot keys still gets indexed and inherited properties.
        JsonObject out = new JsonObject();
        if (p == null) return out;
        for (String k : keys) {
            // Aliases are tried in order; the first holding an object or a non-empty string wins,
            // while numbers, booleans and empty strings fall through to the next alias.
            if (!p.has(k) || p.get(k).isJsonNull()) continue;
            JsonElement src = p.get(k);
            if (src.isJsonObject()) {
                // The slot object is deep-copied so the additions below do not write back into the
                // caller's range definition.
                out = src.getAsJsonObject().deepCopy();
                break;
            }
            if (src.isJsonPrimitive() && src.getAsJsonPrimitive().isString()
                    && !src.getAsString().isEmpty()) {
                out.addProperty("name", src.getAsString());
                break;
            }
        }
        // Array-valued fields split per side: `{"name":["lo","hi"]}` gives the start slot name
        // "lo" and the end slot "hi", unless the slot object already set its own name.
        copyIndexed(p, "name", i, out);
        copyIndexed(p, "id", i, out);
        copyIndexed(p, "hint", i, out);
        copyIndexed(p, "value", i, out);
        // Shared behaviour such as input type and event handlers passes to both sides only where
        // the slot does not define it.
        inherit(p, out, "inputType", "password", "onChange", "onFocus", "onBlur",
                "variant", "size");
        // The style is deep-copied, so each side can adjust its own style without affecting the
        // other.
        if (!out.has("style") && p.has("style") && p.get("style").isJsonObject())
            out.add("style", p.getAsJsonObject("style").deepCopy());
        return out;
    }

    /**
     * Scalar values, arrays shorter than `i + 1` and null elements leave `out` unchanged, as does
     * a key the slot already has.
     */
    private static void copyIndexed(JsonObject p, String key, int i, JsonObject out) {
        if (out.has(key) || !p.has(key)) return;
        JsonElement e = p.get(key);
        if (e != null && e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            if (i >= 0 && i < a.size() && a.get(i) != null && !a.get(i).isJsonNull()) out.add(key, a.get(i));
        }
    }

    /**
     * Copies each listed key from the parent only when the child lacks it and the parent's value
     * is non-null.
     */
    private static void inherit(JsonObject p, JsonObject out, String... keys) {
        for (String key : keys) {
            if (!out.has(key) && p.has(key) && !p.get(key).isJsonNull()) out.add(key, p.get(key));
        }
    }

    /** {@code separator}/{@code sep}，缺省 {@code "-"}。 */
    public static String rangeSeparator(JsonObject p) {
        // The `separator` key wins over `sep`; both empty gives "-".
        String s = V2Style.str(p, "separator");
        if (s.isEmpty()) s = V2Style.str(p, "sep");
        return s.isEmpty() ? "-" : s;
    }

    /** 数字串 → JsonPrimitive（整数用 long）；非数字 → null。 */
    public static JsonPrimitive rangeNumberPrimitive(String s) {
        // Whole numbers become long primitives so they serialize without ".0": "3.0" gives 3,
        // "2.5" gives 2.5. Infinity is excluded because `rint` returns it unchanged.
        Double d = parseRangeNumber(s);
        if (d == null) return null;
        if (d == Math.rint(d) && !Double.isInfinite(d)) return new JsonPrimitive(d.longValue());
        return new JsonPrimitive(d);
    }

    /**
     * The input is trimmed before parsing; null, blank or unparsable input gives null rather than
     * throwing.
     */
    public static Double parseRangeNumber(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return null; }
    }

    /** Double → 数字串（整数不带 {@code .0}）。 */
    public static String formatRangeNumber(double v) {
        // Whole values print as a long, so 5.0 gives "5" and 2.5 gives "2.5".
        if (v == Math.rint(v) && !Double.isInfinite(v)) return String.valueOf((long) v);
        return String.valueOf(v);
    }

    /**
     * 纠正后的 [start,end]：mode 0 时起点大于终点则两端取起点；mode 1 时终点小于起点则两端取终点；
     * 无需纠正或非数字 → null。
     */
    public static String[] clampRangePair(String s, String e, int mode) {
        // Mode says which side was just edited: s="8", e="5" gives ["8","8"] under mode 0 and
        // ["5","5"] under mode 1. Ordered or unparsable pairs return null, meaning leave as is.
        Double sv = parseRangeNumber(s), ev = parseRangeNumber(e);
        if (sv == null || ev == null) return null;
        if (mode == 0 && sv > ev) return new String[]{formatRangeNumber(sv), formatRangeNumber(sv)};
        if (mode == 1 && ev < sv) return new String[]{formatRangeNumber(ev), formatRangeNumber(ev)};
        return null;
    }

    // ===== 日期选择（picker）：值恒为字符串，按 mode 格式化 =====

    /** DSL {@code type}/{@code mode}/{@code picker}：date/time/datetime，缺省 date。 */
    public static String pickerMode(JsonObject p) {
        // `type` is only honoured when it is exactly date, time or datetime; any other type falls
        // through to the `mode` and `picker` aliases.
        String t = V2Style.str(p, "type").toLowerCase(Locale.ROOT);
        if ("date".equals(t) || "time".equals(t) || "datetime".equals(t)) return t;
        String m = V2Style.str(p, "mode").toLowerCase(Locale.ROOT);
        if (m.isEmpty()) m = V2Style.str(p, "picker").toLowerCase(Locale.ROOT);
        switch (m) {
            case "time": case "时间": return "time";
            case "datetime": case "dateTime": case "日期时间": return "datetime";
            default: return "date";
        }
    }

    /** 初值解析：当前系统日期时间为底，按 mode 解析传入字符串覆盖对应分量（月份从 0 起）。 */
    public static int[] parsePickerParts(String mode, String v) {
        // Unparsed parts default to the current local date and time, with the month 0-based as
        // Calendar uses it.
        Calendar c = Calendar.getInstance();
        int[] p = {c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
        if (v == null) return p;
        // A 'T' separator is treated like a space, so ISO-style date-time text splits the same way
        // as space-separated text.
        String s = v.trim().replace('T', ' ');
        if (s.isEmpty()) return p;
        try {
            String datePart = s, timePart = "";
            // Outside time mode, the text splits at the first space into date and time parts;
            // without a space the whole text is taken as a date.
            if (!"time".equals(mode)) {
                int sp = s.indexOf(' ');
                if (sp > 0) { datePart = s.substring(0, sp); timePart = s.substring(sp + 1).trim(); }
            } else {
                // time 模式：整串按时间拆。
                String[] tp = s.split(":");
                p[3] = Integer.parseInt(tp[0].trim());
                p[4] = tp.length > 1 ? Integer.parseInt(tp[1].trim()) : 0;
                return p;
            }
            // Both "-" and "/" separate date parts; fewer than three parts leave year, month and
            // day at now.
            String[] dp = datePart.split("[-/]");
            if (dp.length >= 3) {
                p[0] = Integer.parseInt(dp[0].trim());
                // A written month of 3 is stored as index 2 so it lines up with Calendar and with
                // `formatPicker`'s +1.
                p[1] = Integer.parseInt(dp[1].trim()) - 1;
                p[2] = Integer.parseInt(dp[2].trim());
            }
            // A time part is read only in datetime mode; in date mode any trailing time is
            // ignored.
            if ("datetime".equals(mode) && !timePart.isEmpty()) {
                String[] tp = timePart.split(":");
                p[3] = Integer.parseInt(tp[0].trim());
                p[4] = tp.length > 1 ? Integer.parseInt(tp[1].trim()) : 0;
            }
        } catch (Exception ignored) { /* 解析不出的分量保留当前系统时间 */ }
        return p;
    }

    /** 某年某月的天数（月份从 0 起）。 */
    public static int daysInMonth(int year, int month) {
        // The day is set to 1 first so that a current day such as 31 cannot roll the month over
        // before `getActualMaximum` runs; month 1 gives 28 or 29 depending on the year.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** 值串化：按 mode 定宽补零格式（日期与时间以空格分隔；月份从 0 起传入）。 */
    public static String formatPicker(String mode, int year, int month, int day, int hour, int minute) {
        // `Locale.US` keeps ASCII digits, and fixed zero padding keeps the strings comparable by
        // `clampPickerValue`.
        if ("time".equals(mode)) return String.format(Locale.US, "%02d:%02d", hour, minute);
        if ("datetime".equals(mode))
            return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", year, month + 1, day, hour, minute);
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    /** 按字符串字典序夹紧到 min/max；边界为空时不限制。 */
    public static String clampPickerValue(String mode, String val, String min, String max) {
        // Bounds compare as plain strings, which orders values correctly only when they share
        // `formatPicker`'s zero-padded layout, for example "09:30" before "10:00".
        if (val == null) val = "";
        if (!min.isEmpty() && val.compareTo(min) < 0) return min;
        if (!max.isEmpty() && val.compareTo(max) > 0) return max;
        return val;
    }

    /** {@code min}/{@code max} → 年份范围，缺省当前年 ±20。 */
    public static int[] pickerYearRange(JsonObject p) {
        // The default span is 20 years either side of the current year.
        Calendar now = Calendar.getInstance();
        int minYear = now.get(Calendar.YEAR) - 20, maxYear = now.get(Calendar.YEAR) + 20;
        String min = V2Style.str(p, "min"), max = V2Style.str(p, "max");
        // Only the year of each bound is used; an unparsable bound yields the current year,
        // because `parsePickerParts` starts from now.
        if (!min.isEmpty()) minYear = parsePickerParts("date", min)[0];
        if (!max.isEmpty()) maxYear = parsePickerParts("date", max)[0];
        // Reversed bounds are swapped rather than rejected.
        if (minYear > maxYear) { int t = minYear; minYear = maxYear; maxYear = t; }
        return new int[]{minYear, maxYear};
    }

    // ===== 输入（input） =====

    /** 输入类型解析（旧 DSL 别名全收）：password/email/number/digit/phone/url/text。 */
    public static String inputKind(JsonObject p) {
        if (p == null) return "text";
        JsonElement e = p.get("password");
        // Only a real boolean true counts here; a string "true" under password falls through to
        // `inputType`.
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean())
            return "password";
        String t = V2Style.str(p, "inputType").trim().toLowerCase(Locale.ROOT);
        switch (t) {
            case "密码": case "password": return "password";
            case "邮箱": case "mail": case "email": return "email";
            case "数字": case "number": case "float": case "decimal": return "number";
            case "整数": case "digit": case "int": case "integer": return "digit";
            case "手机": case "电话": case "phone": case "tel": case "mobile": return "phone";
            case "网址": case "url": case "uri": case "link": return "url";
            // An unknown or empty `inputType` still becomes password when a reveal toggle is
            // configured, since the toggle only makes sense on a masked field.
            default: return inputPasswordToggle(p) ? "password" : "text";
        }
    }

    /** 行数（textarea）缺省 3，至少 1。 */
    public static int inputMinLines(JsonObject p) {
        // The count is rounded, and zero or negative counts become 1.
        return Math.max(1, Math.round(V2Style.num(p, "minLines", 3)));
    }

    /** 尺寸档位：lg/md/sm（别名全收，缺省 md）。 */
    public static String inputSize(JsonObject p) {
        // The control's own property beats the same key in its style object.
        String size = V2Style.str(p, "size");
        if (size.isEmpty()) size = V2Style.str(V2Style.of(p), "size");
        switch (size.trim().toLowerCase(Locale.ROOT)) {
            case "lg": case "大": case "large": return "lg";
            case "sm": case "xs": case "小": case "tiny": case "small": return "sm";
            default: return "md";
        }
    }

    /** 外观：line/box/plain；未识别时样式带边框属性则 box，否则 line。 */
    public static String inputVariant(JsonObject p) {
        String variant = V2Style.str(p, "variant");
        if (variant.isEmpty()) variant = V2Style.str(V2Style.of(p), "variant");
        switch (variant.trim().toLowerCase(Locale.ROOT)) {
            case "underlined": case "underline": case "线": case "line": case "下划线":
                return "line";
            case "border": case "filled": case "outline": case "框": case "box": case "边框": case "outlined":
                return "box";
            case "bare": case "fill": case "none": case "soft": case "无边框": case "纯背景": case "plain":
                return "plain";
            default:
                // With no recognized variant, any radius, border width or border color in the
                // style implies a framed box; otherwise the underline look is used.
                JsonObject style = V2Style.of(p);
                return style.has("radius") || style.has("borderWidth")
                        || !V2Style.str(style, "borderColor").isEmpty() ? "box" : "line";
        }
    }

    /** 按尺寸档位给出 {字号, 横向内边距, 纵向内边距, 最小高度, 图标间距}。 */
    public static int[] inputBoxSpec(String size) {
        // The slot order is {font size, horizontal padding, vertical padding, minimum height, icon
        // gap}; an unknown size gets the md values.
        switch (size) {
            case "lg": return new int[]{18, 14, 12, 56, 8};
            case "sm": return new int[]{15, 10, 8, 40, 4};
            default: return new int[]{16, 12, 10, 48, 6};
        }
    }

    /** 字号：样式 fontSize 优先；box/plain 按尺寸档位，否则 16。 */
    public static float inputTextSp(JsonObject p) {
        // A positive style font size wins outright; the line variant uses 16; box and plain take
        // slot 0 of the size spec, for example lg gives 18 and sm gives 15.
        float size = V2Style.scalar(V2Style.of(p), "fontSize", 0);
        if (size > 0) return size;
        String variant = inputVariant(p);
        if (!"box".equals(variant) && !"plain".equals(variant)) return 16f;
        return inputBoxSpec(inputSize(p))[0];
    }

    /** 提示文字比正文小 1，至少 14。 */
    public static int inputHintSp(float textSp) {
        // 18 gives 17; 15 gives 14; 14.4 rounds to 14, minus 1 is 13, then the floor raises it to
        // 14.
        return Math.max(14, Math.round(textSp) - 1);
    }

    /** 图标尺寸：{@code iconSize} 属性优先，再取样式，缺省 18，至少 12。 */
    public static int inputIconSize(JsonObject p) {
        // A zero or negative attribute counts as unset; the result has a floor of 12, so iconSize
        // 8 gives 12.
        float size = V2Style.num(p, "iconSize", -1);
        return Math.max(12, Math.round(size <= 0 ? V2Style.scalar(V2Style.of(p), "iconSize", 18) : size));
    }

    /** 图标像素夹紧到可用空间（扣除内边距后）；无可用空间时只保证非负。 */
    public static int clampInputIconPx(int iconPx, int boxPx, int insetPx) {
        // For iconPx 30, boxPx 40 and insetPx 16, the room is 24, so 24 is returned. For boxPx 10
        // the room is 0, so 30 comes back unchanged.
        int max = Math.max(0, boxPx - Math.max(0, insetPx));
        if (max > 0 && iconPx > 0) return Math.min(iconPx, max);
        return Math.max(0, iconPx);
    }

    /** box/plain 由输入框自绘外框与内边距，外层样式去掉这些属性；其他外观原样复制。 */
    public static JsonObject inputLayoutStyle(JsonObject style, JsonObject p) {
        // The style is always copied, so callers may mutate the result without touching the source
        // style.
        JsonObject out = style == null ? new JsonObject() : style.deepCopy();
        String variant = inputVariant(p);
        if (!"box".equals(variant) && !"plain".equals(variant)) return out;
        // These keys are dropped so the outer container does not draw a second frame or add
        // padding on top of the box the input draws itself.
        for (String key : new String[]{"radius", "borderWidth", "borderColor", "background", "padding",
                "paddingLeft", "paddingRight", "paddingTop", "paddingBottom"}) {
            out.remove(key);
        }
        return out;
    }

    /**
     * Returns the first key with a non-empty string value, or an empty string when none has one.
     */
    private static String firstNonEmpty(JsonObject p, String... keys) {
        for (String key : keys) {
            String value = V2Style.str(p, key);
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    // ===== 进度（progress）：连续区间 → slider 步数 + 命中夹紧 =====

    /** min/max（缺省 0/100；max<min 时互换）。 */
    private static double[] progressBounds(JsonObject p) {
        // Reversed bounds are swapped: min 100 with max 0 gives [0,100].
        double min = V2Style.num(p, "min", 0), max = V2Style.num(p, "max", 100);
        return max < min ? new double[]{max, min} : new double[]{min, max};
    }

    public static double progressMin(JsonObject p) { return progressBounds(p)[0]; }
    public static double progressMax(JsonObject p) { return progressBounds(p)[1]; }

    /** 步长取 step/grade/tick/interval 中首个有值者，缺省 1，≤0 回 1。 */
    public static double progressStep(JsonObject p) {
        // The first alias present decides, even when later aliases also exist; zero or negative
        // steps become 1 so the divisions below never use zero.
        if (p != null) {
            for (String key : new String[]{"step", "grade", "tick", "interval"}) {
                if (p.has(key) && !p.get(key).isJsonNull()) {
                    float v = V2Style.num(p, key, 1);
                    return v <= 0 ? 1 : v;
                }
            }
        }
        return 1;
    }

    /** 段数 ticks = round((max-min)/step)，至少 1。 */
    public static int progressTicks(JsonObject p) {
        double[] b = progressBounds(p);
        // For min 0, max 10 and step 3, the count is round(3.33) = 3; equal bounds still give 1,
        // so the slider never has zero ticks.
        return Math.max(1, (int) Math.round((b[1] - b[0]) / progressStep(p)));
    }

    /** value → slider 下标（夹紧到 [0, ticks]）。 */
    public static int progressToTick(double value, JsonObject p) {
        double min = progressMin(p);
        // The value is snapped before dividing: min 0, max 10, step 3 and value 11 clamp to 10 and
        // snap to 9, which gives tick 3.
        int tick = (int) Math.round((snapProgress(value, p) - min) / progressStep(p));
        int count = progressTicks(p);
        if (tick < 0) return 0;
        return Math.min(tick, count);
    }

    /** slider 下标 → value（吸附到 step 网格并夹紧）。 */
    public static double progressFromTick(int tick, JsonObject p) {
        // The result is snapped again, so out-of-range ticks come back as min or max.
        return snapProgress(progressMin(p) + tick * progressStep(p), p);
    }

    /** 夹紧到 min/max 并吸附到 step 网格。 */
    private static double snapProgress(double value, JsonObject p) {
        // For min 0, max 10 and step 4, value 9 snaps to 8, while value 10 rounds to 12, which
        // exceeds max, so 10 is returned even though it is off the step grid.
        double min = progressMin(p), max = progressMax(p);
        double clamped = Math.max(min, Math.min(max, value));
        double step = progressStep(p);
        double snapped = min + Math.round((clamped - min) / step) * step;
        if (snapped > max) return max;
        if (snapped < min) return min;
        return snapped;
    }

    /** 接近整数时返回 long，避免浮点尾差进值串。 */
    public static JsonPrimitive progressPrimitive(double v) {
        // 3.0000000001 gives 3, while 2.5 stays a double.
        if (Math.abs(v - Math.rint(v)) < 1e-9) return new JsonPrimitive((long) Math.rint(v));
        return new JsonPrimitive(v);
    }

    /** 解析进度值：非数字时取 {@code value} 属性（缺省 min），再夹紧并吸附到 step。 */
    public static double progressNumber(JsonElement v, JsonObject p) {
        // A missing or non-numeric value uses the control's `value` property, defaulting to min,
        // and is always clamped and snapped.
        double n = toDouble(v, Double.NaN);
        return snapProgress(Double.isNaN(n) ? V2Style.num(p, "value", (float) progressMin(p)) : n, p);
    }

    /** 数字或数字串 → double；其他或解析失败 → fallback。 */
    public static double toDouble(JsonElement e, double fallback) {
        // Arrays, objects and booleans return the fallback; numeric strings are trimmed first, so
        // " 12 " gives 12.
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return fallback;
        JsonPrimitive pm = e.getAsJsonPrimitive();
        try {
            if (pm.isNumber()) return pm.getAsDouble();
            String s = pm.getAsString().trim();
            if (s.isEmpty()) return fallback;
            return Double.parseDouble(s);
        } catch (Exception ex) {
            return fallback;
        }
    }

    public static boolean progressShowValue(JsonObject p) {
        // The value label shows by default; only an explicit falsy showValue hides it.
        return p == null || !p.has("showValue") || p.get("showValue").isJsonNull()
                || V2Expr.isTruthy(p.get("showValue"));
    }

    public static boolean progressShowMarks(JsonObject p) {
        // showMarks wins over showRange; with neither set, marks show exactly when marks or dots
        // produce at least one value.
        if (p == null) return false;
        if (p.has("showMarks") && !p.get("showMarks").isJsonNull()) return V2Expr.isTruthy(p.get("showMarks"));
        if (p.has("showRange") && !p.get("showRange").isJsonNull()) return V2Expr.isTruthy(p.get("showRange"));
        return !progressTickValues(p).isEmpty();
    }

    public static boolean progressDisabled(JsonObject p) {
        // Readonly locks the slider the same way disabled does.
        return p != null && (V2Expr.isTruthy(p.get("disabled")) || V2Expr.isTruthy(p.get("readonly")));
    }

    public static String progressUnit(JsonObject p) {
        return p == null ? "" : V2Style.str(p, "unit");
    }

    public static List<Double> progressTickValues(JsonObject p) {
        List<Double> out = new ArrayList<>();
        if (p == null) return out;
        // `marks` beats `dots` whenever the key exists, even if it is null, in which case no marks
        // result.
        JsonElement marks = p.get(!p.has("marks") ? "dots" : "marks");
        if (marks == null || marks.isJsonNull()) return out;
        double min = progressMin(p), max = progressMax(p);
        if (marks.isJsonPrimitive()) {
            JsonPrimitive pm = marks.getAsJsonPrimitive();
            // true spreads markCount marks (default 5) evenly; false gives none; a number is used
            // directly as the count.
            if (pm.isBoolean()) {
                if (!pm.getAsBoolean()) return out;
                return evenMarks(min, max, Math.round(V2Style.num(p, "markCount", 5)));
            }
            if (pm.isNumber()) return evenMarks(min, max, pm.getAsInt());
        }
        if (marks.isJsonArray()) {
            // Entries that `markOf` rejects are skipped, and the rest are clamped into [min,max];
            // a label-only entry has value 0, so it lands at 0 or at the nearer bound.
            for (JsonElement e : marks.getAsJsonArray()) {
                ProgressMark mark = markOf(e, p);
                if (mark == null) continue;
                out.add(Math.max(min, Math.min(max, mark.value)));
            }
        }
        return out;
    }

    private static List<Double> evenMarks(double min, double max, long count) {
        List<Double> out = new ArrayList<>();
        // The count is clamped to 2..11: min 0, max 100 and count 5 give 0, 25, 50, 75, 100. An
        // empty or inverted span gives the single value min.
        int n = Math.max(2, Math.min(11, (int) count));
        if (max <= min) { out.add(min); return out; }
        for (int i = 0; i < n; i++) out.add(min + (max - min) * i / (n - 1.0));
        return out;
    }

    /**
     * Only mark values carry over from `progressTickValues`, so every label here is rebuilt with
     * `progressText`.
     */
    public static List<ProgressMark> progressMarks(JsonObject p) {
        List<ProgressMark> out = new ArrayList<>();
        for (double value : progressTickValues(p)) {
            out.add(new ProgressMark(value, progressText(value, p)));
        }
        if (!out.isEmpty()) return out;
        // With no explicit marks but showMarks or showRange truthy, the two end points are marked
        // instead.
        if (progressShowMarks(p)) {
            out.add(new ProgressMark(progressMin(p), progressText(progressMin(p), p)));
            out.add(new ProgressMark(progressMax(p), progressText(progressMax(p), p)));
        }
        return out;
    }

    public static String progressText(double value, JsonObject p) {
        String unit = progressUnit(p);
        // 25.0 gives "25"; 1.5 gives "1.5"; `BigDecimal.valueOf` goes through `Double.toString`,
        // so 0.1 gives "0.1" rather than a long binary expansion, and plain-string output avoids
        // exponent notation.
        String number = Math.abs(value - Math.rint(value)) < 1.0e-9
                ? Long.toString((long) Math.rint(value))
                : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        return unit.isEmpty() ? number : UnitFormat.INSTANCE.join(number, unit);
    }

    /**
     * An immutable value and label pair for one slider mark.
     */
    public static final class ProgressMark {
        final double value;
        final String label;

        public ProgressMark(double value, String label) {
            this.value = value;
            // A null label is stored as "" so renderers never check for null.
            this.label = label == null ? "" : label;
        }
    }

    /**
     * Null entries and types other than primitives or objects give null, which callers skip.
     */
    private static ProgressMark markOf(JsonElement e, JsonObject p) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            double n = toDouble(e, Double.NaN);
            // A non-numeric primitive becomes a label-only mark at value 0; an empty string gives
            // no mark.
            if (Double.isNaN(n)) {
                String s = e.getAsString();
                return s.isEmpty() ? null : new ProgressMark(0, s);
            }
            return new ProgressMark(n, progressText(n, p));
        }
        if (!e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        // `value` is read first and `v` only when `value` is absent; the `V2Style.num` call is a
        // second attempt on `value` with NaN as the miss marker.
        double n = toDouble(o.has("value") ? o.get("value") : o.get("v"), Double.NaN);
        if (Double.isNaN(n)) n = V2Style.num(o, "value", Float.NaN);
        String label = V2Style.str(o, "label");
        if (label.isEmpty()) label = V2Style.str(o, "text");
        // An object with neither a number nor a label is dropped; a label alone sits at 0, and a
        // number alone is labelled by `progressText`.
        if (Double.isNaN(n) && label.isEmpty()) return null;
        if (Double.isNaN(n)) n = 0;
        if (label.isEmpty()) label = progressText(n, p);
        return new ProgressMark(n, label);
    }

    // ===== menu / cascader：树形选项 → 以 "/" 连接的值路径 =====

    /** 每一级的选项列；选中值对不上时该级取第一项，列不足时补空列。 */
    public static List<List<JsonObject>> menuColumns(List<JsonObject> choices, List<String> values) {
        // Depth comes from the deepest branch of the whole tree, so columns are padded: once the
        // chosen branch runs out of children, every later level gets an empty column.
        List<List<JsonObject>> out = new ArrayList<>();
        int depth = menuDepth(choices);
        List<JsonObject> col = choices;
        for (int i = 0; i < depth; i++) {
            if (col == null || col.isEmpty()) {
                out.add(new ArrayList<>());
                continue;
            }
            out.add(col);
            // A missing or unmatched value at a level selects the first option, and that option's
            // children form the next column.
            JsonObject sel = values != null && i < values.size() ? findChoice(col, values.get(i)) : null;
            if (sel == null) sel = col.get(0);
            col = choiceChildren(sel);
        }
        return out;
    }

    /** 值路径逐级匹配选项；对不上的级回落首项。 */
    public static List<String> resolveMenuValues(List<JsonObject> choices, String text) {
        List<String> out = new ArrayList<>();
        if (choices == null || choices.isEmpty()) return out;
        // Values split on "/"; null or empty text matches nothing, so every level falls back to
        // its first option.
        String[] tokens = text == null || text.isEmpty() ? new String[0] : text.split("/");
        int level = menuDepth(choices);
        List<JsonObject> col = choices;
        // The loop ends early when the chosen branch has no children, so the result can be shorter
        // than the tree depth.
        for (int depth = 0; depth < level && col != null && !col.isEmpty(); depth++) {
            JsonObject hit = depth < tokens.length ? findChoice(col, tokens[depth]) : null;
            JsonObject sel = hit != null ? hit : col.get(0);
            out.add(choiceValue(sel));
            col = choiceChildren(sel);
        }
        return out;
    }

    /**
     * Empty lists and leaf lists both count as depth 1; one level of children gives 2. Each call
     * recurses over every branch.
     */
    public static int menuDepth(List<JsonObject> choices) {
        if (choices == null || choices.isEmpty()) return 1;
        int depth = 1;
        for (JsonObject choice : choices) {
            List<JsonObject> child = choiceChildren(choice);
            if (!child.isEmpty()) depth = Math.max(depth, 1 + menuDepth(child));
        }
        return depth;
    }

    /** value 路径 → 展示串（逐级取 text；对不上止于已匹配；全不可解 → 原串）。 */
    public static String menuLabel(List<JsonObject> choices, String text) {
        // Missing text or options give "", so `choiceDisplay` falls back to the raw value.
        if (text == null || text.isEmpty() || choices == null || choices.isEmpty()) return "";
        String[] tokens = text.split("/");
        List<String> labels = new ArrayList<>();
        List<JsonObject> col = choices;
        for (String token : tokens) {
            JsonObject hit = null;
            // Each token must equal an option's value exactly at its level; the first miss stops
            // the walk, so "a/x" with no option x returns only the label of a.
            for (JsonObject c : col) if (token.equals(choiceValue(c))) { hit = c; break; }
            if (hit == null) break;
            labels.add(choiceLabel(hit));
            col = choiceChildren(hit);
        }
        // When even the first token misses, the raw path is returned unchanged so something
        // readable still shows.
        if (labels.isEmpty()) return text;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labels.size(); i++) {
            if (i > 0) sb.append(" / ");
            sb.append(labels.get(i));
        }
        return sb.toString();
    }

    /**
     * This is the inverse of the splitting in `resolveMenuValues`; null entries become empty
     * segments, so positions are kept.
     */
    public static String menuPath(List<String> values) {
        if (values == null || values.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append('/');
            sb.append(values.get(i) == null ? "" : values.get(i));
        }
        return sb.toString();
    }

    public static String menuPosition(JsonObject p) {
        // Only top, start or the Chinese alias select top; anything else, including empty, gives
        // bottom.
        String position = V2Style.str(p, "position").toLowerCase(Locale.ROOT);
        return "top".equals(position) || "start".equals(position) || "上".equals(position)
                ? "top" : "bottom";
    }

    // ===== 列表项 =====

    /** 页面变量同时带 index 与 item 时处于列表项内。 */
    public static boolean inListItem(JsonObject p) {
        // Both keys must be present; their values are not checked here.
        return p != null && p.has("index") && p.has("item");
    }

    /** 列表项下标（非列表 → -1）。 */
    public static int listIndex(JsonObject p) {
        // A missing, null or non-integer index gives -1, which `fieldKey` reads as not in a list.
        if (p == null || !p.has("index") || p.get("index").isJsonNull()) return -1;
        try { return p.get("index").getAsInt(); } catch (Exception e) { return -1; }
    }

    /** 名/id 是否引用列表作用域变量（{{item…}}/{{index…}}）。 */
    public static boolean nameBindsListItem(String name) {
        // This is a plain substring test on the raw name, done before interpolation.
        return name != null && !name.isEmpty() && (name.contains("{{item") || name.contains("{{index"));
    }

    /**
     * 字段键：name 优先、其次 id，按页面变量插值；处于列表项内且名字不引用列表变量时追加 {@code #下标}。
     */
    public static String fieldKey(JsonObject p) { return fieldKey(p, null); }

    public static String fieldKey(JsonObject p, JsonObject vars) {
        if (p == null) return "";
        String k = V2Style.str(p, "name");
        if (k.isEmpty()) k = V2Style.str(p, "id");
        if (k.isEmpty()) return "";
        // Interpolation uses the raw name or id; the suffix check uses the raw name too, so a name
        // that already embeds the row stays unique without `#`.
        String resolved = vars == null ? k : V2Expr.interpolate(k, vars);
        if (!inListItem(vars) || nameBindsListItem(k)) return resolved;
        int idx = listIndex(vars);
        // Inside row 2, a field named "qty" gets key "qty#2"; a name interpolated to empty gets no
        // suffix.
        return idx < 0 || resolved.isEmpty() ? resolved : resolved + "#" + idx;
    }

    /** 列表项对象上的 enabled（缺失/非对象 → JsonNull）。 */
    public static JsonElement listItemEnabled(JsonObject p) {
        // Only an object item can carry the flag; anything else reads as JSON null.
        if (inListItem(p) && p.get("item").isJsonObject()) {
            JsonObject itemObj = p.getAsJsonObject("item");
            return itemObj.has("enabled") && !itemObj.get("enabled").isJsonNull()
                    ? itemObj.get("enabled") : JsonNull.INSTANCE;
        }
        return JsonNull.INSTANCE;
    }

    // ===== 页面变量 =====

    /** 保留名：不作为页面变量读取。 */
    private static final Set<String> RESERVED = Set.of("params", "storage", "item", "index", "data");

    /** 保留名 → null；否则直取，取不到再查 {@code data} 子对象。 */
    public static JsonElement pageValue(JsonObject p, String key) {
        // A direct key comes first, then the same key under the `data` object; JSON null at either
        // place counts as absent.
        if (p == null || key == null || key.isEmpty() || RESERVED.contains(key)) return null;
        JsonElement e = p.get(key);
        if (e == null || e.isJsonNull()) {
            JsonElement wrap = p.get("data");
            if (wrap != null && wrap.isJsonObject()) e = wrap.getAsJsonObject().get(key);
        }
        return e == null || e.isJsonNull() ? null : e;
    }

    /**
     * 字段当前值：params 中的字段键 → 页面变量 → 控件 value（字符串按页面变量插值）→ 开关取列表项 enabled。
     */
    public static JsonElement resolveValue(JsonObject self, JsonObject params, JsonObject page) {
        // The key is computed with the list suffix, so params and page lookups are per row; an
        // empty key makes `pageValue` return null.
        String key = fieldKey(self, page);
        boolean switchLike = isSwitch(self);

        // A JSON null in params falls through to the next source, so only a real submitted value
        // overrides.
        if (!key.isEmpty() && params != null && params.has(key) && !params.get(key).isJsonNull()) {
            return params.get(key);
        }
        JsonElement pageVal = pageValue(page, key);
        if (pageVal != null) return pageVal;

        if (self != null && self.has("value") && !self.get("value").isJsonNull()) {
            JsonElement raw = self.get("value");
            // String values go through `interpolateValue` with the page variables; non-string
            // values are returned as they are.
            return raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isString()
                    ? V2Expr.interpolateValue(raw.getAsString(), page) : raw;
        }
        // Switches fall back to the list item's enabled flag only when they declare no value of
        // their own.
        if (switchLike) {
            JsonElement li = listItemEnabled(page);
            if (li != null && !li.isJsonNull()) return li;
        }
        return JsonNull.INSTANCE;
    }

    /** 键不存在且值非 null、非空串时才写入。 */
    public static void seed(JsonObject data, String key, JsonElement value) {
        // An existing key blocks seeding even when it holds JSON null, so earlier data is never
        // replaced.
        if (data == null || key == null || key.isEmpty() || data.has(key)) return;
        if (value == null || value.isJsonNull()) return;
        // Empty strings are not seeded, so the key stays free for a later non-empty default.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && value.getAsString().isEmpty()) return;
        data.add(key, value);
    }

    /** type 是否开关类（归一化：trim/小写/去掉连字符与下划线后匹配）。 */
    public static boolean isSwitch(JsonObject p) {
        if (p == null) return false;
        // "Switch", "tog_gle" and "to-ggle" all normalize to a match, while "switches" does not.
        String t = V2Style.str(p, "type").trim().toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
        return "switch".equals(t) || "toggle".equals(t);
    }

    /** 前置图标：依次取 prefixIcon/startIcon/iconLeft/prefix/icon/前图标。 */
    public static String inputStartIcon(JsonObject p) {
        // The order of the aliases decides which icon wins when several are set; `icon` comes
        // late.
        return firstNonEmpty(p, "prefixIcon", "startIcon", "iconLeft", "prefix", "icon", "前图标");
    }

    // ===== 搜索输入 =====

    static final String SEARCH_ICON_MARK = "v2:search-icon";

    /**
     * Built-in icon markup, returned through `searchIconSvg` when a start icon equals
     * `SEARCH_ICON_MARK`.
     */
    private static final String SEARCH_ICON_SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\"><path fill=\"#6F7978\" d=\"M15.5 14h-.79l-.28-.27A6.47 6.47 0 0 0 16 9.5 6.5 6.5 0 1 0 9.5 16c1.61 0 3.09-.59 4.23-1.57l.27.28v.79l5 4.99L20.49 19l-4.99-5zm-6 0C7.01 14 5 11.99 5 9.5S7.01 5 9.5 5 14 7.01 14 9.5 11.99 14 9.5 14z\"/></svg>";

    /** 搜索框前置图标：icon 显式关闭时为空；否则取前置图标，缺省为内置搜索图标。 */
    public static String searchStartIcon(JsonObject p) {
        if (p != null && p.has("icon") && !p.get("icon").isJsonNull()) {
            JsonElement icon = p.get("icon");
            if (icon.isJsonPrimitive()) {
                JsonPrimitive pm = icon.getAsJsonPrimitive();
                // Boolean true forces the built-in icon even when a prefix icon is set; false
                // hides it.
                if (pm.isBoolean()) return pm.getAsBoolean() ? SEARCH_ICON_MARK : "";
                if (pm.isNumber() && pm.getAsInt() == 0) return "";
                // Strings and non-zero numbers that are not off words fall through, so
                // `{"icon":"star"}` yields "star" unless an earlier alias such as `prefixIcon` is
                // set.
                String value = pm.getAsString().trim();
                if (value.isEmpty() || "false".equalsIgnoreCase(value)
                        || "none".equalsIgnoreCase(value) || "0".equals(value)
                        || "隐藏".equals(value) || "无".equals(value)) return "";
            }
        }
        String icon = inputStartIcon(p);
        return icon.isEmpty() ? SEARCH_ICON_MARK : icon;
    }

    /**
     * Returns the built-in markup for callers that receive `SEARCH_ICON_MARK`.
     */
    public static String searchIconSvg() {
        return SEARCH_ICON_SVG;
    }

    /** 搜索框规格：{字号, 横向内边距, 纵向内边距, 最小高度, 图标尺寸}。 */
    public static int[] searchBoxSpec() {
        // Unlike `inputBoxSpec`, the last slot here is the icon size, not the icon gap.
        return new int[]{16, 12, 10, 48, 18};
    }

    // ===== 选项辅助 =====

    public static String choiceBadge(JsonObject choice) {
        // Any non-null badge, including numbers, is stringified for display.
        if (choice == null || !choice.has("badge") || choice.get("badge").isJsonNull()) return "";
        return V2Expr.stringify(choice.get("badge"));
    }

    /**
     * Children are wrapped as `options`, so nested levels get the same normalization as the top
     * level; a fresh list is built on every call.
     */
    public static List<JsonObject> choiceChildren(JsonObject choice) {
        if (choice == null || !choice.has("children") || !choice.get("children").isJsonArray())
            return new ArrayList<>();
        JsonObject wrapped = new JsonObject();
        wrapped.add("options", choice.get("children"));
        return choices(wrapped);
    }

    /**
     * Path labels apply only to menu and cascader, or to a picker that has options; every other
     * type shows the raw value.
     */
    public static String choiceDisplay(JsonObject c, String current) {
        if (current == null || current.isEmpty()) return "";
        String t = V2Style.str(c, "type").toLowerCase(Locale.ROOT);
        if (!("menu".equals(t) || "cascader".equals(t)
                || ("picker".equals(t) && !choices(c).isEmpty()))) return current;
        String label = menuLabel(choices(c), current);
        return label.isEmpty() ? current : label;
    }

    /**
     * Arrays match when any element's string form equals the choice; scalars compare directly.
     */
    public static boolean choiceOn(JsonElement value, String choice) {
        if (value == null || value.isJsonNull() || choice == null) return false;
        if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray())
                if (choice.equals(V2Expr.stringify(item))) return true;
            return false;
        }
        return choice.equals(V2Expr.stringify(value));
    }

    /** type=card、带 name 且插值后有值时为可选卡片。 */
    public static boolean isChoiceCard(JsonObject o, JsonObject page) {
        // A card needs a name and a non-empty value after interpolation; cards whose value depends
        // on an unset variable are not selectable.
        return o != null && "card".equalsIgnoreCase(V2Style.str(o, "type"))
                && !V2Style.str(o, "name").isEmpty() && !choiceCardValue(o, page).isEmpty();
    }

    /** 多选切换：去掉已有的同值项，selected 时再追加到末尾；非空标量当作已有单项。 */
    public static JsonArray toggleChoice(JsonElement current, String value, boolean selected) {
        // The current value ["a","b"] with "a" on gives ["b","a"], and with "a" off gives ["b"].
        // The scalar "a" with "b" on gives ["a","b"].
        JsonArray out = new JsonArray();
        if (current != null && current.isJsonArray()) {
            for (JsonElement item : current.getAsJsonArray()) {
                if (!value.equals(V2Expr.stringify(item))) out.add(item);
            }
        } else if (current != null && current.isJsonPrimitive() && !V2Expr.stringify(current).isEmpty()
                && !value.equals(V2Expr.stringify(current))) {
            out.add(current);
        }
        // A re-selected value moves to the end, so the array keeps selection order.
        if (selected) out.add(new JsonPrimitive(value));
        return out;
    }
}

/*
 * Resolves dot paths and {{path}} templates against Gson JSON trees. getPath walks through objects
 * and arrays. interpolate, interpolateTree and interpolateValue replace tokens with values read
 * through getPath and rendered by stringify. asBool and isTruthy turn values into booleans.
 * normalizePath, pathHits and pathsIn let callers match the paths a template reads against a
 * changed path. setPath writes a value back along a path, creating containers on the way. setPath
 * is the only method that mutates its input.
 */
package top.ralravex.script.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * v2 表达式解析：JSON 点路径与 {@code {{ }}} 插值。
 */
public final class V2Expr
{
    /**
     * Captures the text between {{ and }}, trimming inner spaces. The captured text can't contain
     * '}' or be empty, so "{{a}b}}" and "{{}}" are not tokens and stay as written.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{\\{\\s*([^}]+?)\\s*\\}\\}");

    private V2Expr()
    {
    }

    /**
     * 取 JSON 点路径。支持数组下标：{@code list.0} -> list[0]。
     *
     * @param root 根元素
     * @param path 如 "count"、"user.name"、"todoItems.0.done"
     * @return 取不到返回 JsonNull，不抛异常
     */
    public static JsonElement getPath(JsonElement root, String path)
    {
        if (root == null || path == null || path.isEmpty())
        {
            return JsonNull.INSTANCE;
        }
        // split drops trailing empty strings, and empty segments are skipped below, so "a..b" and
        // ".a" resolve like "a.b" and "a".
        String[] segs = path.split("\\.");
        JsonElement cur = root;
        for (String seg : segs)
        {
            if (seg.isEmpty())
            {
                continue;
            }
            if (cur == null || cur.isJsonNull())
            {
                return JsonNull.INSTANCE;
            }
            if (cur.isJsonObject())
            {
                JsonObject obj = cur.getAsJsonObject();
                JsonElement next = obj.get(seg);
                if (next == null)
                {
                    return JsonNull.INSTANCE;
                }
                cur = next;
            }
            else if (cur.isJsonArray())
            {
                int idx;
                try
                {
                    // "01" parses as index 1. "-1" parses, but the bounds check below rejects it.
                    idx = Integer.parseInt(seg);
                }
                catch (NumberFormatException e)
                {
                    return JsonNull.INSTANCE;
                }
                JsonArray arr = cur.getAsJsonArray();
                if (idx < 0 || idx >= arr.size())
                {
                    return JsonNull.INSTANCE;
                }
                cur = arr.get(idx);
            }
            else
            {
                // Reached when a primitive still has segments left: "count.x" with count = 5 gives
                // JsonNull.
                return JsonNull.INSTANCE;
            }
        }
        return cur != null ? cur : JsonNull.INSTANCE;
    }

    /**
     * 字符串插值：每个 {@code {{path}}} 替换为该路径值的字符串形式，取不到时为空串。
     */
    public static String interpolate(String template, JsonElement rootData)
    {
        if (template == null)
        {
            return "";
        }
        // Fast path: with no '{' there can be no token, so the template is returned unchanged.
        if (template.indexOf('{') < 0)
        {
            return template;
        }
        Matcher m = TOKEN.matcher(template);
        // appendReplacement and appendTail in this form need a StringBuffer.
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            // Unlike pathsIn, the path is not normalized here, so {{data.name}} reads a key
            // literally named "data" and then "name".
            String path = m.group(1).trim();
            JsonElement v = getPath(rootData, path);
            String s = stringify(v);
            // quoteReplacement keeps '$' and '\' in values literal. Without it, a value such as
            // "$1" would be read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(s));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * JSON 树插值：递归对整棵树中的所有字符串做 {@code {{path}}} 插值，
     * 数字 / 布尔原样返回，null 返回 JsonNull。
     */
    public static JsonElement interpolateTree(JsonElement element, JsonElement rootData)
    {
        if (element == null || element.isJsonNull())
        {
            return JsonNull.INSTANCE;
        }
        if (element.isJsonPrimitive())
        {
            JsonPrimitive p = element.getAsJsonPrimitive();
            if (p.isString())
            {
                // The result is always a string, even when the whole string is one token.
                // interpolateValue is the variant that keeps the value's type.
                return new JsonPrimitive(interpolate(p.getAsString(), rootData));
            }
            return element;  // 数字 / 布尔原样透传
        }
        if (element.isJsonArray())
        {
            JsonArray src = element.getAsJsonArray();
            // New containers are built, so the input tree is never modified.
            JsonArray dst = new JsonArray();
            for (JsonElement child : src)
            {
                dst.add(interpolateTree(child, rootData));
            }
            return dst;
        }
        if (element.isJsonObject())
        {
            JsonObject src = element.getAsJsonObject();
            JsonObject dst = new JsonObject();
            for (String key : src.keySet())
            {
                dst.add(key, interpolateTree(src.get(key), rootData));
            }
            return dst;
        }
        return element;
    }

    /**
     * 若 template 整串就是一个 {@code {{path}}}，返回 JsonElement（保留类型）；
     * 否则按字符串插值。
     */
    public static JsonElement interpolateValue(String template, JsonElement rootData)
    {
        if (template == null)
        {
            return JsonNull.INSTANCE;
        }
        String trimmed = template.trim();
        Matcher m = TOKEN.matcher(trimmed);
        // The whole trimmed string must be a single token. " {{count}} " returns the number
        // element itself, the same instance held in the data tree, while "n={{count}}" returns the
        // string "n=5".
        if (m.matches())
        {
            return getPath(rootData, m.group(1).trim());
        }
        // The untrimmed template is used here, so surrounding spaces are kept in the result.
        return new JsonPrimitive(interpolate(template, rootData));
    }

    /** JSON 转字符串。字符串值不带引号（{@code "abc"} -> {@code abc}）。 */
    public static String stringify(JsonElement e)
    {
        if (e == null || e.isJsonNull())
        {
            return "";
        }
        if (e.isJsonPrimitive())
        {
            JsonPrimitive p = e.getAsJsonPrimitive();
            return p.getAsString();
        }
        // Arrays and objects come back as compact JSON text.
        return e.toString();
    }

    /**
     * 严格布尔解析：{@code false/0/off/no/null/undefined/空串} 为 false，
     * {@code true/1/on/yes} 为 true，其余按 {@link #isTruthy} 判定。
     */
    public static boolean asBool(JsonElement e)
    {
        if (e == null || e.isJsonNull())
        {
            return false;
        }
        if (e.isJsonPrimitive())
        {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean())
            {
                return p.getAsBoolean();
            }
            if (p.isNumber())
            {
                return p.getAsDouble() != 0d;
            }
            // Locale.ROOT keeps lowercasing independent of the device language.
            String s = p.getAsString().trim().toLowerCase(Locale.ROOT);
            if (s.isEmpty() || "false".equals(s) || "0".equals(s) || "off".equals(s)
                    || "no".equals(s) || "null".equals(s) || "undefined".equals(s))
            {
                return false;
            }
            if ("true".equals(s) || "1".equals(s) || "on".equals(s) || "yes".equals(s))
            {
                return true;
            }
        }
        // Strings on neither list, such as "maybe", are true here because they are non-empty.
        // Arrays and objects are judged by size.
        return isTruthy(e);
    }

    /**
     * 判定 JSON 元素是否"真"：非空字符串 / 非空数组 / 非空对象 / 非零数字 / true。
     */
    public static boolean isTruthy(JsonElement e)
    {
        if (e == null || e.isJsonNull())
        {
            return false;
        }
        if (e.isJsonPrimitive())
        {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean())
            {
                return p.getAsBoolean();
            }
            if (p.isNumber())
            {
                return p.getAsDouble() != 0d;
            }
            // Unlike asBool, the strings "false" and "0" are true here. Only the empty string is
            // false.
            return !p.getAsString().isEmpty();
        }
        if (e.isJsonArray())
        {
            return e.getAsJsonArray().size() > 0;
        }
        // Anything that is not null, a primitive or an array is treated as an object.
        return e.getAsJsonObject().size() > 0;
    }

    // ------------------------------------------------------------------
    // 依赖追踪辅助
    // ------------------------------------------------------------------

    /**
     * 规约 path：去掉首尾空白并剥去可选的 {@code data.} 前缀。
     * {@code data.list.0.name} / {@code list.0.name} 均返回 {@code list.0.name}。
     * null 返回 ""。
     */
    public static String normalizePath(String path)
    {
        if (path == null)
        {
            return "";
        }
        String p = path.trim();
        // Only one leading "data." is removed, and the check is case-sensitive: "data.data.x"
        // becomes "data.x", and "data" alone stays unchanged.
        if (p.startsWith("data."))
        {
            p = p.substring("data.".length());
        }
        return p;
    }

    /**
     * 点路径 a 是否命中 b：规约后相等，或一方是另一方的祖先。
     *
     * <p>兄弟路径互不命中；空串 / null 返回 false。
     */
    public static boolean pathHits(String a, String b)
    {
        if (a == null || a.isEmpty() || b == null || b.isEmpty())
        {
            return false;
        }
        String na = normalizePath(a);
        String nb = normalizePath(b);
        if (na.equals(nb))
        {
            return true;
        }
        // a 为 b 的祖先，或 b 为 a 的祖先
        return nb.startsWith(na + ".") || na.startsWith(nb + ".");
    }

    /**
     * 提取模板中所有 {@code {{path}}} 引用的路径（已规约化，跳过空路径）。
     * 不含 {@code {} 的字符串返回空列表。
     */
    public static List<String> pathsIn(String template)
    {
        ArrayList<String> out = new ArrayList<>();
        if (template == null || template.indexOf('{') < 0)
        {
            return out;
        }
        Matcher m = TOKEN.matcher(template);
        while (m.find())
        {
            // Normalized, so {{data.a}} and {{a}} both yield "a". Duplicates are kept in order of
            // appearance.
            String path = normalizePath(m.group(1).trim());
            if (!path.isEmpty())
            {
                out.add(path);
            }
        }
        return out;
    }

    /**
     * 点路径写回：{@code setPath(root, "a.b.c", v)} 沿 root 逐段下行，在最后一段写入。
     * 中间节点不存在或不是容器时自建：下一段是数字则建数组，否则建对象；数组下标越界时以 JsonNull 补齐。
     *
     * <p>空路径 / root 为 null → no-op；路径经过非容器 → 停止。v 为 null → 写 JsonNull。
     */
    public static void setPath(JsonObject root, String path, JsonElement v)
    {
        if (root == null || path == null || path.isEmpty()) return;
        JsonElement value = (v != null) ? v : JsonNull.INSTANCE;
        String[] segs = path.split("\\.");
        JsonElement cursor = root;
        for (int i = 0; i < segs.length; i++)
        {
            String seg = segs[i];
            if (seg.isEmpty()) continue;
            // isLast uses the raw index, and split drops trailing empty segments, so the final
            // segment reached is never empty.
            boolean isLast = (i == segs.length - 1);
            if (cursor.isJsonObject())
            {
                JsonObject obj = cursor.getAsJsonObject();
                if (isLast)
                {
                    // add replaces any existing value under the same key.
                    obj.add(seg, value);
                    return;
                }
                JsonElement next = obj.get(seg);
                // A primitive sitting where a container is needed is replaced and lost. With a =
                // 5, setPath(root, "a.b", 1) leaves a = {"b":1}.
                if (next == null || next.isJsonNull() || !(next.isJsonObject() || next.isJsonArray()))
                {
                    // 自建中间节点：下一段若是数字则建数组，否则建对象
                    String nextSeg = (i + 1 < segs.length) ? segs[i + 1] : "";
                    // The lookahead reads the raw next segment. "list.2.name" on an empty root
                    // makes list an array (because "2" is digits), pads it to three entries, puts
                    // an object at index 2 (because "name" is not digits), then sets name.
                    next = nextSeg.matches("\\d+") ? new JsonArray() : new JsonObject();
                    obj.add(seg, next);
                }
                cursor = next;
            }
            else if (cursor.isJsonArray())
            {
                // 数组下标写回（数字段）
                int idx;
                // A non-numeric or negative segment on an array stops the write. Containers
                // created for earlier segments stay in the tree.
                try { idx = Integer.parseInt(seg); } catch (NumberFormatException e) { return; }
                if (idx < 0) return;
                JsonArray arr = cursor.getAsJsonArray();
                while (arr.size() <= idx) arr.add(JsonNull.INSTANCE);
                if (isLast)
                {
                    arr.set(idx, value);
                    return;
                }
                JsonElement next = arr.get(idx);
                if (next == null || next.isJsonNull() || !(next.isJsonObject() || next.isJsonArray()))
                {
                    String nextSeg = (i + 1 < segs.length) ? segs[i + 1] : "";
                    next = nextSeg.matches("\\d+") ? new JsonArray() : new JsonObject();
                    arr.set(idx, next);
                }
                cursor = next;
            }
            else
            {
                return;  // 路径经过非容器，无法写回
            }
        }
    }
}

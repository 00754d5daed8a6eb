/*
 * Builds the JSON scope handed to page scripts and searches page node trees for node types.
 * buildScope joins the caller's JSON params with a snapshot of the default SharedPreferences.
 * containsType walks nodes recursively, and hasList uses it to look for "list" nodes in a page
 * body.
 */
package top.ralravex.script.v2;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

public final class V2PageRuntime {
    private V2PageRuntime() { }

    /**
     * 构造页面脚本上下文，注入 params 与 storage。
     */
    public static JsonObject buildScope(Context context, String rawParams) {
        JsonObject scope = new JsonObject();
        // Params that are malformed, or that are not an object, become {} instead of failing the
        // scope.
        scope.add("params", parseObject(rawParams));
        // Preferences are copied when the scope is built, so later writes are not reflected.
        scope.add("storage", readStorage(context));
        return scope;
    }

    /**
     * 沿 children/item/body 递归检查节点树中是否存在指定 type 的节点。
     */
    public static boolean containsType(JsonElement node, String type) {
        if (node == null || node.isJsonNull() || type == null) return false;
        if (node.isJsonArray()) {
            // An array matches if any element matches.
            for (JsonElement child : node.getAsJsonArray())
                if (containsType(child, type)) return true;
            return false;
        }
        if (!node.isJsonObject()) return false;
        JsonObject object = node.getAsJsonObject();
        if (object.has("type") && type.equals(object.get("type").getAsString()))
            return true;
        // Only the children, item and body keys are descended into, in that order; other keys are
        // never searched.
        return containsType(object.get("children"), type)
                || containsType(object.get("item"), type)
                || containsType(object.get("body"), type);
    }

    public static boolean hasList(V2Page page) {
        return page != null && containsType(page.getBodyArray(), "list");
    }

    private static JsonObject parseObject(String rawParams) {
        if (rawParams == null || rawParams.trim().isEmpty()) return new JsonObject();
        try {
            JsonElement element = JsonParser.parseString(rawParams);
            // Valid JSON that is not an object, such as "[1,2]", also yields {}.
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            Log.d("debug", "v2 params 解析失败：" + e.getMessage());
            return new JsonObject();
        }
    }

    private static JsonObject readStorage(Context context) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, ?> entry
                : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
            Object value = entry.getValue();
            if (value == null) continue;
            if (value instanceof Boolean) {
                result.addProperty(entry.getKey(), (Boolean) value);
            } else if (value instanceof Number) {
                result.addProperty(entry.getKey(), (Number) value);
            } else if (value instanceof Set<?>) {
                JsonArray list = new JsonArray();
                for (Object item : (Set<?>) value) list.add(String.valueOf(item));
                result.add(entry.getKey(), list);
            } else {
                // Strings, and any other type, are stored as their String.valueOf text.
                result.addProperty(entry.getKey(), String.valueOf(value));
            }
        }
        return result;
    }
}

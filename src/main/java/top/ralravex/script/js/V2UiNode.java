/*
 * Gives scripts a handle on one V2 UI node, keyed by an id normalised through V2Ui.normalizeId.
 * Writes pass through fromRhino, which turns Rhino values into Gson JsonElements before
 * V2Ui.setData or V2Ui.appendData stores them. Reads take the JsonElement from V2Ui.getData and
 * turn primitives back into plain Java values. setData and appendData return this, so calls can be
 * chained.
 */
package top.ralravex.script.js;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import top.ralravex.script.v2.V2Ui;

/**
 * 脚本侧读写 V2 UI 节点数据的封装。
 */
public class V2UiNode {
    /**
     * Stored already normalised, so every V2Ui call for this node uses the same key form.
     */
    private final String id;

    public V2UiNode(String id) {
        this.id = V2Ui.normalizeId(id);
    }

    /**
     * 把 Rhino 脚本对象递归转换为 Gson 的 JsonElement。
     */
    public static JsonElement fromRhino(Object obj) {
        // 处理最基础的空值
        if (obj == null || obj instanceof Undefined) return JsonNull.INSTANCE;

        // 处理 Java 对象解包
        if (obj instanceof NativeJavaObject) return fromRhino(((NativeJavaObject) obj).unwrap());

        // 基础数据类型直接转换
        if (obj instanceof JsonElement) return (JsonElement) obj;
        // Strings and other CharSequences become JSON strings.
        if (obj instanceof CharSequence) return new JsonPrimitive(obj.toString());
        if (obj instanceof Boolean) return new JsonPrimitive((Boolean) obj);
        if (obj instanceof Number) {
            // 整数不要误变成 1.0
            double d = ((Number) obj).doubleValue();
            // For 3.0 the long is 3 and the values are equal, so 3 is stored as an integer; for
            // 2.5 the long is 2, so the double is kept. NaN never equals anything, so it also
            // stays a double.
            if (d == ((Number) obj).longValue() && !Double.isInfinite(d)) {
                return new JsonPrimitive(((Number) obj).longValue());
            }
            return new JsonPrimitive(d);
        }

        // 递归处理脚本世界的数组 (NativeArray)
        if (obj instanceof NativeArray) {
            NativeArray arr = (NativeArray) obj;
            JsonArray jsonArr = new JsonArray();
            long length = arr.getLength();
            for (int i = 0; i < length; i++) {
                // Each element is converted recursively, so nested arrays and objects keep their
                // structure.
                jsonArr.add(fromRhino(arr.get(i, arr)));
            }
            return jsonArr;
        }

        // 递归处理脚本世界的字典 (Scriptable)
        if (obj instanceof Scriptable) {
            Scriptable scriptable = (Scriptable) obj;
            JsonObject jsonObj = new JsonObject();
            Object[] ids = scriptable.getIds();
            if (ids != null) {
                for (Object id : ids) {
                    String keyStr = String.valueOf(id);
                    // Numeric ids must be read with the int overload of get, because indexed
                    // properties may not be found by their string key; in the JSON output every
                    // key becomes a string.
                    Object val = (id instanceof Integer)
                            ? scriptable.get((Integer) id, scriptable)
                            : scriptable.get(keyStr, scriptable);

                    jsonObj.add(keyStr, fromRhino(val));
                }
            }
            return jsonObj;
        }

        // 兜底处理其他类型基本解析
        try {
            // Other values are parsed from their string form as JSON text; if parsing throws, the
            // text is kept as a JSON string.
            return JsonParser.parseString(String.valueOf(obj));
        } catch (Exception e) {
            return new JsonPrimitive(String.valueOf(obj));
        }
    }

    public V2UiNode appendData(Object data) {
        // Only converts the value; how it is merged into the node is decided by V2Ui.appendData.
        V2Ui.appendData(id, fromRhino(data));
        return this;
    }

    /**
     * 读取当前节点的数据值。
     *
     * <p>返回值已经被转换成普通的 Java 对象，便于脚本层直接使用，而不是返回内部的 JsonElement。</p>
     */
    public Object getData() {
        JsonElement value = V2Ui.getData(id);

        // A missing node and a stored JSON null both come back as null.
        if (value == null || value.isJsonNull()) return null;

        // 把内部 Gson 基础元素重新转换为 Java 的基础类型供 Rhino 使用
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            // Returns the stored Number object without converting it to Integer or Double.
            if (primitive.isNumber()) return primitive.getAsNumber();
            if (primitive.isString()) return primitive.getAsString();
        }

        // 复杂对象兜底返回 JSON 字符串。
        return value.toString();
    }

    /**
     * 覆写当前节点的完整数据。
     */
    public V2UiNode setData(Object data) {
        // Replaces the node's whole value with the converted data, unlike appendData.
        V2Ui.setData(id, fromRhino(data));
        return this;
    }
}

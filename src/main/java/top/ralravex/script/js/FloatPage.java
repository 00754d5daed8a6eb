/*
 * Exposes global floating-window control to scripts by forwarding each call, keyed by a window id,
 * to the static FloatPageManager. Script option objects are read key by key into a
 * FloatPageManager.Options through the typed helpers. Gson data coming back from the manager is
 * rebuilt by toJs as Rhino arrays, objects and plain values. The only state kept here is the
 * Android Context, which show passes along when opening a page.
 */
package top.ralravex.script.js;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import top.ralravex.script.v2.FloatPageManager;
import top.ralravex.script.v2.V2Ui;

/**
 * v2 FloatPage — 全局悬浮窗管理。
 */
@SuppressWarnings("unused")
public class FloatPage {

    /**
     * Handed to FloatPageManager.show; the constructor's scope argument is not kept.
     */
    private final Context context;

    public FloatPage(Context context, Scriptable scope) {
        this.context = context;
    }

    /**
     * Missing, undefined or null gives null so the caller keeps its default. A Boolean passes
     * through; anything else goes through Boolean.parseBoolean on its text, so only text equal to
     * true (ignoring case) gives true, and a number such as 1 gives false.
     */
    private static Boolean boolOpt(Scriptable s, String key) {
        Object v = s.get(key, s);
        if (v == null || v instanceof org.mozilla.javascript.Undefined || v == Scriptable.NOT_FOUND) return null;
        return (v instanceof Boolean) ? (Boolean) v : Boolean.parseBoolean(String.valueOf(v));
    }

    /**
     * A missing, undefined or non-Scriptable argument yields a fresh Options with nothing
     * assigned.
     */
    private static FloatPageManager.Options parseOptions(Object optionsArg) {
        FloatPageManager.Options opts = new FloatPageManager.Options();
        if (optionsArg == null || optionsArg instanceof org.mozilla.javascript.Undefined) return opts;
        if (!(optionsArg instanceof Scriptable)) return opts;
        Scriptable s = (Scriptable) optionsArg;
        // Position and size are stored exactly as returned, so an absent or unparsable key sets
        // the field to null.
        opts.x = intOpt(s, "x");
        opts.y = intOpt(s, "y");
        opts.width = intOpt(s, "width");
        opts.height = intOpt(s, "height");
        Boolean draggable = boolOpt(s, "draggable");
        if (draggable != null) opts.draggable = draggable;
        Boolean focusable = boolOpt(s, "focusable");
        if (focusable != null) opts.focusable = focusable;
        Boolean touchable = boolOpt(s, "touchable");
        if (touchable != null) opts.touchable = touchable;
        Boolean gestureTouchable = boolOpt(s, "gestureTouchable");
        // Unlike the other flags, this one is assigned without a null check, so an absent key
        // stores null.
        opts.gestureTouchable = gestureTouchable;
        Boolean inStatusBar = boolOpt(s, "inStatusBar");
        if (inStatusBar != null) opts.inStatusBar = inStatusBar;
        Float opacity = floatOpt(s, "opacity");
        if (opacity != null) opts.opacity = opacity;
        String background = strOpt(s, "background");
        if (background != null) opts.background = background;
        String path = strOpt(s, "path");
        if (path != null) opts.path = path;
        return opts;
    }

    /**
     * Values are stringified and trimmed, and blank text counts as absent, so a background or path
     * of only spaces leaves the option unset.
     */
    private static String strOpt(Scriptable s, String key) {
        Object v = s.get(key, s);
        if (v == null || v instanceof org.mozilla.javascript.Undefined || v == Scriptable.NOT_FOUND) return null;
        String str = String.valueOf(v).trim();
        return str.isEmpty() ? null : str;
    }

    /**
     * Numbers convert directly; other values are parsed as text, and unparsable text gives null
     * instead of throwing.
     */
    private static Float floatOpt(Scriptable s, String key) {
        Object v = s.get(key, s);
        if (v == null || v instanceof org.mozilla.javascript.Undefined || v == Scriptable.NOT_FOUND) return null;
        if (v instanceof Number) return ((Number) v).floatValue();
        try { return Float.parseFloat(String.valueOf(v)); } catch (NumberFormatException e) { return null; }
    }

    /**
     * Fractions truncate toward zero: the number 12.7 and the text "12.7" both give 12.
     */
    private static Integer intOpt(Scriptable s, String key) {
        Object v = s.get(key, s);
        if (v == null || v instanceof org.mozilla.javascript.Undefined || v == Scriptable.NOT_FOUND) return null;
        if (v instanceof Number) return ((Number) v).intValue();
        try { return (int) Double.parseDouble(String.valueOf(v)); } catch (NumberFormatException e) { return null; }
    }

    /**
     * Recursively turns Gson data into script values: JSON null gives null, booleans, numbers and
     * strings map to Java values, arrays fill a NativeArray by index and objects fill a
     * NativeObject by key.
     */
    private static Object toJs(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;
        if (el.isJsonPrimitive()) {
            JsonPrimitive p = el.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) return p.getAsNumber();
            return p.getAsString();
        }
        if (el.isJsonArray()) {
            NativeArray arr = new NativeArray(el.getAsJsonArray().size());
            int i = 0;
            for (JsonElement item : el.getAsJsonArray()) arr.put(i++, arr, toJs(item));
            return arr;
        }
        if (el.isJsonObject()) {
            IdScriptableObject obj = new NativeObject();
            for (Map.Entry<String, JsonElement> en : el.getAsJsonObject().entrySet()) {
                obj.put(en.getKey(), obj, toJs(en.getValue()));
            }
            return obj;
        }
        return null;
    }

    public void close(String id) {
        FloatPageManager.close(id);
    }

    public void closeAll() {
        FloatPageManager.closeAll();
    }

    public boolean exists(String id) {
        return FloatPageManager.exists(id);
    }

    public Object getBackground(String id) {
        return FloatPageManager.getBackground(id);
    }

    public Object getData(String id) {
        return getData(id, Undefined.instance);
    }

    /**
     * A null or undefined path becomes an empty string before the lookup; any other value is
     * stringified.
     */
    public Object getData(String id, Object path) {
        String p = (path == null || path instanceof org.mozilla.javascript.Undefined)
                ? "" : String.valueOf(path);
        return toJs(FloatPageManager.getData(id, p));
    }

    public Object getOpacity(String id) {
        Float op = FloatPageManager.getOpacity(id);
        // Widened to Double for scripts; null when the manager reports no opacity.
        return op == null ? null : Double.valueOf(op);
    }

    /**
     * Builds {x, y} from indexes 0 and 1 of the manager's array, or returns null when the manager
     * has none; getSize follows the same pattern with width and height.
     */
    public Object getPosition(String id) {
        int[] pos = FloatPageManager.getPosition(id);
        if (pos == null) return null;
        NativeObject obj = new NativeObject();
        obj.put("x", obj, pos[0]);
        obj.put("y", obj, pos[1]);
        return obj;
    }

    public Object getSize(String id) {
        int[] sz = FloatPageManager.getSize(id);
        if (sz == null) return null;
        NativeObject obj = new NativeObject();
        obj.put("width", obj, sz[0]);
        obj.put("height", obj, sz[1]);
        return obj;
    }

    public void hide(String id) {
        FloatPageManager.hide(id);
    }

    public Object isDraggable(String id) {
        return FloatPageManager.isDraggable(id);
    }

    public Object isGestureTouchable(String id) {
        return FloatPageManager.isGestureTouchable(id);
    }

    public boolean isShowing(String id) {
        return FloatPageManager.isShowing(id);
    }

    public Object isTouchable(String id) {
        return FloatPageManager.isTouchable(id);
    }

    /**
     * Only a floating-overlay session yields an id; no current session, a non-overlay session or
     * an empty id all give null.
     */
    public String selfId() {
        V2Ui.Session s = V2Ui.current();
        if (s != null && s.isFloatOverlay()) {
            String id = s.getFloatId();
            return id.isEmpty() ? null : id;
        }
        return null;
    }

    public void setBackground(String id, String background) {
        // A null background is dropped instead of being forwarded.
        if (background == null) return;
        FloatPageManager.setBackground(id, background);
    }

    public void setData(String id, Object obj) {
        // Only a script object is accepted; values that fromRhino turns into null, an array or a
        // primitive are ignored without error.
        JsonElement el = V2UiNode.fromRhino(obj);
        if (el == null || !el.isJsonObject()) return;
        FloatPageManager.setData(id, el.getAsJsonObject());
    }

    public void setDraggable(String id, boolean draggable) {
        FloatPageManager.setDraggable(id, draggable);
    }

    public void setGestureTouchable(String id, boolean gt) {
        FloatPageManager.setGestureTouchable(id, gt);
    }

    public void setOpacity(String id, double opacity) {
        // Script numbers arrive as double and are narrowed to float for the manager.
        FloatPageManager.setOpacity(id, (float) opacity);
    }

    public void setPosition(String id, int x, int y) {
        FloatPageManager.setPosition(id, x, y);
    }

    public void setSize(String id, int w, int h) {
        FloatPageManager.setSize(id, w, h);
    }

    public void setTouchable(String id, boolean touchable) {
        FloatPageManager.setTouchable(id, touchable);
    }

    public boolean show(String path) {
        // Undefined options make parseOptions return a fresh Options with nothing assigned.
        return show(path, Undefined.instance);
    }

    public boolean show(String path, Object options) {
        FloatPageManager.Options opts = parseOptions(options);
        return FloatPageManager.show(context, path, opts);
    }
}

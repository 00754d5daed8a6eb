/*
 * Lets scripts define and drive the V2 floating menu. Menu definitions are read from JavaScript
 * arrays, array-like objects or Java lists into at most six FloatMenuItem values, and handlers are
 * registered by menu name. Every menu operation goes through runOnMenu. It runs the operation on
 * the UI thread when the service, its menu and the V2 switch are all available, and otherwise
 * parks it in a static queue shared by all instances. flushPending later replays that queue on the
 * calling thread, and each operation checks readiness again, dropping itself if the menu is still
 * unavailable.
 */
package top.ralravex.script.js.floatWindow;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import top.ralravex.script.service.FloatMenuController;
import top.ralravex.script.service.FloatMenuItem;
import top.ralravex.script.service.FloatService;

public class FloatWindow {
    private final Scriptable scope;
    private static final List<Runnable> PENDING = new ArrayList<>();

    public FloatWindow(Context context, Scriptable scope) {
        this.scope = scope;
    }

    /** 设置 V2 悬浮菜单 */
    public void setMenus(Object menusObj) {
        // Parsing happens now, on the caller's thread, so only the finished item list crosses to
        // the UI thread.
        final List<FloatMenuItem> items = parseMenus(menusObj);
        runOnMenu(() -> applyRuntimeMenus(items));
    }

    /** 更新单个菜单项 */
    public void update(String name, Object optionsObj) {
        if (name == null || !(optionsObj instanceof Scriptable)) return;
        final FloatMenuItem item = fromScriptable((Scriptable) optionsObj);
        item.id = name;
        runOnMenu(() -> updateFloatMenuItem(name, item));
    }

    public void on(Object menuObj){
        on(menuObj, org.mozilla.javascript.Undefined.instance);
    }

    /** 绑定菜单事件 */
    public void on(Object nameOrHandler, Object callable) {
         // In the object form, a plain script object's function-valued properties are handlers:
         // on({start: f, stop: g}) registers two handlers and skips any non-function values.
         // Functions are excluded because they are Scriptable too, so on(f) alone falls through
         // and is ignored.
         if(nameOrHandler instanceof Scriptable && !(nameOrHandler instanceof Callable) && (callable == null || callable instanceof org.mozilla.javascript.Undefined)){
             Scriptable scriptable = (Scriptable) nameOrHandler;
             Object[] ids = scriptable.getIds();
             if(ids == null){return;}
             for (Object id : ids) {
                 String key = String.valueOf(id);
                 Object val = (id instanceof Integer) ? scriptable.get((Integer) id, scriptable) : scriptable.get(key, scriptable);
                 if(val instanceof Callable){
                     Callable cb = (Callable) val;
                     runOnMenu(() -> setMenuHandler(key, cb));
                 }
             }
             return;
         }
        if (!(callable instanceof Callable)) {
            return;
        }
        final Callable cb = (Callable) callable;
        final String evt = String.valueOf(nameOrHandler);
        runOnMenu(() -> setMenuHandler(evt, cb));
    }

    /** 收起悬浮菜单 */
    public void collapse() {
        runOnMenu(() -> collapseMenu());
    }

    /** 停止当前项目脚本 */
    public void stopTask() {
        FloatService floatService = FloatService.floatService;
        if (floatService == null) {
            return;
        }
        floatService.stopProjectTask();
    }

    private void runOnMenu(Runnable r) {
        FloatService fs = FloatService.floatService;
        // The wrapper checks readiness again when it finally runs, because the service or the V2
        // switch can change between queueing and running.
        Runnable wrapped = () -> runWhenMenuReady(r);
        if (fs == null || fs.floatMenu() == null || !fs.isV2FloatMenuEnabled()) {
            synchronized (PENDING) { PENDING.add(wrapped); }
            return;
        }
        fs.runOnUi(wrapped);
    }

    public void applyRuntimeMenus(List<FloatMenuItem> menus) {
        // This method and the next three have no null checks; they assume runWhenMenuReady has
        // already confirmed that the service and its menu exist.
        FloatService.floatService.floatMenu().setRuntimeMenus(menus, scope);
    }

    private void setMenuHandler(String name, Callable handler) {
        FloatService.floatService.floatMenu().setHandler(name, handler, scope);
    }

    private static void updateFloatMenuItem(String name, FloatMenuItem item) {
        FloatService.floatService.floatMenu().updateItem(name, item);
    }

    public static void collapseMenu() {
        FloatService.floatService.floatMenu().collapse();
    }

    private List<FloatMenuItem> parseMenus(Object value) {
        List<FloatMenuItem> out = new ArrayList<>();
        value = unwrap(value);
        if (value instanceof NativeArray) {
            NativeArray arr = (NativeArray) value;
            long len = arr.getLength();
            for (int i = 0; i < len; i++) {
                addMenu(out, arr.get(i, arr));
            }
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) addMenu(out, o);
        } else if (value instanceof List) {
            for (Object o : (List<?>) value) addMenu(out, o);
        } else if (value instanceof Scriptable) {
            Scriptable s = (Scriptable) value;
            long len = jsLength(s);
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    Object val = ScriptableObject.getProperty(s, i);
                    // Array-like objects may store entries under string keys such as "0", so a
                    // missing numeric property is retried by name.
                    if (val == Scriptable.NOT_FOUND) val = ScriptableObject.getProperty(s, String.valueOf(i));
                    addMenu(out, val);
                }
            } else {
                // With no positive length, the value of every own property is taken in getIds
                // order, so an object of named menu definitions can be used.
                Object[] ids = s.getIds();
                if (ids != null) {
                    for (Object id : ids) {
                        addMenu(out, id instanceof Integer ? s.get((Integer) id, s) : s.get(String.valueOf(id), s));
                    }
                }
            }
        }
        // Only the first six parsed items are kept; eight definitions yield items 0 to 5, copied
        // so that the result is not a view of the longer list.
        return out.size() > 6 ? new ArrayList<>(out.subList(0, 6)) : out;
    }

    private static void addMenu(List<FloatMenuItem> out, Object value) {
        Object raw = unwrap(value);
        if (raw instanceof Scriptable) out.add(fromScriptable((Scriptable) raw));
    }

    private static FloatMenuItem fromScriptable(Scriptable s) {
        FloatMenuItem item = new FloatMenuItem();
        item.id = FloatMenuController.jsString(s, "id");
        item.icon = FloatMenuController.jsString(s, "icon");
        item.label = FloatMenuController.jsString(s, "label");
        item.show = FloatMenuController.jsString(s, "show");
        if (item.show.isEmpty()) item.show = "always";
        item.background = FloatMenuController.jsString(s, "background");
        item.visible = FloatMenuController.jsBoolean(s, "visible", true);
        Object cb = ScriptableObject.getProperty(s, "onTap");
        // An onTap that is present but not a function is kept as a name, and an empty id takes
        // that name: {onTap: "start"} gets the id "start".
        if (cb instanceof Callable) item.onTap = (Callable) cb;
        else if (cb != null && cb != Scriptable.NOT_FOUND && !(cb instanceof org.mozilla.javascript.Undefined)) {
            item.onTapName = String.valueOf(cb);
        }
        if (item.id.isEmpty()) item.id = item.onTapName;
        return item;
    }

    private static long jsLength(Scriptable s) {
        Object len = ScriptableObject.getProperty(s, "length");
        return len instanceof Number ? ((Number) len).longValue() : 0;
    }

    private static Object unwrap(Object value) {
        // Java objects passed through script arrive as NativeJavaObject, so unwrapping lets Java
        // arrays and lists reach the matching branches in parseMenus.
        return value instanceof NativeJavaObject ? ((NativeJavaObject) value).unwrap() : value;
    }

    public static void flushPending() {
        ArrayList<Runnable> copy;
        // The queue is copied and cleared under the lock and run outside it, so operations queued
        // during the run are kept for the next flush.
        synchronized (PENDING) {
            copy = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        for (Runnable r : copy) {
            r.run();
        }
    }

    public static void clearPending() {
        synchronized (PENDING) { PENDING.clear(); }
    }

    private static void runWhenMenuReady(Runnable r) {
        FloatService fs = FloatService.floatService;
        if (fs == null || !fs.isV2FloatMenuEnabled() || fs.floatMenu() == null) {
            // If the menu is not ready, the operation is dropped rather than queued again.
            return;
        }
        r.run();
    }
}

/*
 * Exposes Android intent operations to Rhino scripts: opening a URI or this app's details settings
 * page, building an android.content.Intent from a script object or an existing Intent, and using
 * it to start an activity or service or to send a broadcast. Script values are read through
 * getProp, isPresent and unwrap, so null, NOT_FOUND and Undefined all count as absent, and wrapped
 * Java objects are unwrapped before type checks. Broadcast receivers registered here run a script
 * function inside a Rhino context with this instance's scope, and each instance tracks its own
 * receivers. Every constructed instance also goes into a static set, so closeAll can unregister
 * everything at once.
 */
package top.ralravex.script.js;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class Intent {
    private static final String TAG = "Intent";
    /**
     * Holds the application context rather than the one passed in. All start, send and register
     * calls go through it, which is why activity starts here add FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;
    private final Scriptable scope;
    /**
     * A copy-on-write list, so the loop in unregisterReceiver reads a snapshot while unregisterOne
     * removes entries from the live list.
     */
    private final List<RegisteredReceiver> receivers = new CopyOnWriteArrayList<>();

    /**
     * A concurrent set of every instance constructed. Entries leave it only when closeAll clears
     * the whole set.
     */
    private static final Set<Intent> INSTANCES = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Gives a null scope. Such an instance can open, build, start and send, but registerReceiver
     * throws IllegalStateException.
     */
    public Intent(Context context) {
        this(context, null);
    }

    /**
     * 无参 open：打开本应用的详情设置页
     */
    public void open() {
        // Takes the null branch of open(String).
        open(null);
    }

    public Intent(Context context, Scriptable scope) {
        // Converts to the application context before storing it. The instance is then added to
        // INSTANCES, so it stays reachable until closeAll runs.
        this.context = context.getApplicationContext();
        this.scope = scope;
        INSTANCES.add(this);
    }

    /**
     * 用 ACTION_VIEW 打开 URI；为空时打开本应用的详情设置页
     *
     * @param uri       URI 字符串
     */
    public void open(String uri) {
        if (uri == null || uri.isEmpty()) {
            // 为空时打开本应用详情页
            android.content.Intent settings = new android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The data is "package:" followed by this app's package name, which points the
            // settings screen at this app.
            settings.setData(Uri.parse("package:" + context.getPackageName()));
            settings.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);
            return;
        }

        // Uri.parse does not validate its input. If no activity can handle the resulting
        // ACTION_VIEW intent, startActivity throws ActivityNotFoundException to the caller.
        Uri target = Uri.parse(uri);
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, target);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * A static accessor so the anonymous receiver can reach the scope that its callbacks run in.
     */
    public static Scriptable getScope(Intent ref) {
        return ref.scope;
    }

    /**
     * Pairs a registered BroadcastReceiver with the actions in its filter, so
     * unregisterReceiver(action) can find every receiver that listens on an action.
     */
    public static final class RegisteredReceiver {
        final BroadcastReceiver receiver;
        final List<String> actions;

        public RegisteredReceiver(BroadcastReceiver receiver, List<String> actions) {
            this.receiver = receiver;
            this.actions = actions;
        }
    }

    /**
     * An absent value leaves the flags as they are. A Number replaces all flags through setFlags.
     * A JS array or an array-like object with a numeric length adds each entry through parseFlag.
     * Any other value is parsed as a single flag and added. For example, ["NEW_TASK", "CLEAR_TOP"]
     * adds both flags, while 0x10000000 sets the flags to exactly that value.
     */
    private void applyFlags(android.content.Intent i, Object v) {
        if (!isPresent(v)) return;
        if (v instanceof Number) {
            i.setFlags(((Number) v).intValue());
            return;
        }
        if (v instanceof NativeArray) {
            for (Object item : toList((NativeArray) v)) {
                i.addFlags(parseFlag(item));
            }
            return;
        }
        if (v instanceof Scriptable) {
            Scriptable arr = (Scriptable) v;
            if (!(v instanceof NativeArray) && getProp(arr, "length") instanceof Number) {
                for (Object item : toList(arr)) i.addFlags(parseFlag(item));
                return;
            }
        }
        i.addFlags(parseFlag(v));
    }

    /**
     * A static bridge so the receiver's onReceive can convert the incoming intent with this
     * instance's helpers.
     */
    public static NativeObject toJsObject(Intent ref, android.content.Intent intent) {
        return ref.toJsIntent(intent);
    }

    /**
     * Booleans, numbers and strings pass through unchanged, and a String[] becomes a JS array. Any
     * other value, such as a nested Bundle, becomes its String.valueOf text.
     */
    private Object bundleValueToJs(Object value) {
        if (value == null) return null;
        if (value instanceof Boolean || value instanceof Number || value instanceof String) return value;
        if (value instanceof String[]) {
            String[] arr = (String[]) value;
            NativeArray out = new NativeArray(arr.length);
            for (int i = 0; i < arr.length; i++) out.put(i, out, arr[i]);
            return out;
        }
        return String.valueOf(value);
    }

    /**
     * Works on a copy of INSTANCES and swallows each instance's exceptions, so one failing
     * instance does not stop the rest. Clearing the set afterwards only stops tracking the
     * instances; they can still be used.
     */
    public static void closeAll() {
        List<Intent> copy = new ArrayList<>(INSTANCES);
        for (Intent i : copy) {
            try { i.unregisterAllReceivers(); } catch (Exception ignored) {}
        }
        INSTANCES.clear();
    }

    /**
     * Returns the first present value in argument order, or null. In build this means
     * "packageName" wins over "package".
     */
    private static Object firstPresent(Scriptable obj, String... names) {
        for (String name : names) {
            Object value = getProp(obj, name);
            if (isPresent(value)) return value;
        }
        return null;
    }

    private static Object getProp(Scriptable scope, String name) {
        return ScriptableObject.getProperty(scope, name);
    }

    private static boolean isPresent(Object value) {
        return value != null && value != Scriptable.NOT_FOUND && !(value instanceof Undefined);
    }

    /**
     * Accepts a string, a JS array or an array-like object. Each entry is trimmed, and null or
     * blank entries are dropped. For example, [" a ", "", null, "b"] gives ["a", "b"]. An absent
     * value gives an empty list, which registerReceiver rejects. Duplicates are kept.
     */
    private List<String> parseActions(Object actionObj) {
        List<String> list = new ArrayList<>();
        if (!isPresent(actionObj)) return list;
        Object raw = unwrap(actionObj);
        if (raw instanceof NativeArray) {
            for (Object v : toList((NativeArray) raw)) {
                if (v == null) continue;
                String s = String.valueOf(v).trim();
                if (!s.isEmpty()) list.add(s);
            }
            return list;
        }
        if (raw instanceof Scriptable) {
            Scriptable arr = (Scriptable) raw;
            if (getProp(arr, "length") instanceof Number) {
                for (Object v : toList(arr)) {
                    if (v == null) continue;
                    String s = String.valueOf(v).trim();
                    if (!s.isEmpty()) list.add(s);
                }
                return list;
            }
        }
        String s = String.valueOf(raw).trim();
        if (!s.isEmpty()) list.add(s);
        return list;
    }

    /**
     * Numbers are used as-is. Text is trimmed, uppercased and stripped of a leading "FLAG_", then
     * matched with or without the "ACTIVITY_" prefix. For example, "flag_activity_new_task"
     * becomes "ACTIVITY_NEW_TASK", which gives FLAG_ACTIVITY_NEW_TASK.
     */
    private int parseFlag(Object flagObj) {
        if (flagObj instanceof Number) return ((Number) flagObj).intValue();
        String flagText = String.valueOf(flagObj).trim().toUpperCase();
        if (flagText.startsWith("FLAG_")) flagText = flagText.substring(5);
        switch (flagText) {
            case "ACTIVITY_NEW_TASK":
            case "NEW_TASK":
                return android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
            case "ACTIVITY_CLEAR_TOP":
            case "CLEAR_TOP":
                return android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP;
            case "ACTIVITY_SINGLE_TOP":
            case "SINGLE_TOP":
                return android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP;
            case "ACTIVITY_NO_HISTORY":
            case "NO_HISTORY":
                return android.content.Intent.FLAG_ACTIVITY_NO_HISTORY;
            case "ACTIVITY_CLEAR_TASK":
            case "CLEAR_TASK":
                return android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK;
            case "GRANT_READ_URI_PERMISSION":
                return android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION;
            case "GRANT_WRITE_URI_PERMISSION":
                return android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            default:
                // Unknown text is tried as a decimal integer, such as "268435456". Anything else,
                // including a null array entry that becomes "null", is logged and returns 0, which
                // addFlags leaves without effect.
                try { return Integer.parseInt(flagText); }
                catch (NumberFormatException ignored) {
                    Log.w(TAG, "未知 Intent flag: " + flagObj);
                    return 0;
                }
        }
    }

    /**
     * Walks the object's ids, skips absent values and picks a putExtra overload from the unwrapped
     * Java type. JS arrays become String[], Bundles pass through, and anything else is stored as
     * its String.valueOf text.
     */
    private void putExtras(android.content.Intent intent, Scriptable obj) {
        Object[] idsRaw = obj.getIds();
        for (Object idRaw : idsRaw) {
            String key = String.valueOf(idRaw);
            Object value = getProp(obj, key);
            if (!isPresent(value)) continue;
            Object v = unwrap(value);
            if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
            else if (v instanceof Integer) intent.putExtra(key, (Integer) v);
            else if (v instanceof Long) intent.putExtra(key, (Long) v);
            else if (v instanceof Float) intent.putExtra(key, (Float) v);
            else if (v instanceof Double) {
                double d = (Double) v;
                // A whole double that fits in int range is stored as an int extra. For example,
                // 3.0 is stored as int 3, while 2.5 and 1e10 stay doubles.
                if (d == Math.rint(d) && d <= Integer.MAX_VALUE && d >= Integer.MIN_VALUE) {
                    intent.putExtra(key, (int) d);
                } else {
                    intent.putExtra(key, d);
                }
            }
            else if (v instanceof NativeArray) intent.putExtra(key, toStringArray((NativeArray) v));
            else if (v instanceof Bundle) intent.putExtra(key, (Bundle) v);
            else intent.putExtra(key, String.valueOf(v));
        }
    }

    /**
     * Null action, data, type and package become empty strings, so scripts always read strings.
     * The package falls back to the component's package. Categories, flags and the class name are
     * not copied into the result.
     */
    private NativeObject toJsIntent(android.content.Intent intent) {
        NativeObject out = new NativeObject();
        String action = intent.getAction();
        out.put("action", out, action == null ? "" : action);
        Uri data = intent.getData();
        out.put("data", out, data == null ? "" : data.toString());
        String type = intent.getType();
        out.put("type", out, type == null ? "" : type);
        String pkg = intent.getPackage();
        if (pkg == null && intent.getComponent() != null) pkg = intent.getComponent().getPackageName();
        out.put("packageName", out, pkg == null ? "" : pkg);
        NativeObject extras = new NativeObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(key, extras, bundleValueToJs(bundle.get(key)));
            }
        }
        out.put("extras", out, extras);
        return out;
    }

    /**
     * A non-numeric length gives an empty list. Each index is read first as a number and then as a
     * string key, with Java wrappers unwrapped. Holes become null, so the list size always equals
     * length. For example, length 3 with index 1 missing gives [a, null, c].
     */
    private static List<Object> toList(Scriptable arr) {
        List<Object> out = new ArrayList<>();
        Object maybeLength = getProp(arr, "length");
        int len = maybeLength instanceof Number ? ((Number) maybeLength).intValue() : 0;
        for (int i = 0; i < len; i++) {
            Object v = ScriptableObject.getProperty(arr, i);
            if (!isPresent(v)) v = getProp(arr, String.valueOf(i));
            out.add(isPresent(v) ? unwrap(v) : null);
        }
        return out;
    }

    private static String[] toStringArray(NativeArray arr) {
        List<Object> list = toList(arr);
        String[] out = new String[list.size()];
        // Null entries stay null instead of becoming the text "null".
        for (int i = 0; i < list.size(); i++) out[i] = list.get(i) == null ? null : String.valueOf(list.get(i));
        return out;
    }

    private void unregisterOne(RegisteredReceiver registered) {
        // Exceptions from unregisterReceiver, such as a receiver that is no longer registered, are
        // swallowed. The entry is then still removed from the list.
        try { context.unregisterReceiver(registered.receiver); } catch (Exception ignored) {}
        receivers.remove(registered);
    }

    private static Object unwrap(Object value) {
        return value instanceof NativeJavaObject ? ((NativeJavaObject) value).unwrap() : value;
    }

    /**
     * Builds the same way startActivity does, so the returned intent always carries
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public android.content.Intent create(Object value) {
        return build(value, true);
    }

    /**
     * An existing Intent, plain or wrapped, is returned as the same object and may have NEW_TASK
     * added to it, so the caller's intent is modified. A script object is copied field by field
     * into a new Intent. Any other value, including null or a string, gives an empty Intent.
     */
    private android.content.Intent build(Object value, boolean ensureNewTaskByDefault) {
        if (value instanceof android.content.Intent) {
            android.content.Intent intent = (android.content.Intent) value;
            if (ensureNewTaskByDefault && (intent.getFlags() & android.content.Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        }
        if (value instanceof NativeJavaObject) {
            Object inner = ((NativeJavaObject) value).unwrap();
            if (inner instanceof android.content.Intent) {
                android.content.Intent base = (android.content.Intent) inner;
                if (ensureNewTaskByDefault && (base.getFlags() & android.content.Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                    base.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                return base;
            }
        }
        android.content.Intent intent = new android.content.Intent();

        if (value instanceof Scriptable) {
            Scriptable obj = (Scriptable) value;
            Object action = getProp(obj, "action");
            if (isPresent(action)) intent.setAction(String.valueOf(action));
            Object data = getProp(obj, "data");
            Object type = getProp(obj, "type");
            // Data and type are set together because setData and setType each clear the other.
            if (isPresent(data) && isPresent(type)) {
                intent.setDataAndType(Uri.parse(String.valueOf(data)), String.valueOf(type));
            } else if (isPresent(data)) {
                intent.setData(Uri.parse(String.valueOf(data)));
            } else if (isPresent(type)) {
                intent.setType(String.valueOf(type));
            }

            // A package plus a class name gives an explicit component. A package alone only
            // restricts resolution to that package. A class name without a package is ignored.
            Object packageName = firstPresent(obj, "packageName", "package");
            Object className = getProp(obj, "className");
            if (isPresent(packageName) && isPresent(className)) {
                intent.setComponent(new ComponentName(String.valueOf(packageName), String.valueOf(className)));
            } else if (isPresent(packageName)) {
                intent.setPackage(String.valueOf(packageName));
            }

            Object categories = getProp(obj, "categories");
            if (categories instanceof NativeArray) {
                for (Object category : toList((NativeArray) categories)) {
                    if (category != null) intent.addCategory(String.valueOf(category));
                }
            } else if (isPresent(categories)) {
                intent.addCategory(String.valueOf(categories));
            }

            // Flags are applied before the default NEW_TASK is added, so a numeric flags value
            // that replaces all flags cannot drop it.
            applyFlags(intent, getProp(obj, "flags"));

            Object extras = getProp(obj, "extras");
            // Extras are only read when "extras" is an object. A primitive value there is ignored.
            if (extras instanceof Scriptable) putExtras(intent, (Scriptable) extras);
        }

        if (ensureNewTaskByDefault && (intent.getFlags() & android.content.Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Checks run in this order: the callback must be a function, the scope must be bound, and at
     * least one action must be given. Existing receivers on any of these actions are then removed
     * whole. A receiver for ["a", "b"] is dropped entirely when "a" is registered again. The
     * nested unregisterReceiver call holds the same monitor.
     */
    public synchronized void registerReceiver(Object actionObj, Object callback) {
        if (!(callback instanceof Callable)) {
            throw new IllegalArgumentException("callback 必须是函数");
        }
        Callable callable = (Callable) callback;
        if (scope == null) {
            throw new IllegalStateException("Intent 未绑定脚本 scope，无法注册 Receiver");
        }

        List<String> actions = parseActions(actionObj);
        if (actions.isEmpty()) {
            throw new IllegalArgumentException("action 不能为空");
        }
        for (String action : actions) unregisterReceiver(action);

        // onReceive converts the intent before entering Rhino, then calls the script with the
        // instance's scope as both scope and this. A null intent, or a global factory that is
        // missing or sealed, skips the call. Script errors are logged, not rethrown.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            private Object runCallback(Callable callable, NativeObject jsIntent, org.mozilla.javascript.Context cx) {
                callable.call(cx, getScope(Intent.this), getScope(Intent.this), new Object[]{jsIntent});
                return null;
            }

            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                if (intent == null) return;
                ContextFactory factory = ContextFactory.getGlobal();
                if (factory == null || factory.isSealed()) return;
                NativeObject jsIntent = toJsObject(Intent.this, intent);
                try {
                    factory.call(cx -> runCallback(callable, jsIntent, cx));
                } catch (Exception e) {
                    Log.w(TAG, "registerReceiver callback failed: " + e.getMessage());
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // From API 33 the flag form is used. RECEIVER_EXPORTED lets broadcasts from other apps
        // reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // Recorded only after registration succeeds, so if registerReceiver throws, nothing is
        // tracked.
        receivers.add(new RegisteredReceiver(receiver, actions));
    }

    public void sendBroadcast(Object value) {
        // Broadcasts get no default NEW_TASK flag.
        android.content.Intent intent = build(value, false);
        context.sendBroadcast(intent);
    }

    public void startActivity(Object value) {
        android.content.Intent intent = build(value, true);
        context.startActivity(intent);
    }

    public void startService(Object value) {
        // Services get no default NEW_TASK flag either.
        android.content.Intent intent = build(value, false);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "startService 受限（后台限制），可改用 ForegroundServiceBridge: " + e.getMessage());
            throw e;
        }
    }

    public synchronized void unregisterAllReceivers() {
        // Iterates a copy while unregisterOne removes entries; the clear afterwards also covers
        // anything added meanwhile.
        for (RegisteredReceiver registered : new ArrayList<>(receivers)) unregisterOne(registered);
        receivers.clear();
    }

    /**
     * A null or empty name does nothing. Matches are collected first, then each whole receiver is
     * removed, including any other actions it listened to.
     */
    public synchronized void unregisterReceiver(String actionName) {
        if (actionName == null || actionName.isEmpty()) return;
        List<RegisteredReceiver> toRemove = new ArrayList<>();
        for (RegisteredReceiver info : receivers) {
            if (info.actions.contains(actionName)) toRemove.add(info);
        }
        for (RegisteredReceiver item : toRemove) {
            unregisterOne(item);
        }
    }
}

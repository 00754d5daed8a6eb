package top.ralravex.script.js;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class Events {

    private static final String TAG = "Events";

    /**
     * Listeners are shared by every Events instance and keyed by normalized name. Copy-on-write
     * lists let emit iterate over a snapshot while scripts add or remove listeners during a
     * callback.
     */
    private static final Map<String, List<Listener>> GLOBAL =
            new ConcurrentHashMap<>();
    private static volatile boolean keyObserving = false;
    private static BroadcastReceiver screenReceiver;
    private static Context appContext;

    private final Context context;
    private final Scriptable scope;

    /** 单条监听项：回调与注册时的 JS 脚本作用域（均不可变） */
    public static final class Listener {
        final org.mozilla.javascript.Callable callback;
        final Scriptable scope;
        final boolean once;

        public Listener(org.mozilla.javascript.Callable callback, Scriptable scope) {
            this(callback, scope, false);
        }

        public Listener(org.mozilla.javascript.Callable callback, Scriptable scope, boolean once) {
            this.callback = callback;
            this.scope = scope;
            this.once = once;
        }
    }

    public Events(Context context, Scriptable scope) {
        this.context = context.getApplicationContext();
        this.scope = scope;
        // The static context is overwritten by the most recently constructed instance and is what
        // the screen receiver registers on.
        appContext = this.context;
    }

    /**
     * Event names must be non-null. For example, " Screen-On " becomes "screen_on", so differently
     * spelled names share one listener list.
     */
    private static String normalize(String event) {
        return event.trim().toLowerCase().replace('-', '_');
    }

    public boolean isObservingKey() {
        return keyObserving;
    }

    public void observeKey() {
        keyObserving = true;
    }

    public void ignoreKey() {
        keyObserving = false;
    }

    public synchronized void on(String event, Object callbackObj) {
        if (!(callbackObj instanceof org.mozilla.javascript.Callable)) {
            throw new IllegalArgumentException("callback 必须是函数");
        }
        org.mozilla.javascript.Callable callback = (org.mozilla.javascript.Callable) callbackObj;
        if (event == null || event.isEmpty()) {
            throw new IllegalArgumentException("event 不能为空");
        }
        String name = normalize(event);
        GLOBAL.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>())
                .add(new Listener(callback, this.scope));
        // Screen on/off broadcasts can only be received by a receiver registered at runtime, so
        // one is registered lazily with the first listener for either event.
        if ("screen_on".equals(name) || "screen_off".equals(name)) {
            ensureScreenReceiver();
        }
    }

    public synchronized void once(String event, Object callbackObj) {
        if (!(callbackObj instanceof org.mozilla.javascript.Callable)) {
            throw new IllegalArgumentException("callback 必须是函数");
        }
        org.mozilla.javascript.Callable callback = (org.mozilla.javascript.Callable) callbackObj;
        String name = normalize(event);
        Listener wrapper = new Listener(callback, this.scope, true);
        List<Listener> list = GLOBAL.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
        list.add(wrapper);
        if ("screen_on".equals(name) || "screen_off".equals(name)) {
            ensureScreenReceiver();
        }
    }

    /**
     * Removes every listener for the event, including once-listeners.
     */
    public synchronized void off(String event) {
        if (event == null) {
            return;
        }
        GLOBAL.remove(normalize(event));
    }

    public synchronized void off(String event, Object callbackObj) {
        if (event == null || !(callbackObj instanceof org.mozilla.javascript.Callable)) {
            return;
        }
        org.mozilla.javascript.Callable callback = (org.mozilla.javascript.Callable) callbackObj;
        String key = normalize(event);
        List<Listener> list = GLOBAL.get(key);
        if (list == null) {
            return;
        }
        list.removeIf(new Predicate<Listener>() {
            @Override
            public boolean test(Listener wrapper) {
                return matchesCallback(callback, wrapper);
            }
        });
    }

    public void emit(String event) {
        emitWithArgs(event, new Object[0]);
    }

    public void emit(String event, Object a0) {
        emitWithArgs(event, new Object[] { a0 });
    }

    public void emit(String event, Object a0, Object a1) {
        emitWithArgs(event, new Object[] { a0, a1 });
    }

    public void emit(String event, Object a0, Object a1, Object a2) {
        emitWithArgs(event, new Object[] { a0, a1, a2 });
    }

    public void emit(String event, Object a0, Object a1, Object a2, Object a3) {
        emitWithArgs(event, new Object[] { a0, a1, a2, a3 });
    }

    private void emitWithArgs(String event, Object[] args) {
        if (event == null || event.isEmpty()) {
            throw new IllegalArgumentException("event 不能为空");
        }
        String name = normalize(event);
        if (args == null) {
            args = new Object[0];
        }
        emitInternal(name, args);
    }

    public static void dispatchScriptStart() {
        emitInternal("script_start", new Object[0]);
    }

    public static void dispatchScriptStop() {
        emitInternal("script_stop", new Object[0]);
    }

    public static void dispatchKey(KeyEvent event) {
        // Nothing is dispatched unless a script has called observeKey.
        if (!keyObserving || event == null) {
            return;
        }
        // Any action other than ACTION_DOWN is reported as key_up. The specific event fires before
        // the generic "key" event, and both get the same payload.
        String name = event.getAction() == KeyEvent.ACTION_DOWN ? "key_down" : "key_up";
        Object keyObj = keyName(event.getKeyCode());
        Scriptable keyEvent = newEventObject();
        keyEvent.put("keyCode", keyEvent, event.getKeyCode());
        keyEvent.put("action", keyEvent, event.getAction());
        keyEvent.put("key", keyEvent, keyObj);
        keyEvent.put("repeatCount", keyEvent, event.getRepeatCount());
        emitInternal(name, new Object[] { keyEvent, event.getKeyCode() });
        emitInternal("key", new Object[] { keyEvent, event.getKeyCode() });
    }

    public static void dispatchAccessibility(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        int type = event.getEventType();
        Scriptable payload = newEventObject();
        payload.put("eventType", payload, type);
        // Null package or class names become "" so scripts always receive strings.
        payload.put("packageName", payload, event.getPackageName() == null ? "" : event.getPackageName().toString());
        payload.put("className", payload, event.getClassName() == null ? "" : event.getClassName().toString());
        CharSequence text = joinText(event.getText());
        payload.put("text", payload, text != null ? text.toString() : "");
        emitInternal("accessibility", new Object[] { payload, type });
        // window_changed receives only the payload, without the numeric type.
        if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            emitInternal("window_changed", new Object[] { payload });
        }
    }

    /**
     * Exceptions from one listener are logged and swallowed, so later listeners still run.
     * Once-listeners are removed only after the whole pass, and only those whose call returned
     * normally.
     */
    private static void emitInternal(String event, Object[] args) {
        List<Listener> list = GLOBAL.get(event);
        if (list == null || list.isEmpty()) {
            return;
        }
        ContextFactory factory = ContextFactory.getGlobal();
        org.mozilla.javascript.Context entered = org.mozilla.javascript.Context.getCurrentContext();
        // Dispatch is skipped only when the thread has no Rhino context and the global factory
        // cannot be entered either.
        if (factory == null || factory.isSealed()) {
            // 既无法通过全局工厂进入，当前线程也没有 JS 上下文时直接返回
            if (entered == null) {
                return;
            }
        }
        List<Listener> toRemove = new ArrayList<>();
        for (Listener listener : list) {
            try {
                callListener(listener, args);
                if (listener.once) {
                    toRemove.add(listener);
                }
            } catch (Exception err) {
                Log.w(TAG, "emit " + event + " failed: " + err.getMessage());
            }
        }
        if (!toRemove.isEmpty()) {
            list.removeAll(toRemove);
        }
    }

    /**
     * Reuse the thread's current Rhino context when one exists. Otherwise factory.call enters a
     * context for this call and exits it afterwards. The registration scope serves as both scope
     * and `this`.
     */
    private static void callListener(Listener listener, Object[] args) {
        org.mozilla.javascript.Context existing = org.mozilla.javascript.Context.getCurrentContext();
        if (existing != null) {
            listener.callback.call(existing, listener.scope, listener.scope, args);
            return;
        }
        ContextFactory factory = ContextFactory.getGlobal();
        if (factory == null || factory.isSealed()) {
            return;
        }
        factory.call(new org.mozilla.javascript.ContextAction<Object>() {
            @Override
            public Object run(org.mozilla.javascript.Context cx) {
                listener.callback.call(cx, listener.scope, listener.scope, args);
                return null;
            }
        });
    }

    /**
     * Identity comparison. A different function object with the same body does not match.
     */
    static boolean matchesCallback(Object callback, Listener wrapper) {
        return wrapper.callback == callback;
    }

    /**
     * A null scope means close everything. Otherwise only listeners registered from that exact
     * scope instance are dropped.
     */
    public static void closeFor(Scriptable scope) {
        if (scope == null) {
            closeAll();
            return;
        }
        synchronized (Events.class) {
            for (List<Listener> list : GLOBAL.values()) {
                list.removeIf(new Predicate<Listener>() {
                    @Override
                    public boolean test(Listener wrapper) {
                        return matchesScope(scope, wrapper);
                    }
                });
            }
            // Empty lists are removed so that containsKey below reflects only live screen
            // listeners. The receiver stays registered while either screen event still has one.
            GLOBAL.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            if (!GLOBAL.containsKey("screen_on") && !GLOBAL.containsKey("screen_off")) {
                unregisterScreenReceiver();
            }
        }
    }

    static boolean matchesScope(Scriptable scope, Listener wrapper) {
        return wrapper.scope == scope;
    }

    /**
     * Also turns key observation off, so a fresh script must call observeKey again.
     */
    public static void closeAll() {
        GLOBAL.clear();
        keyObserving = false;
        unregisterScreenReceiver();
    }

    public synchronized void removeAllListeners() {
        GLOBAL.clear();
        keyObserving = false;
        unregisterScreenReceiver();
    }

    private synchronized void ensureScreenReceiver() {
        // Registers at most once, and needs appContext from a constructed instance.
        if (screenReceiver != null || appContext == null) {
            return;
        }
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, android.content.Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    emitEvent("screen_on");
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    emitEvent("screen_off");
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(screenReceiver, filter);
        }
    }

    private static synchronized void unregisterScreenReceiver() {
        if (screenReceiver == null || appContext == null) {
            return;
        }
        // Failures from unregistering are ignored. The field is cleared regardless, so a later
        // screen listener can register again.
        try {
            appContext.unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        screenReceiver = null;
    }

    private static void emitEvent(String event, Object... args) {
        emitInternal(event, args);
    }

    private static NativeObject newEventObject() {
        return new NativeObject();
    }

    /**
     * Texts are concatenated without separators and null entries are skipped. An empty or null
     * list yields "".
     */
    private static CharSequence joinText(List<CharSequence> texts) {
        if (texts == null || texts.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (CharSequence text : texts) {
            if (text != null) {
                builder.append(text);
            }
        }
        return builder;
    }

    private static String keyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return "volume_down";
            case KeyEvent.KEYCODE_VOLUME_UP:
                return "volume_up";
            case KeyEvent.KEYCODE_POWER:
                return "power";
            case KeyEvent.KEYCODE_HOME:
                return "home";
            case KeyEvent.KEYCODE_BACK:
                return "back";
            case KeyEvent.KEYCODE_MENU:
                return "menu";
            // Unmapped codes keep their number, for example 29 becomes "key_29".
            default:
                return "key_" + keyCode;
        }
    }
}

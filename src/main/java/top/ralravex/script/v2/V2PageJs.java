/*
 * Runs one page or component script on its own Rhino interpreter thread and binds it to a UI
 * session. start() creates a HandlerThread and posts evaluation as its first task. While the file
 * is evaluated, loading() exposes the instance so code called from the script can reach it, and
 * setOptions installs a live data object and page methods on the options object. Lifecycle phases
 * emitted before evaluation finishes are queued under the lock and replayed afterwards. Later
 * phases and events are posted to the same handler, so every hook and timer runs on that one
 * thread. close() ends with a posted shutdown that runs DESTROY once, detaches the session and
 * exits the Rhino context.
 */
package top.ralravex.script.v2;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.commonjs.module.ModuleScope;

import engine.JsContextFactory;
import engine.ScriptRunner;
import top.ralravex.script.func.ScriptFiles;
import top.ralravex.script.js.Init;
import top.ralravex.script.js.V2UiNode;
import top.ralravex.script.js.factory.CustomWrapperFactory;
import top.ralravex.script.service.ConsoleCode;
import top.ralravex.script.service.QueueService;

public final class V2PageJs {

    /**
     * START and STOP map to no hook in either mode, so emitting them only drains timers.
     */
    public enum Phase {
        CREATE, START, RESUME, PAUSE, STOP, DESTROY, REACH_BOTTOM, PULL_DOWN
    }

    /**
     * Set only inside evaluate() on the JS thread and removed in its finally block, so loading()
     * returns null on any other thread and after evaluation ends.
     */
    private static final ThreadLocal<V2PageJs> LOADING = new ThreadLocal<>();

    public static V2PageJs loading() {
        return LOADING.get();
    }

    /**
     * Null gives an empty string; for example " pages\home.js " becomes "pages/home.js".
     */
    public static String normalizeJsPath(String jsFile) {
        if (jsFile == null) {
            return "";
        }
        return jsFile.replace('\\', '/').trim();
    }

    /**
     * For example "pages/home/index.js" gives "pages/home"; a path with no slash, or only a
     * leading one such as "/a.js", gives "".
     */
    public static String parentDir(String path) {
        String normalized = normalizeJsPath(path);
        int slash = normalized.lastIndexOf('/');
        return slash <= 0 ? "" : normalized.substring(0, slash);
    }

    private final android.content.Context androidContext;
    private final String jsFile;
    private final JsonObject params;
    private final boolean component;
    /**
     * Guards evaluated, closed and pending, which are read and written both by emit, emitEvent and
     * close callers and by the JS thread.
     */
    private final Object lock = new Object();
    /**
     * Phases emitted before evaluation finished, kept in arrival order until evaluateAndFlush
     * replays them.
     */
    private final List<Phase> pending = new ArrayList<>();

    private V2Ui.Session session;
    private Context ctx;
    private Scriptable scope;
    private Scriptable moduleScope;
    private ScriptRunner script;
    private Scriptable pageObj;
    private V2PageData pageData;
    private Init init;
    private HandlerThread thread;
    private Handler handler;
    private boolean evaluated;
    private boolean closed;
    /**
     * Ensures onReady is called at most once, on the first RESUME.
     */
    private boolean readyEmitted;
    /**
     * Ensures the DESTROY hooks run at most once and blocks every later phase.
     */
    private boolean destroyed;

    /**
     * Component mode uses created, attached and detached and has no destroy hook; in page mode
     * DESTROY calls onUnload and then onClose.
     */
    public static String[] hooksOf(Phase phase, boolean component) {
        if (component) {
            return switch (phase) {
                case CREATE -> new String[] {"created"};
                case START -> new String[] {};
                case RESUME -> new String[] {"attached"};
                case PAUSE -> new String[] {"detached"};
                case STOP -> new String[] {};
                case DESTROY -> new String[] {};
                case REACH_BOTTOM -> new String[] {};
                case PULL_DOWN -> new String[] {};
            };
        }
        return switch (phase) {
            case CREATE -> new String[] {"onLoad"};
            case START -> new String[] {};
            case RESUME -> new String[] {"onShow"};
            case PAUSE -> new String[] {"onHide"};
            case STOP -> new String[] {};
            case DESTROY -> new String[] {"onUnload", "onClose"};
            case REACH_BOTTOM -> new String[] {"onReachBottom"};
            case PULL_DOWN -> new String[] {"onPullDownRefresh"};
        };
    }

    public static String[] hooksOf(Phase phase) {
        return hooksOf(phase, false);
    }

    public V2PageJs(android.content.Context androidContext, V2Ui.Session session, String jsFile,
            JsonObject params) {
        this(androidContext, session, jsFile, params, false);
    }

    public V2PageJs(android.content.Context androidContext, V2Ui.Session session, String jsFile,
            JsonObject params, boolean component) {
        this.androidContext = androidContext;
        this.session = session;
        this.jsFile = jsFile;
        // A null params becomes an empty object, so onLoad receives an object rather than null
        // once a context exists.
        this.params = params == null ? new JsonObject() : params;
        this.component = component;
    }

    public void start() {
        // With no script path no thread or handler is created; emit and emitEvent return early on
        // the same check, and close then detaches the session directly.
        if (jsFile == null || jsFile.isEmpty()) {
            return;
        }
        thread = new HandlerThread("v2-page-js");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Evaluation is the first message on this looper, so everything posted later runs after
        // it.
        handler.post(() -> evaluateAndFlush());
    }

    /**
     * evaluated is set even when evaluation threw, so queued phases still run; their hooks then
     * find no options object and do nothing.
     */
    void evaluateAndFlush() {
        if (closed) {
            return;
        }
        evaluate();
        synchronized (lock) {
            evaluated = true;
        }
        // A close() that arrived during evaluation ends the page here instead of running CREATE.
        if (closed) {
            shutdown();
            return;
        }
        // CREATE runs first; queued CREATE and REACH_BOTTOM phases are not replayed.
        runPhase(Phase.CREATE);
        ArrayList<Phase> pendingPhases;
        synchronized (lock) {
            pendingPhases = new ArrayList<>(pending);
            pending.clear();
        }
        // Pending was copied and cleared under the lock so hooks run without holding it; for
        // example pending [RESUME, REACH_BOTTOM, PAUSE] runs CREATE, RESUME, PAUSE. Phases emitted
        // after evaluated became true were posted to the handler and run after this task.
        for (Phase p : pendingPhases) {
            if (p != Phase.CREATE && p != Phase.REACH_BOTTOM) {
                runPhase(p);
            }
        }
    }

    /**
     * Builds a fresh runner and context, a module scope whose URIs are the file and its directory,
     * and the rewired require, then runs the file in the module scope. The context entered here
     * stays entered on this thread until shutdown calls Context.exit. Any failure is logged and
     * queued as a console error, and fields set before the failure stay set.
     */
    private void evaluate() {
        LOADING.set(this);
        try {
            script = new ScriptRunner();
            ctx = new JsContextFactory(androidContext, script).enterContext();
            // Interpreted mode keeps Rhino from compiling scripts to JVM bytecode, which the
            // Android runtime cannot load.
            ctx.setInterpretedMode(true);
            ctx.setWrapFactory(new CustomWrapperFactory(script, androidContext));
            scope = ctx.initStandardObjects();
            String jsPath = normalizeJsPath(jsFile);
            moduleScope = new ModuleScope(scope, ScriptFiles.resolveUri(jsPath), ScriptFiles.resolveUri(parentDir(jsPath)));
            init = new Init(scope, androidContext, ctx, script);
            bindRequire(scope, moduleScope);
            try (Reader reader = new InputStreamReader(ScriptFiles.openStorageStream(androidContext, jsPath))) {
                ctx.evaluateReader(moduleScope, reader, jsPath, 1, null);
            }
        } catch (Exception e) {
            Log.d("debug", "v2 page js: " + e.getMessage());
            QueueService.queueOffer(androidContext, ConsoleCode.ERROR,
                "页面脚本执行失败：" + jsFile + "\n" + e.getMessage());
        } finally {
            // Removed in finally so a failed evaluation does not leave the thread-local pointing
            // at this page.
            LOADING.remove();
        }
    }

    /** Puts a {@code require} wrapper on the module that falls back to it when not called with a module scope. */
    public static void bindRequire(Scriptable scope, Scriptable fallbackModule) {
        if (scope == null || fallbackModule == null) {
            return;
        }
        // Only a BaseFunction require found on the global scope is wrapped; otherwise the module
        // is left unchanged.
        Object requireObj = ScriptableObject.getProperty(scope, "require");
        if (!(requireObj instanceof BaseFunction original)) {
            return;
        }
        BaseFunction require = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
                // Calls whose this is not a ModuleScope, such as a plain require("x") from a
                // nested function, resolve against the page module.
                Scriptable moduleScope = thisObj instanceof ModuleScope ? thisObj : fallbackModule;
                return original.call(cx, callScope, moduleScope, args);
            }

            @Override
            public int getArity() {
                return 1;
            }

            @Override
            public int getLength() {
                return 1;
            }

            @Override
            public String getFunctionName() {
                return "require";
            }
        };
        // Gives the wrapper the standard function prototype so call, apply and bind work on it
        // from JS.
        require.setPrototype(ScriptableObject.getFunctionPrototype(scope));
        // The wrapper goes on the module scope, not the global one, so lookups through the module
        // see it first while the global still holds the original.
        ScriptableObject.putProperty(fallbackModule, "require", require);
    }

    /**
     * Stores the page options object and installs live {@code this.data} and the page methods on it.
     */
    public void setOptions(Scriptable opts) {
        this.pageObj = opts;
        installDataApi();
    }

    /**
     * Does nothing until evaluation has created ctx and scope, so it only has effect when
     * setOptions runs after the runner is set up.
     */
    private void installDataApi() {
        if (pageObj == null || ctx == null || scope == null) {
            return;
        }
        this.pageData = new V2PageData(this);
        this.pageData.setParentScope(scope);
        this.pageData.setPrototype(ScriptableObject.getObjectPrototype(scope));
        // Seed from options.data (the JS literal) if present
        Object seed = pageObj.get("data", pageObj);
        // Undefined is checked separately so a missing data property seeds nothing.
        if (seed instanceof Scriptable s && !(seed instanceof Undefined)) {
            pageData.seedFrom(s);
        }
        // From here this.data on the options object is the live data object, not the literal.
        pageObj.put("data", pageObj, pageData);

        // Mirror options.data into the session only for keys that don't
        // already have a non-null value there.
        JsonElement seedJson = V2UiNode.fromRhino(pageData);
        if (seedJson != null && seedJson.isJsonObject()
                && !seedJson.getAsJsonObject().entrySet().isEmpty()) {
            JsonObject seedObj = seedJson.getAsJsonObject();
            JsonObject onlyNew = new JsonObject();
            // Example: session {a:1, b:null} and literal {a:2, b:3, c:4} give onlyNew {b:3, c:4},
            // so a stays 1 in the session while this.data still holds 2 until the next sync from
            // the session.
            synchronized (session) {
                for (String key : seedObj.keySet()) {
                    if (!session.data.has(key)
                            || session.data.get(key) == null
                            || session.data.get(key).isJsonNull()) {
                        onlyNew.add(key, seedObj.get(key));
                    }
                }
            }
            if (!onlyNew.entrySet().isEmpty()) {
                V2Ui.mergeData(session, onlyNew);
            }
        }

        pageObj.put("selectComponent", pageObj, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable sc, Scriptable th, Object[] args) {
                // A missing or null id becomes "", and when no child session matches, JS receives
                // null.
                String id = args != null && args.length >= 1 && args[0] != null
                        ? String.valueOf(args[0]) : "";
                V2Ui.Session child = session == null ? null : session.findChild(id);
                return child == null ? null : V2Include.pageHandle(V2PageJs.this, child);
            }
        });

        pageObj.put("triggerEvent", pageObj, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable sc, Scriptable th, Object[] args) {
                String event = args != null && args.length >= 1 && args[0] != null
                        ? String.valueOf(args[0]) : "";
                // With only an event name the detail is an empty object.
                JsonElement detail = args != null && args.length >= 2
                        ? V2UiNode.fromRhino(args[1]) : new JsonObject();
                V2Include.emitToParent(session, event, detail);
                return Undefined.instance;
            }
        });

        pageObj.put("setData", pageObj, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable sc, Scriptable th, Object[] args) {
                // setData with no argument or a null argument is a no-op.
                if (args == null || args.length < 1 || args[0] == null) {
                    return Undefined.instance;
                }
                applySetData(args[0]);
                return Undefined.instance;
            }
        });
        pageObj.put("appendData", pageObj, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable sc, Scriptable th, Object[] args) {
                if (args == null || args.length < 1 || args[0] == null) {
                    return Undefined.instance;
                }
                String key = String.valueOf(args[0]);
                // With only a key given, an empty JsonArray is passed as the value; afterwards
                // this.data is refreshed from the session.
                JsonElement val = args.length >= 2
                    ? V2UiNode.fromRhino(args[1])
                    : new JsonArray();
                V2Ui.appendData(session, key, val);
                syncPageDataFromSession();
                return Undefined.instance;
            }
        });
        pageObj.put("setTabBar", pageObj, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable sc, Scriptable th, Object[] args) {
                // Unlike setTabBarItem and setTabBarStyle, a missing argument here is still passed
                // on, as null.
                JsonElement bar = args != null && args.length >= 1
                    ? V2UiNode.fromRhino(args[0]) : null;
                V2TabBar.setBar(androidContext, bar);
                return Undefined.instance;
            }
        });
        pageObj.put("setTabBarItem", pageObj, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable sc, Scriptable th, Object[] args) {
                JsonElement item = args != null && args.length >= 1
                    ? V2UiNode.fromRhino(args[0]) : null;
                if (item != null && item.isJsonObject()) {
                    V2TabBar.setItem(item.getAsJsonObject());
                }
                return Undefined.instance;
            }
        });
        pageObj.put("setTabBarStyle", pageObj, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable sc, Scriptable th, Object[] args) {
                JsonElement style = args != null && args.length >= 1
                    ? V2UiNode.fromRhino(args[0]) : null;
                if (style != null && style.isJsonObject()) {
                    V2TabBar.setStyle(style.getAsJsonObject());
                }
                return Undefined.instance;
            }
        });

        bindPageMethod("navigate");
        bindPageMethod("redirect");
        bindPageMethod("back");
        bindPageMethod("switchTab");
        bindPageMethod("toast");
        bindPageMethod("openUrl");
        bindPageMethod("setTitle");
        bindPageMethod("scrollTo");
        bindPageMethod("showPopup");
        bindPageMethod("hidePopup");
        bindPageMethod("showLoading");
        bindPageMethod("hideLoading");
        bindPageMethod("stopPullDownRefresh");
    }

    /**
     * Each bound method forwards its raw JS arguments to V2PageMethods.dispatch under its own name
     * and always returns undefined.
     */
    private void bindPageMethod(String name) {
        pageObj.put(name, pageObj, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable sc, Scriptable th, Object[] args) {
                V2PageMethods.dispatch(session, name, args);
                return Undefined.instance;
            }
        });
    }

    /**
     * The session data is deep-copied under the session lock and converted outside it, then
     * replaces the whole contents of this.data.
     */
    public void syncPageDataFromSession() {
        if (pageData == null || session == null) {
            return;
        }
        JsonObject snap;
        synchronized (session) {
            snap = session.data.deepCopy();
        }
        Object r = toRhino(snap);
        if (r instanceof Scriptable s) {
            pageData.replaceAll(s);
        }
    }

    /**
     * Recursively converts JSON to Rhino values created in the module scope; JSON null, a null
     * node or a missing context give Java null.
     */
    public Object toRhino(JsonElement node) {
        if (ctx == null || callScope() == null || node == null || node.isJsonNull()) {
            return null;
        }
        if (node.isJsonPrimitive()) {
            JsonPrimitive p = node.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                double d = p.getAsDouble();
                // Whole numbers become Long and others Double: 3.0 gives 3L, while 2.5 compares
                // unequal to its long value 2 and stays 2.5.
                return d == p.getAsLong() ? (Object) p.getAsLong() : d;
            }
            return p.getAsString();
        }
        if (node.isJsonArray()) {
            JsonArray a = node.getAsJsonArray();
            Object[] items = new Object[a.size()];
            for (int i = 0; i < a.size(); i++) {
                items[i] = toRhino(a.get(i));
            }
            return ctx.newArray(callScope(), items);
        }
        JsonObject o = node.getAsJsonObject();
        Scriptable obj = ctx.newObject(callScope());
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            obj.put(e.getKey(), obj, toRhino(e.getValue()));
        }
        return obj;
    }

    public Scriptable newObject() {
        return ctx == null || callScope() == null ? null : ctx.newObject(callScope());
    }

    /**
     * Falls back to the global scope when evaluation failed before the module scope was built.
     */
    private Scriptable callScope() {
        return moduleScope == null ? scope : moduleScope;
    }

    /** Runs a lifecycle phase on the JS thread, or queues it until the script has been evaluated. */
    public void emit(Phase phase) {
        if (phase == null || jsFile == null || jsFile.isEmpty()) {
            return;
        }
        synchronized (lock) {
            if (closed) {
                return;
            }
            // The check and add happen under the lock that evaluateAndFlush uses to set evaluated
            // and take its snapshot, so a phase is either queued before the snapshot or posted
            // after the replay task.
            if (!evaluated) {
                pending.add(phase);
                return;
            }
        }
        // evaluated is true only after start() created the handler, so it is non-null here.
        handler.post(() -> runPhaseTask(phase));
    }

    /** Dispatch a named JS event to the page function. */
    public void emitEvent(JsonObject data, String... names) {
        // An event that arrives before evaluation waits behind it on the JS thread; after close it
        // is dropped.
        if (names == null || names.length == 0 || jsFile == null || jsFile.isEmpty()) {
            return;
        }
        synchronized (lock) {
            if (closed || handler == null) {
                return;
            }
        }
        // A null payload becomes an empty object so hooks always get an argument.
        final JsonObject finalData = data == null ? new JsonObject() : data;
        handler.post(() -> runEmitEventTask(finalData, names));
    }

    /** Merges a JS object into the session data and refreshes {@code this.data}. */
    public void applySetData(Object jsData) {
        JsonElement merged = V2UiNode.fromRhino(jsData);
        // Arrays and primitives are ignored; only objects are merged.
        if (merged != null && merged.isJsonObject()) {
            V2Ui.mergeData(session, merged.getAsJsonObject());
            syncPageDataFromSession();
        }
    }

    /** Writes a single {@code this.data} field into the session data. */
    public void onDataField(String field, Object value) {
        // Unlike applySetData this writes the session only and does not refresh this.data.
        JsonObject one = new JsonObject();
        one.add(field, V2UiNode.fromRhino(value));
        V2Ui.mergeData(session, one);
    }

    /** Marks the page closed, closes child sessions and shuts down on the JS thread. */
    public void close() {
        synchronized (lock) {
            this.closed = true;
        }
        // Child sessions are closed on the caller's thread before shutdown is queued.
        V2Include.closeTree(session);
        Handler h = handler;
        // No handler means start() never ran a script, so there are no hooks to destroy and only
        // the session is detached.
        if (h == null) {
            V2Ui.detach(session);
            return;
        }
        h.post(() -> shutdown());
    }

    /**
     * Makes this session current, commits form input, refreshes this.data, then converts the
     * payload once and passes that same object to every named hook.
     */
    void runEmitEventTask(JsonObject data, String[] names) {
        V2Ui.Session prev = V2Ui.current();
        V2Ui.activate(session);
        try {
            // Commit pending form input into session data before the hooks run.
            V2Ui.flushForm(session);
            syncPageDataFromSession();
            Object arg = toRhino(data);
            for (String name : names) {
                if (name == null || name.isEmpty()) {
                    continue;
                }
                callHook(name, new Object[] {arg});
            }
            drainTimers();
        } finally {
            // The previous session is restored only for a non-floating child session when another
            // session was active; otherwise this session stays current.
            if (session.parent != null && !session.floatOverlay && prev != null && prev != session) {
                V2Ui.activate(prev);
            }
        }
    }

    void runPhaseTask(Phase phase) {
        runPhase(phase);
    }

    /**
     * Once destroyed every later phase is ignored, and DESTROY itself runs at most once.
     */
    private void runPhase(Phase phase) {
        if (destroyed && phase != Phase.DESTROY) {
            return;
        }
        if (phase == Phase.DESTROY) {
            if (destroyed) {
                return;
            }
            destroyed = true;
        }
        boolean handled = false;
        // Only CREATE gets an argument, the page params converted to a JS object.
        Object[] args = phase == Phase.CREATE ? new Object[] {toRhino(params)} : new Object[0];
        for (String hook : hooksOf(phase, component)) {
            if (callHook(hook, args)) {
                handled = true;
            }
        }
        // onReady follows onShow on the first RESUME of a page, never for components.
        if (!component && phase == Phase.RESUME) {
            emitReady();
        }
        // If the page defines no pull-down hook the refresh indicator is stopped here; a hook that
        // exists but threw still counts as handled.
        if (!component && phase == Phase.PULL_DOWN && !handled) {
            V2PageMethods.stopPullDownRefresh(session);
        }
        drainTimers();
    }

    private void emitReady() {
        if (readyEmitted) {
            return;
        }
        readyEmitted = true;
        callHook("onReady", new Object[0]);
    }

    /**
     * Returns true whenever the named property is a function, even if the call threw. Promise jobs
     * are run after each call, so .then callbacks finish before the next hook.
     */
    private boolean callHook(String name, Object[] args) {
        if (pageObj == null || ctx == null || callScope() == null) {
            return false;
        }
        Object f = pageObj.get(name, pageObj);
        if (!(f instanceof Function fn)) {
            return false;
        }
        try {
            fn.call(ctx, callScope(), pageObj, args);
            ctx.processMicrotasks();
        } catch (Exception e) {
            Log.d("debug", "Page." + name + ": " + e.getMessage());
            QueueService.queueOffer(androidContext, ConsoleCode.ERROR,
                "Page." + name + " 执行失败：" + e.getMessage());
        }
        return true;
    }

    /**
     * Runs due timer tasks, then re-polls every 16 ms on the JS thread while tasks remain; once
     * the page is closed no further poll is scheduled.
     */
    void drainTimers() {
        if (script == null || ctx == null) {
            return;
        }
        try {
            script.getEventLoopManager().runDueTasks(ctx);
        } catch (Exception e) {
            Log.d("debug", "page js timer: " + e.getMessage());
        }
        if (!closed && script.getEventLoopManager().hasPendingTasks() && handler != null) {
            handler.postDelayed(() -> drainTimers(), 16);
        }
    }

    void shutdown() {
        // DESTROY hooks run first, while the session is still attached and the context still
        // entered.
        runPhase(Phase.DESTROY);
        V2Ui.detach(session);
        if (script != null) {
            script.getEventLoopManager().cancelAll();
        }
        if (init != null) {
            try {
                init.close();
            } catch (Exception ignored) {}
        }
        try {
            // Exits the context entered in evaluate() on this same thread.
            Context.exit();
        } catch (Exception ignored) {}
        // A null ctx turns later toRhino, callHook and drainTimers calls into no-ops.
        ctx = null;
        if (thread != null) {
            // quitSafely lets messages already due finish before the looper stops.
            thread.quitSafely();
        }
    }

    public V2Ui.Session session() {
        return session;
    }
}

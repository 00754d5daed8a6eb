package top.ralravex.script.js;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import engine.ScriptRunner;

import Messages.ErrorFormatter;

import helpers.TextFileLoader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.Objects;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeConsole;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.ModuleScript;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.Require;

import top.ralravex.script.func.ScriptFiles;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.js.adb.Adb;
import top.ralravex.script.js.floatDialogs.FloatDialogs;
import top.ralravex.script.js.floatWindow.FloatWindow;
import top.ralravex.script.js.hid.Hid;
import top.ralravex.script.js.rhino.Log;
import top.ralravex.script.js.socket.WebSocket;
import top.ralravex.script.js.timer.Timer;
import top.ralravex.script.js.uiSelector.UiSelector;
import top.ralravex.script.service.ConsoleCode;
import top.ralravex.script.service.QueueService;
import top.ralravex.script.v2.V2PageJs;

public class Init {
    private LogWindowManager logWindowManager;

    protected Scriptable scope;
    protected ScriptRunner script;
    protected Log log;
    protected Context context;
    protected org.mozilla.javascript.Context ctx;

    public Init(Scriptable scope, Context context, org.mozilla.javascript.Context ctx, ScriptRunner script) {

        this.scope = scope;
        this.script = script;
        this.context = context;
        this.ctx = ctx;
        Engines.init(context, scope, true);
        scope.put("App", scope, new App(context));
        scope.put("Alipay", scope, new Alipay(context));
        scope.put("QrCode", scope, new QrCode(context));
        scope.put("Share", scope, new Share(context));
        scope.put("System", scope, new System(context));
        scope.put("Device", scope, new Device(context));
        scope.put("Files", scope, new Files(context));
        scope.put("Audio", scope, new Audio(context));
        scope.put("ScreenRecord", scope, new ScreenRecord(context));
        scope.put("MediaStore", scope, new MediaStore(context));
        scope.put("Cos", scope, new Cos(context));
        scope.put("DevicePolicy", scope, new DevicePolicy(context));
        scope.put("DeviceKiosk", scope, new DeviceKiosk(context));
        scope.put("DeviceApp", scope, new DeviceApp(context));
        scope.put("DeviceHardware", scope, new DeviceHardware(context));
        scope.put("Http", scope, new Http(context, ctx));
        scope.put("Gesture", scope, new Gesture(context));
        scope.put("Intent", scope, new Intent(context, scope));
        scope.put("Events", scope, new Events(context, scope));
        scope.put("Sensors", scope, new Sensors(context, scope));
        scope.put("Dialogs", scope, new Dialogs(context, scope));
        scope.put("FloatDialogs", scope, new FloatDialogs(context, scope));
        scope.put("FloatWindow", scope, new FloatWindow(context, scope));
        scope.put("FloatPage", scope, new FloatPage(context, scope));
        scope.put("Encrypt", scope, new Encrypt(context));
        scope.put("Helper", scope, new Helper());
        scope.put("RalravexScript", scope, new RalravexScript(context, ctx, scope));
        scope.put("RalravexScriptJson", scope, new RalravexScriptJson(context, ctx));
        scope.put("Images", scope, new Images(context));
        scope.put("Colors", scope, new Colors(context));
        scope.put("Env", scope, new Env(context));
        scope.put("Access", scope, new Access(context));
        scope.put("KeyBoards", scope, new KeyBoards(context));
        scope.put("Threads", scope, new Threads(context, ctx, scope, script));
        scope.put("Sms", scope, new Sms(context, scope));

        final var socketIoClient = new SocketIoClient(context, ctx, scope);

        // The runner and the scripts share this one client instance.
        script.setSocketIoClient(socketIoClient);
        scope.put("SocketIoClient", scope, socketIoClient);

        try {
            // 预定类别
            ScriptableObject.defineClass(scope, NotificationBridge.class, true);
            // The object is created through its script constructor so it gets the defined
            // prototype, then it is given the Android context.
            final var notificationBridge = (NotificationBridge) ctx.newObject(scope, "NotificationBridge");
            notificationBridge.init(context);
            // Sealed so scripts cannot add, change or delete its properties. On any failure the
            // global is left undefined and startup continues.
            notificationBridge.sealObject();
            scope.put("NotificationBridge", scope, notificationBridge);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            // 预定类别
            ScriptableObject.defineClass(scope, ForegroundServiceBridge.class, true);
            final var foregroundServiceBridge = (ForegroundServiceBridge) ctx.newObject(scope, "ForegroundServiceBridge");
            foregroundServiceBridge.init(context);
            foregroundServiceBridge.sealObject();
            scope.put("ForegroundServiceBridge", scope, foregroundServiceBridge);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            // WebSocket is installed as a constructor, not an instance. A failure is only logged.
            ScriptableObject.defineClass(scope, WebSocket.class);
        } catch (Exception e) {
            android.util.Log.d("debug", "WebSocket初始化加载失败：" + e.getMessage());
        }

        // These bindings need an Android context. Hid and Adb each have their own try, so one
        // failing does not stop the other.
        if (context != null) {
            scope.put("Storage", scope, new Storage(context, ctx));
            scope.put("Sqlite", scope, new Sqlite(context, ctx));

            try {
                Hid.init(context, ctx, scope);
            } catch (final Exception e) {
                ErrorFormatter.logError(e, new StringBuilder("Hid初始化失败："), "error");
            }

            try {
                Adb.init(context, ctx, scope);
            } catch (final Exception e) {
                ErrorFormatter.logError(e, new StringBuilder("Adb初始化失败："), "error");
            }
        }

        // The language version is set before require() and the core script are compiled, so both
        // are parsed as ES6.
        ctx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
        require(context, ctx, scope);
        console(context, scope);
        new Timer(context, ctx, scope, script.getEventLoopManager());
        log = Log.init(scope, true);


        try {
            scope.put("UiSelector", scope, new BaseFunction() {
                @Override
                public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
                    // Desktop mode is on unless the only argument is a Boolean. Any other argument
                    // list keeps the default.
                    boolean useDesktopMode = true;

                    if (args.length == 1) {
                        final var configArg = args[0];
                        if (configArg instanceof Boolean) {
                            useDesktopMode = (Boolean) configArg;
                        }
                    }

                    return new NativeJavaObject(scope, new UiSelector(useDesktopMode, scope), UiSelector.class);
                }
            });
            // Page() and Component() pass an optional options object to the page being loaded.
            final var pageImpl = new BaseFunction() {
                @Override
                public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
                    if (args != null && args.length >= 1) {
                        Object a = args[0];
                        if (a instanceof Scriptable) {
                            Scriptable options = (Scriptable) a;
                            V2PageJs page = V2PageJs.loading();
                            if (page != null) {
                                page.setOptions(options);
                            }
                        }
                    }
                    return org.mozilla.javascript.Undefined.instance;
                }
            };
            scope.put("Page", scope, pageImpl);
            scope.put("Component", scope, pageImpl);
        } catch (Exception e) {
            android.util.Log.d("debug", Objects.requireNonNull(e.getMessage()));
        }

        // Runs last so the core script can use every global installed above.
        compiled(context, ctx, scope);
    }

    public void close() {
        android.util.Log.d("debug", "init close");
        // The log is assigned near the end of the constructor, so this expects that construction
        // completed.
        log.close();
        logWindowManager = null;
    }

    public void compiled(final Context context, final org.mozilla.javascript.Context ctx, final Scriptable scope) {
        try {
            Reader reader = new InputStreamReader(context.getAssets().open(ScriptFiles.getJsCoreFile()));
            // 将这个js文件编译成js可以识别的临时js的tempJs
            org.mozilla.javascript.Script tempJs = ctx.compileReader(reader, ScriptFiles.getJsCoreFile(), 1, null);
            // Runs in the shared global scope, so anything the core script defines becomes global.
            // A failure is only logged.
            tempJs.exec(ctx, scope);
            reader.close();
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("编译init.js文件失败；"), "error");
        }
    }

    public void console(final Context context, final Scriptable scope) {
        final Logger logger = LoggerFactory.getILoggerFactory().getLogger("RalravexScriptConsole");

        NativeConsole.init(scope, false, (cx, scope1, level, args, source) -> {
            String text = NativeConsole.format(cx, scope1, args);

            // 服务上传日志
            QueueService.queueOffer(context, ConsoleCode.CONSOLE, text);
            // The window manager is only assigned after this printer is registered, so lines
            // logged before that go to the upload queue and the logger but not to the window.
            if (logWindowManager != null) {
                logWindowManager.addLog(text);
            }

            // Levels not listed here, such as TRACE, are logged the same way as INFO.
            switch (level) {
                case DEBUG:
                    logger.debug(text);
                    break;
                case INFO:
                    logger.info(text);
                    break;
                case WARN:
                    logger.warn(text);
                    break;
                case ERROR:
                    logger.error(text);
                    break;
                default:
                    logger.info(text);
            }

        });


        // This checks the ctx field set in the constructor, because this method has no ctx
        // parameter.
        if (context != null && ctx != null) {
            logWindowManager = LogWindowManager.getInstance(context);
            ConsoleExtend.addLogWindowMethodsToConsole(context, scope, logWindowManager);
        }
    }

    public void require(Context context, org.mozilla.javascript.Context ctx, Scriptable scope) {
        ModuleScriptProvider provider = (cx, moduleId, moduleUri, baseUri, sealed) -> {
            android.util.Log.d("debug", "moduleId:" + moduleId);
            android.util.Log.d("debug", "moduleUri:" + moduleUri);
            android.util.Log.d("debug", "baseUri:" + baseUri);

            InputStreamReader reader = null;

            try {
                if (moduleUri == null) {
                    // Strips ".js" so that "lib/util" and "lib/util.js" both open "lib/util.js".
                    if (moduleId.endsWith(".js")) {
                        moduleId = moduleId.substring(0, moduleId.length() - 3);
                    }
                    if (!moduleId.startsWith("ralravexScript:")) {
                        reader = new InputStreamReader(ScriptFiles.openStorageStream(context, moduleId + ".js"));
                    }

                    // 模块的 baseUri 为其所在目录
                    if (ScriptFiles.isProVersion()) {
                        String urlMap = ScriptUtils.getStorageDir() + File.separator + moduleId + ".js";
                        moduleUri = URI.create(urlMap);
                        // resolve(".") gives the module's directory, so "file:/base/lib/util.js"
                        // gives "file:/base/lib/". Relative requires inside the module resolve
                        // from there.
                        baseUri = URI.create(urlMap).resolve(".");
                    } else {
                        String urlMap = "file:/" + ScriptFiles.getJsBaseDir() + moduleId + ".js";
                        moduleUri = URI.create(urlMap);
                        baseUri = URI.create(urlMap).resolve(".");
                    }
                    android.util.Log.d("debug", "初始化位置：" + moduleUri);
                } else {
                    String moduleString = moduleUri.toString();
                    // A suffix is added only when the URI does not already end in "js". For
                    // example, "file:/data/a" becomes "file:/data/a.js".
                    if (!moduleString.endsWith("js")) {
                        moduleString += ".js";
                    }
                    // Removing the scheme gives a plain path, so "file:/data/a.js" becomes
                    // "/data/a.js".
                    reader = new InputStreamReader(ScriptFiles.openAbsoluteStream(context, moduleString.replace("file:", "")));
                }
                // Ids prefixed "ralravexScript:" are read from the built-in JS base directory
                // instead of the storage dir. The module keeps the URIs set above but compiles
                // under the bare id.
                if (moduleId.startsWith("ralravexScript:")) {
                    moduleId = moduleId.replace("ralravexScript:", "");
                    reader = new InputStreamReader(TextFileLoader.openStream(context, ScriptFiles.getJsBaseDir() + moduleId + ".js"));
                    final var script = new ModuleScript(cx.compileReader(reader, moduleId, 1, null), moduleUri, baseUri);
                    reader.close();
                    return script;
                }
            } catch (IOException e) {
                // On failure the reader is closed and the IOException is rethrown as a script
                // error, so the failing require() throws inside the script.
                if (reader != null) {
                    reader.close();
                }

                throw org.mozilla.javascript.Context.throwAsScriptRuntimeEx(e);
            }
            android.util.Log.d("debug", "开始require文件：" + moduleId + ".js");
            final var script = new ModuleScript(cx.compileReader(reader, moduleId, 1, null), moduleUri, baseUri);
            reader.close();
            return script;
        };

        // 创建新的Require对象
        final var require = new Require(ctx, scope, provider, null, null, false);
        // Defines the global require function in this scope.
        require.install(scope);
    }
}

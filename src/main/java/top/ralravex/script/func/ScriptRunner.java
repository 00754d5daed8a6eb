/*
 * Runs JavaScript with Mozilla Rhino on the calling thread, either from a file (runScriptFile) or
 * from a string (runScript), and tracks each run in the static mainScripts and childScripts lists.
 * A run first registers its engine.ScriptRunner. A main run is admitted only when no main run is
 * listed; a child run is added to childScripts and to the children of the runner with a matching
 * thread name. The run then enters a Rhino context, builds a global scope and a ModuleScope,
 * installs Init and the wrap factory, evaluates the code and drains the runner's event loop. Its
 * finally block always calls finish, releaseScope, Context.exit and Init.close.
 */
package top.ralravex.script.func;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ui.ToastTask;
import executor.BackgroundExecutor;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.commonjs.module.ModuleScope;

import top.ralravex.script.js.Init;
import top.ralravex.script.js.factory.CustomWrapperFactory;
import top.ralravex.script.service.ConsoleCode;
import top.ralravex.script.service.FloatService;
import top.ralravex.script.service.QueueService;

public abstract class ScriptRunner {
    /**
     * 主任务列表（同时最多一个）
     */
    public static final ArrayList<engine.ScriptRunner> mainScripts = new ArrayList<>();


    /**
     * Child runs from both entry points. addChildScript also links each one into a parent runner's
     * children.
     */
    public static final ArrayList<engine.ScriptRunner> childScripts = new ArrayList<>();


    /**
     * Held in tryStartMainScript, around child registration and around the childScripts copy in
     * stopScripts; the other list accesses in this class do not take it.
     */
    public static final Object scriptLock = new Object();


    /**
     * Stops the runs bound to the calling thread. stopAll is a boxed Boolean, so null throws
     * NullPointerException when unboxed. Main runs are scanned first, and once one matches,
     * stopAll becomes true, so every later main run and every child also stops. For example, with
     * main runs on threads A and B and a call from A, A stops, then B, then all children.
     */
    public static void stopScripts(Boolean stopAll) {
        // 停止当前线程的任务；stopAll 为 true 或命中一个主任务后，其余任务全部停止
        String threadName1 = Thread.currentThread().getName();
        // The loop runs over a copy taken without scriptLock, so changes to mainScripts during the
        // loop do not affect it.
        ArrayList<engine.ScriptRunner> runningGroups = new ArrayList<>(mainScripts);

        for (engine.ScriptRunner scriptRunner : runningGroups) {

            String threadName = scriptRunner.getThreadName();


            if (stopAll || threadName.equals(threadName1)) {
                scriptRunner.stop();
                stopAll = true;
            }
        }

        ArrayList<engine.ScriptRunner> runningGroups1;
        // Copied under scriptLock, the same lock held while children are added.
        synchronized (scriptLock) {
            runningGroups1 = new ArrayList<>(childScripts);
        }

        for (engine.ScriptRunner scriptRunner : runningGroups1) {
            String threadName = scriptRunner.getThreadName();

            // Without stopAll, only children whose thread name matches the calling thread stop.
            if (stopAll || threadName.equals(threadName1)) {
                scriptRunner.stop();
            }


        }
    }



    /**
     * 执行JS文件
     *
     * @param scriptFile    文件路径
     */
    public static void runScriptFile(File scriptFile, Context context, boolean isMain, String threadName, Scriptable scope) {
        // moduleFile starts as the given file. When the caller's scope is a ModuleScope, the file
        // is resolved against that module's URI with "file:" removed.
        File moduleFile = scriptFile;
        if (scope instanceof ModuleScope) {
            String moduleDir = ((ModuleScope) scope).getUri().toString();

            Log.d("debug", "moduleDir:" + moduleDir);
            Log.d("debug", "file:" + scriptFile);
            moduleFile = AppUtils.resolveRelativePath(new File(moduleDir.replace("file:", "")), scriptFile);
        }
        engine.ScriptRunner scriptRunner = new engine.ScriptRunner();
        Log.d("debug", isMain + ":" + threadName);

        // A refused main run shows the busy warning and returns before anything is evaluated.
        if (isMain) {
            if (!tryStartMainScript(scriptRunner)) {
                showBusyWarning(context);
                return;
            }
        } else {
            // The child is added under scriptLock, so the copy taken in stopScripts sees a
            // complete registration.
            synchronized (scriptLock) {
                childScripts.add(scriptRunner);
                addChildScript(threadName, scriptRunner);
            }
        }
        Log.d("debug", "加入线程：" + Thread.currentThread().getId());


        // 设置是否为主任务
        scriptRunner.isMain = isMain;
        ContextFactory contextFactory = new engine.JsContextFactory(context, scriptRunner);
        // Only a main run notifies FloatService, and only when its instance exists.
        if (isMain && FloatService.floatService != null) {
            FloatService.floatService.startScript();
        }
        org.mozilla.javascript.Context rhino = null;
        Init init = null;

        try {
            File file = moduleFile;

            // enterContext binds a Rhino Context to this thread; Context.exit in the finally block
            // releases it.
            rhino = contextFactory.enterContext();
            // 配置Rhino引擎
            rhino.setInterpretedMode(true);
            // Each run gets its own standard global scope. The code is evaluated in a ModuleScope
            // over it, with the file as module URI and its parent directory as base, so relative
            // module ids are resolved from the script's folder.
            scriptRunner.globalScope = rhino.initStandardObjects();
            Log.d("debug", "moduleFile:" + ScriptUtils.getStorageDir() + ":" + file.toString());


            URI uri = ScriptFiles.resolveUri(file.getParent());
            Log.d("debug", "地址：" + uri);
            ModuleScope moduleScope = new ModuleScope(scriptRunner.globalScope,
                    ScriptFiles.resolveUri(file.toString()), uri);
            rhino.setWrapFactory(new CustomWrapperFactory(scriptRunner, context));

            init = new Init(scriptRunner.globalScope, context, rhino, scriptRunner);
            // Try-with-resources closes the reader after evaluation. An IOException from opening
            // or reading leads to the missing-file message below.
            try (Reader scriptReader = new InputStreamReader(ScriptFiles.openStorageStream(context, file.toString()))) {
                rhino.evaluateReader(moduleScope, scriptReader, file.toString(), 1, null);
            }
            // 任务轮询
            while (scriptRunner.eventLoop.hasPending()) {
                scriptRunner.eventLoop.runNext(rhino);
            }
            try {
                // Rhino's WrappedException extends EvaluatorException, so an interrupt during this
                // sleep is caught below and reported like a script error unless the runner was
                // stopped.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new WrappedException(e);
            }
        } catch (IOException e) {
            // 读取失败时按文件不存在提示
            Log.d("debug", ScriptFiles.getJsBaseDir() + moduleFile);
            // Any IOException is reported to the console as a missing file, using the resolved
            // path.
            QueueService.queueOffer(context, ConsoleCode.CONSOLE, "js执行文件不存在：" + moduleFile);
        } catch (EvaluatorException | EcmaError | JavaScriptException e) {
            Log.d("debug", e.sourceName() + ":" + e.lineSource() + ":" + e.lineNumber() + ":" + e.getMessage());

            //创建错误类型返回对象
            HashMap<String, Object> errorMap = new HashMap<>(16);
            errorMap.put("sourceName", e.sourceName());
            errorMap.put("lineNumber", e.lineNumber());
            errorMap.put("columnNumber", e.columnNumber());
            errorMap.put("detail", e.details());
            errorMap.put("message", e.getMessage() + "\n" + e.getScriptStackTrace());
            Log.d("debug", "报错：" + e.getScriptStackTrace());
            Log.d("debug", "返回结果：" + errorMap);
            //通过广播传入worker页面的控制台进行打印; a stop interrupts the run's sleeps and waits, and is no error
            if (!scriptRunner.isStopped()) {
                QueueService.queueOffer(context, ConsoleCode.ERROR, errorMap);
            }
        } finally {
            Log.d("debug", "执行完成");
            // Cleanup order: finish the runner, release its global scope, leave the Rhino context,
            // then close Init. Init.close is skipped when the failure came before Init was built.
            scriptRunner.finish();
            engine.ScriptRunner.releaseScope(scriptRunner.globalScope);
            org.mozilla.javascript.Context.exit();
            if (init != null) {
                init.close();
            }
        }

    }


    /**
     * js脚本执行
     *
     * @param url   脚本路径 没有为空
     * @param jsStr js脚本字符串
     */
    public static void runScript(String url, String jsStr, Context context, String threadName, Scriptable scope) {
        // Inside a module, url is resolved against the module's directory, the same way as in
        // runScriptFile.
        File file = new File(url);
        engine.ScriptRunner scriptRunner = new engine.ScriptRunner();
        Log.d("debug", "线程：" + Thread.currentThread().getName());

        if (scope instanceof ModuleScope) {
            String moduleDir = ((ModuleScope) scope).getUri().toString();

            Log.d("debug", "moduleDir:" + moduleDir);
            Log.d("debug", "file:" + file);
            url = AppUtils.resolveRelativePath(new File(moduleDir.replace("file:", "")), file).toString();
        }
        // 引用后台线程池（触发其类初始化）
        ThreadPoolExecutor executor = BackgroundExecutor.executor;
        // Threads whose name contains "RalravexScript-" run as children. Any other thread starts a
        // main script, which may be refused.
        boolean isChildThread = threadName.contains("RalravexScript-");

        if (!isChildThread) {
            //主线程 使用engine直接执行
            Log.d("debug", "主线程：" + threadName);

            if (!tryStartMainScript(scriptRunner)) {
                showBusyWarning(context);
                return;
            }
            scriptRunner.isMain = true;
        } else {

            Log.d("debug", "子线程：" + threadName);

            synchronized (scriptLock) {
                childScripts.add(scriptRunner);
                addChildScript(threadName, scriptRunner);
            }

            scriptRunner.isMain = false;
        }

        ContextFactory contextFactory = new engine.JsContextFactory(context, scriptRunner);
        // Only a main run notifies FloatService, and only when its instance exists.
        if (!isChildThread) {
            FloatService floatService = FloatService.floatService;
            if (floatService != null) floatService.startScript();
        }
        org.mozilla.javascript.Context rhino = null;
        Init init = null;

        try {
            Log.d("debug", "开始执行");
            rhino = contextFactory.enterContext();
            // 配置Rhino引擎
            rhino.setInterpretedMode(true);

            scriptRunner.globalScope = rhino.initStandardObjects();
            rhino.setWrapFactory(new CustomWrapperFactory(scriptRunner, context));
            init = new Init(scriptRunner.globalScope, context, rhino, scriptRunner);


            // An empty url becomes "chrome", which then serves as source name and module URI.
            if (url == null || url.isEmpty()) {
                Log.d("debug", "chrome");
                url = "chrome";
            }
            URI uri = ScriptFiles.resolveUri(new File(url).getParent());
            Log.d("debug", "地址：" + uri);

            ModuleScope moduleScope = new ModuleScope(scriptRunner.globalScope,
                    ScriptFiles.resolveUri(url), uri);

            // The source name uses the platform separator; on Android that is "/", so the path
            // stays the same.
            String formattedPath = url.replace("/", File.separator);
            Log.d("debug", "开始执行代码：" + url);
            // The string is evaluated in the ModuleScope, with error line numbers counted from 1.
            rhino.evaluateString(moduleScope, jsStr, formattedPath, 1, null);
            Log.d("debug", "代码执行完成");
            // Queued event-loop tasks are drained before cleanup, as in runScriptFile.
            while (scriptRunner.eventLoop.hasPending()) {
                scriptRunner.eventLoop.runNext(rhino);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new WrappedException(e);
            }
        } catch (EvaluatorException | EcmaError | JavaScriptException e) {

            //创建错误类型返回对象
            HashMap<String, Object> errorMap = new HashMap<>(16);
            errorMap.put("sourceName", e.sourceName());
            errorMap.put("lineNumber", e.lineNumber());
            errorMap.put("columnNumber", e.columnNumber());
            errorMap.put("detail", e.details());
            errorMap.put("message", e.getMessage() + "\n" + e.getScriptStackTrace());
            Log.d("debug", "报错：" + e.getScriptStackTrace());
            Log.d("debug", "返回结果：" + errorMap);
            //通过广播传入worker页面的控制台进行打印; a stop interrupts the run's sleeps and waits, and is no error
            if (!scriptRunner.isStopped()) {
                QueueService.queueOffer(context, ConsoleCode.ERROR, errorMap);
            }
        } finally {
            Log.d("debug", "执行完成");
            // Cleanup follows the same order as in runScriptFile.
            scriptRunner.finish();
            engine.ScriptRunner.releaseScope(scriptRunner.globalScope);
            // context.exit 方法会解除与当前线程的 Context 对象关联，释放其占用的资源和上下文信息
            org.mozilla.javascript.Context.exit();
            if (init != null) {
                init.close();
            }

        }

    }


    /**
     * 获取子任务数量
     */
    public static int getChildScriptCount() {
        // Reads the size without taking scriptLock.
        return childScripts.size();
    }


    /**
     * Reports a refused main run. The warning is always logged; with a non-null context it is also
     * queued to the console, and a toast task is posted to the main looper.
     */
    public static void showBusyWarning(Context context) {
        Log.w("RhinoPool", "当前有主任务在执行，不能再开启新任务");
        if (context != null) {
            QueueService.queueOffer(context, ConsoleCode.CONSOLE,
                    "当前有主任务在执行，不能再开启新任务");
            new Handler(Looper.getMainLooper()).post(new ToastTask(context, 5));
        }
    }

    /**
     * The emptiness check and the add share one scriptLock hold, so two concurrent calls cannot
     * both find the list empty.
     */
    public static boolean tryStartMainScript(engine.ScriptRunner scriptRunner) {
        synchronized (scriptLock) {
            if (mainScripts.isEmpty()) {
                mainScripts.add(scriptRunner);
                return true;
            }
        }
        return false;
    }

    /**
     * Links a child to its parent by thread name. Main runs are searched first, then child runs,
     * and the first match wins. With no match the child stays in childScripts only and is not
     * linked to any parent. Both callers hold scriptLock.
     */
    public static void addChildScript(String threadName, engine.ScriptRunner scriptRunner) {
        for (engine.ScriptRunner runner : mainScripts) {
            if (runner.getThreadName().equals(threadName)) {
                runner.children.add(scriptRunner);
                return;
            }
        }
        for (engine.ScriptRunner runner : childScripts) {
            if (runner.getThreadName().equals(threadName)) {
                runner.children.add(scriptRunner);
                break;
            }
        }
    }
}

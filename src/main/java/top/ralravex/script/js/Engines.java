/*
 * Exposes a script-callable Engines object that launches script files or source strings on a
 * background executor, and that stops or counts running scripts. init builds one instance,
 * registers its six methods through Rhino's lazy prototype map, and defines it on the scope as a
 * non-enumerable property named Engines. Script calls reach execIdCall, which switches on the
 * method id assigned in findPrototypeId and initPrototypeId, so the constants and those switches
 * must stay in step. Each launch records the name of the launching thread and passes it to
 * ScriptRunner, and closeOther later compares that name with the current thread's name to choose
 * which scripts to stop.
 */
package top.ralravex.script.js;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import executor.BackgroundExecutor;
import top.ralravex.script.func.ScriptRunner;

public class Engines extends IdScriptableObject {
    private static final long serialVersionUID = 1000001L;
    /**
     * Identity tag put on each IdFunctionObject created here, so execIdCall can tell its own
     * methods from inherited ones.
     */
    private static final Object ENGINES_TAG = "Engines";
    /**
     * Method ids run from 1 to 6, with MAX_ID equal to the highest, so adding a method needs a new
     * id, a larger MAX_ID and matching cases in findPrototypeId, initPrototypeId and execIdCall.
     */
    private static final int ID_TO_SOURCE = 1, EXECUTE_SCRIPT = 2, EXECUTE_SCRIPT_STR = 3, CLOSE_ALL = 4, CLOSE_OTHER = 5, CHILD_COUNT = 6, MAX_ID = 6;


    protected Context context;

    public Engines(Context context) {
        this.context = context;
    }

    public static void init(Context cx, Scriptable scope, boolean sealed) {
        Engines obj = new Engines(cx);

        // Ids from 1 to MAX_ID become lazily created prototype methods, each built by
        // initPrototypeId on first lookup.
        obj.activatePrototypeMap(MAX_ID);
        obj.setPrototype(getObjectPrototype(scope));
        obj.setParentScope(scope);
        if (sealed) {
            // Sealing after setup stops scripts from adding, removing or changing the object's
            // properties.
            obj.sealObject();
        }
        // DONTENUM hides Engines from for-in enumeration of the scope.
        ScriptableObject.defineProperty(scope, "Engines", obj, ScriptableObject.DONTENUM);
    }

    public void executeScriptStr(String path, String content) {
        if (path == null) {
            path = "/";
        }
        path = path.replaceAll("\\\\", "/");

        if (path.startsWith(File.separator)) {
            path = path.substring(1);
        }

        // Passes a null scope, unlike the script-callable overload, which forwards the caller's
        // scope.
        exec(path, content, null);
    }

    public void exec(String path, String content, Scriptable scope) {
        // Read here on the caller's thread, because inside the background task the current thread
        // is the executor's.
        String threadName = Thread.currentThread().getName();
        BackgroundExecutor.execute(() -> executeScriptText(path, content, threadName, scope));
    }

    void executeScriptFile(File File, boolean isMain, String threadName, Scriptable scope) {
        try {

            ScriptRunner.runScriptFile(File, context, isMain, threadName, scope);
            Log.d("debug", "线程ID：" + Thread.currentThread().getName());
        } catch (Throwable e) {
            Log.e("Engines", "executeScript failed", e);
        }
    }

    void executeScriptText(String path, String content, String threadName, Scriptable scope) {
        try {
            ScriptRunner.runScript(path, content, context, threadName, scope);
        } catch (Throwable e) {
            Log.e("Engines", "executeScriptStr failed", e);
        }
    }

    public void exec(File File, boolean isMain, Scriptable scope) {
        String threadName = Thread.currentThread().getName();
        BackgroundExecutor.execute(() -> executeScriptFile(File, isMain, threadName, scope));
    }

    public void executeScriptStr(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Exactly two arguments, path then source, are required, and each is converted with
        // toString.
        if (args == null || args.length != 2) {
            throw new IllegalStateException("参数不正确");
        }
        String path = args[0].toString();
        String scriptStr = args[1].toString();
        exec(path, scriptStr, scope);
    }

    public int childScriptCount() {
        return ScriptRunner.getChildScriptCount();
    }

    public void closeAll() {
        ScriptRunner.stopScripts(false);
    }

    public void closeOther() {
        // Both lists are walked only while holding ScriptRunner.scriptLock.
        ArrayList<engine.ScriptRunner> mainScript = ScriptRunner.mainScripts;
        ArrayList<engine.ScriptRunner> childScript = ScriptRunner.childScripts;
        String threadName = Thread.currentThread().getName();
        // 停止由当前线程启动的脚本
        synchronized (ScriptRunner.scriptLock) {
            for (engine.ScriptRunner scriptTask : mainScript) {
                // Matches scripts whose recorded launching thread has the same name as the current
                // thread, as captured by exec.
                if (scriptTask.getThreadName().equals(threadName)) {
                    scriptTask.stop(false);
                }
            }
            for (engine.ScriptRunner scriptTask : childScript) {
                if (scriptTask.getThreadName().equals(threadName)) {
                    scriptTask.stop(false);
                }
            }
        }
    }

    @Override
    public String getClassName() {
        return "Engines";
    }

    @Override
    public void initPrototypeId(int id) {
        // Rejects ids above MAX_ID before the switch, whose default also rejects zero and
        // negatives.
        if (id > MAX_ID) {
            throw new IllegalStateException(String.valueOf(id));
        }
        Log.d("debug", "initPrototypeId:" + id);

        String s;
        switch (id) {
            case ID_TO_SOURCE:
                s = "toSource";
                break;
            case EXECUTE_SCRIPT:
                s = "executeScript";
                break;
            case EXECUTE_SCRIPT_STR:
                s = "executeScriptStr";
                break;
            case CLOSE_ALL:
                s = "closeAll";
                break;
            case CLOSE_OTHER:
                s = "closeOther";
                break;
            case CHILD_COUNT:
                s = "childScriptCount";
                break;
            default:
                throw new IllegalStateException(String.valueOf(id));
        }

        Log.d("debug", "初始化：" + id + ":" + s + ":" + id);

        // The fourth argument is the function's declared arity, here the same number as the id.
        initPrototypeMethod(ENGINES_TAG, id, s, id);
    }

    public void execScript(File path, boolean main) {
        exec(path, main, null);
    }

    @Override
    public int findPrototypeId(String s) {
        int id;
        switch (s) {
            case "toSource":
                id = ID_TO_SOURCE;
                break;
            case "executeScript":
                id = EXECUTE_SCRIPT;
                break;
            case "executeScriptStr":
                id = EXECUTE_SCRIPT_STR;
                break;
            case "closeAll":
                id = CLOSE_ALL;
                break;
            case "closeOther":
                id = CLOSE_OTHER;
                break;
            case "childScriptCount":
                id = CHILD_COUNT;
                break;
            default:
                // Zero tells Rhino the name is not one of these methods, so lookup falls through
                // to ordinary properties.
                id = 0;
                break;
        }

        return id;
    }

    public void executeScript(org.mozilla.javascript.Context c, Scriptable scope, Scriptable thisObj, Object[] args) {
        //判断主线程
        File file = new File(args[0].toString());
        // The script runs as a main script only when no main script is registered yet, and
        // otherwise as a child.
        if (!ScriptRunner.mainScripts.isEmpty()) {
            exec(file, false, scope);
        } else {
            exec(file, true, scope);
        }
    }

    @Override
    public Object execIdCall(IdFunctionObject f, org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calls from functions tagged elsewhere go to the superclass.
        if (!f.hasTag(ENGINES_TAG)) {
            return super.execIdCall(f, cx, scope, thisObj, args);
        }
        int methodId = f.methodId();
        Log.d("debug", "methodId" + methodId);
        switch (methodId) {
            case ID_TO_SOURCE:
                return "Engines";
            case EXECUTE_SCRIPT:
                executeScript(cx, scope, thisObj, args);
                return Undefined.instance;
            case EXECUTE_SCRIPT_STR:
                executeScriptStr(cx, scope, thisObj, args);
                return Undefined.instance;
            case CLOSE_ALL:
                closeAll();
                return Undefined.instance;
            case CLOSE_OTHER:
                closeOther();
                return Undefined.instance;
            case CHILD_COUNT:
                // The int count is returned boxed as the script's result, while the other action
                // cases return undefined.
                return childScriptCount();
        }

        // Reached only by a tagged function whose method id is outside 1 to 6.
        throw new IllegalStateException(String.valueOf(methodId));
    }

}

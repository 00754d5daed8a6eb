/*
 * Lets scripts create and control Java threads that run script code. create wraps the script value
 * in a LogShareRunnable and puts it on a new thread that is not started; when a ScriptRunner is
 * present it also installs a CrashHandler and adds the thread to the runner's thread list, and the
 * caller starts it through the returned ThreadWrapper. runJavaRunnable runs a script value on the
 * current thread: it enters a Rhino Context, installs CustomWrapperFactory, calls the value in the
 * shared scope and sends any Exception to the console queue.
 */
package top.ralravex.script.js;

import android.content.Context;
import android.util.Log;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import app.callbacks.CrashHandler;
import engine.ScriptRunner;
import top.ralravex.script.js.factory.CustomWrapperFactory;
import top.ralravex.script.service.ConsoleCode;
import top.ralravex.script.service.QueueService;

public class Threads {
    private final org.mozilla.javascript.Context jsContext;
    private final Scriptable scope;
    private final Context context;
    /**
     * May be null, in which case created threads are neither tracked nor given a CrashHandler.
     */
    private final ScriptRunner script;
  private static final String TAG = "Threads";

    public Threads(Context context, org.mozilla.javascript.Context jsContext, Scriptable scope, ScriptRunner script) {
        this.context = context;
        this.jsContext = jsContext;
        this.scope = scope;
        this.script = script;
    }

    public ThreadWrapper create(Object runnable) {
        // Only null is rejected here; a value of an unsupported type fails later, when the thread
        // runs.
        if (runnable == null) {
            throw new IllegalArgumentException("runnable 参数不能为空");
        }

        Runnable javaRunnable = createJavaRunnable(runnable);
        // The thread is not started here; the script must call start on the returned wrapper.
        Thread thread = new Thread(javaRunnable);

        // 设置未捕获异常处理器
        if (script != null) {
            //设置异常处理器
            thread.setUncaughtExceptionHandler(new CrashHandler(context, 1));
            // 把线程添加进管理列表
           script.threads.add(thread);
        }

        return new ThreadWrapper(thread,context);
    }

    private Runnable createJavaRunnable(Object jsRunnable) {
        return new LogShareRunnable(2, this, jsRunnable);
    }

    /**
     * A thin delegate that gives scripts a limited thread API, with getThread still exposing the
     * underlying Thread.
     */
    public static class ThreadWrapper {
        private final Thread thread;
        private final Context context;

        public ThreadWrapper(Thread thread, Context context) {
            this.thread = thread;
            this.context = context;
        }
        
        public void join() throws InterruptedException {
            thread.join();
        }
        
        public void join(long millis) throws InterruptedException {
            thread.join(millis);
        }
    
        public String getName() {
            return thread.getName();
        }

        public int getPriority() {
            return thread.getPriority();
        }

        public Thread getThread() {
            return thread;
        }

        public void interrupt() {
            thread.interrupt();
        }

        public boolean isAlive() {
            return thread.isAlive();
        }

        public boolean isInterrupted() {
            return thread.isInterrupted();
        }
        
        public void setName(String name) {
            thread.setName(name);
        }

        public void setPriority(int priority) {
            thread.setPriority(priority);
        }
        
        /**
         * A Thread can start only once, so a second call throws IllegalThreadStateException.
         */
        public void start() {
            thread.start();
        }
    }
    
    public static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }


    
    public static void yield() {
        Thread.yield();
    }

    public ThreadWrapper currentThread() {
        // Each call builds a new wrapper, so two calls give distinct wrapper objects for the same
        // thread.
        Thread t = Thread.currentThread();
        return new ThreadWrapper(t, context);
    }

    public static void runJavaRunnable(Threads threads, Object jsRunnable) {
        try {
            // A Rhino Context is bound to one thread, so the running thread enters its own, and
            // the finally block pairs exit with this enter.
            org.mozilla.javascript.Context context = org.mozilla.javascript.Context.enter();
            // Set on this thread's context so Java values handed to script code here are wrapped
            // by CustomWrapperFactory.
            context.setWrapFactory(new CustomWrapperFactory(threads.script, threads.context));

            try {
                Scriptable threadScope = threads.scope;
                
                // Function is tested first because a Function is also a Scriptable and a Callable,
                // so a function that carries a run property is called itself and its run is
                // ignored.
                if (jsRunnable instanceof  Function) {
                    Function jsFunc = (Function) jsRunnable;
                    jsFunc.call(context, threadScope, threadScope, new Object[]{});
                } else if (jsRunnable instanceof Scriptable) {
                    Scriptable scriptableObj = (Scriptable) jsRunnable;
                    Object runMethod = scriptableObj.get("run", scriptableObj);
                    if (runMethod instanceof Function) {
                        Function runFunc = (Function) runMethod;
                        // The object is passed as thisObj, so this inside run refers to that
                        // object.
                        runFunc.call(context, threadScope, scriptableObj, new Object[]{});
                    } else {
                        throw new RuntimeException("对象必须包含 run 方法");
                    }
                } else if (jsRunnable instanceof Callable) {
                    Callable jsCallable = (Callable) jsRunnable;
                    jsCallable.call(context, threadScope, threadScope, new Object[]{});
                } else {
                    throw new RuntimeException("runnable 必须是函数或包含 run 方法的对象");
                }
            } finally {
                org.mozilla.javascript.Context.exit();
            }

        } catch (Exception e) {
           // Only Exception is caught here; an Error escapes to the thread's uncaught exception
           // handler. A null message appears as "null" in the text.
           final String err = "线程执行异常："+ e.getMessage();
            Log.e(TAG,err,e);
            QueueService.queueOffer(threads.context, ConsoleCode.ERROR, err);
        }
    }
    
}

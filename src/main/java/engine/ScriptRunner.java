package engine;

import org.mozilla.javascript.Scriptable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import top.ralravex.script.js.Events;
import top.ralravex.script.js.Intent;
import top.ralravex.script.js.Sensors;
import top.ralravex.script.js.SocketIoClient;
import top.ralravex.script.service.FloatService;

/**
 * One script run: its global scope, event loop, the threads and child scripts it started. It is
 * made on the thread that runs the script, and func.ScriptRunner keeps it in its lists until
 * finish(). stop() ends the run from any thread: JsContextFactory stops the script at its next
 * instructions, and the event loop, threads and children are ended too.
 */
public class ScriptRunner {
    public boolean isMain;
    public Scriptable globalScope;
    public final List<ScriptRunner> children = new CopyOnWriteArrayList<>();
    public final List<Thread> threads = new CopyOnWriteArrayList<>();
    public final EventLoopManager eventLoop = new EventLoopManager();

    private final Thread thread;
    private final String threadName;
    private volatile boolean stopped;
    private volatile boolean finished;
    private SocketIoClient socketIoClient;

    public ScriptRunner() {
        thread = Thread.currentThread();
        threadName = thread.getName();
    }

    public String getThreadName() {
        return threadName;
    }

    public EventLoopManager getEventLoopManager() {
        return eventLoop;
    }

    public void setSocketIoClient(SocketIoClient socketIoClient) {
        this.socketIoClient = socketIoClient;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stop(true);
    }

    /**
     * Stops this run; with stopChildren the scripts it started stop as well.
     */
    public void stop(boolean stopChildren) {
        stopped = true;
        eventLoop.cancelAll();
        for (Thread t : threads) {
            t.interrupt();
        }
        if (stopChildren) {
            for (ScriptRunner child : children) {
                child.stop(true);
            }
        }
        // Wakes a script that sleeps or waits; once finished the thread serves other work.
        if (!finished && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    /**
     * Called when the script's thread leaves the run: ends what the run still holds and takes the
     * runner out of func.ScriptRunner's lists. A main run also resets the floating ball and sends
     * script_stop.
     */
    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        eventLoop.cancelAll();
        // Threads the script started may outlive its code; only stop() interrupts them.
        threads.clear();
        if (socketIoClient != null) {
            socketIoClient.closeAll();
        }
        synchronized (top.ralravex.script.func.ScriptRunner.scriptLock) {
            top.ralravex.script.func.ScriptRunner.mainScripts.remove(this);
            top.ralravex.script.func.ScriptRunner.childScripts.remove(this);
            for (ScriptRunner runner : top.ralravex.script.func.ScriptRunner.mainScripts) {
                runner.children.remove(this);
            }
            for (ScriptRunner runner : top.ralravex.script.func.ScriptRunner.childScripts) {
                runner.children.remove(this);
            }
        }
        if (isMain) {
            Events.dispatchScriptStop();
            FloatService floatService = FloatService.floatService;
            if (floatService != null) {
                floatService.stopRotationAnimator(true);
            }
        }
        if (top.ralravex.script.func.ScriptRunner.mainScripts.isEmpty()
                && top.ralravex.script.func.ScriptRunner.childScripts.isEmpty()) {
            // The last run ended: receivers and sensors that scripts registered are released.
            Intent.closeAll();
            Sensors.closeAll();
        }
        // A stop that came while the script ran leaves the interrupt flag on this pooled thread.
        if (thread == Thread.currentThread()) {
            Thread.interrupted();
        }
    }

    /** Drops the event listeners that scripts of this scope registered. */
    public static void releaseScope(Scriptable scope) {
        if (scope != null) {
            Events.closeFor(scope);
        }
    }
}

package app.callbacks;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import top.ralravex.script.service.ConsoleCode;
import top.ralravex.script.service.QueueService;

/**
 * Uncaught-exception handler. Mode 0 is the app's default handler: it logs the crash and the
 * console gets it, then the handler that was in place before it (the one MyApplication also keeps
 * as defaultCrashHandler) ends the process as usual. Mode 1 is set on threads that scripts start: the error goes to the
 * script console and the app keeps running.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private final Context context;
    private final int mode;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        // Made before it is installed, so this is still the handler it replaces.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        Log.e(TAG, "线程 " + thread.getName() + " 异常：" + e.getMessage(), e);

        HashMap<String, Object> error = new HashMap<>(8);
        error.put("thread", thread.getName());
        error.put("message", e + "\n" + trace);
        try {
            QueueService.queueOffer(context, ConsoleCode.ERROR, error);
        } catch (Exception ignored) {
            // The console may not be ready this early; the log above still holds the crash.
        }

        if (mode == 0 && previous != null && previous != this) {
            previous.uncaughtException(thread, e);
        }
    }
}

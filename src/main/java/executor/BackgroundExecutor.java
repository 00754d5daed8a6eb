package executor;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared background pool. Scripts, network requests and long-running loops all run
 * here, so a new thread is started whenever none is idle. Threads are named "RalravexScript-N":
 * func.ScriptRunner.runScript treats a script launched from such a thread as a child script.
 */
public final class BackgroundExecutor {
    private static final AtomicInteger threadCount = new AtomicInteger(1);

    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "RalravexScript-" + threadCount.getAndIncrement());
        }
    });

    private BackgroundExecutor() {
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}

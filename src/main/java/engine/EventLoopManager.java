package engine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The event loop of one script run: timer tasks ordered by due time. Any thread may schedule or
 * cancel; the tasks run on the runner's own thread, either one by one with runNext (the script
 * thread waits for the next due task) or in batches with runDueTasks (a page thread polls).
 */
public class EventLoopManager {
    private static final class Task implements Comparable<Task> {
        final int id;
        final long seq;
        long due;
        final long period;
        final Function callback;
        final Scriptable scope;
        final Object[] args;

        Task(int id, long seq, long due, long period, Function callback, Scriptable scope, Object[] args) {
            this.id = id;
            this.seq = seq;
            this.due = due;
            this.period = period;
            this.callback = callback;
            this.scope = scope;
            this.args = args;
        }

        @Override
        public int compareTo(Task o) {
            // Equal due times keep the order in which they were scheduled.
            int c = Long.compare(due, o.due);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private long seq;
    private boolean closed;

    /**
     * Schedules callback after delayMs; with periodMs > 0 it repeats at that period until
     * cancelled. Returns the id for cancel, or 0 once the loop is closed.
     */
    public synchronized int schedule(Function callback, Scriptable scope, Object[] args, long delayMs, long periodMs) {
        if (closed) {
            return 0;
        }
        int id = nextId.getAndIncrement();
        queue.add(new Task(id, seq++, now() + Math.max(0, delayMs), periodMs, callback, scope, args));
        notifyAll();
        return id;
    }

    public synchronized void cancel(int id) {
        queue.removeIf(task -> task.id == id);
        notifyAll();
    }

    /** Drops every task and refuses new ones; a thread waiting in runNext returns. */
    public synchronized void cancelAll() {
        closed = true;
        queue.clear();
        notifyAll();
    }

    public synchronized boolean hasPending() {
        return !closed && !queue.isEmpty();
    }

    public boolean hasPendingTasks() {
        return hasPending();
    }

    /**
     * Waits until the earliest task is due, then runs it on the calling thread. Returns at once
     * when nothing is pending or the wait is interrupted.
     */
    public void runNext(Context cx) {
        Task task;
        synchronized (this) {
            while (true) {
                if (closed || queue.isEmpty()) {
                    return;
                }
                long wait = queue.peek().due - now();
                if (wait <= 0) {
                    task = takeHead();
                    break;
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        run(cx, task);
    }

    /** Runs every task that is due now, without waiting. */
    public void runDueTasks(Context cx) {
        long until = now();
        while (true) {
            Task task;
            synchronized (this) {
                if (closed || queue.isEmpty() || queue.peek().due > until) {
                    return;
                }
                task = takeHead();
            }
            run(cx, task);
        }
    }

    private Task takeHead() {
        Task task = queue.poll();
        if (task.period > 0) {
            // An interval goes back in before it runs, so clearInterval inside it removes it.
            queue.add(new Task(task.id, seq++, Math.max(task.due + task.period, now()), task.period, task.callback, task.scope, task.args));
        }
        return task;
    }

    private void run(Context cx, Task task) {
        task.callback.call(cx, task.scope, task.scope, task.args);
        // Promise reactions queued by the callback run before the next task.
        cx.processMicrotasks();
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }
}

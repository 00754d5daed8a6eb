/*
 * Runnable over LogActivity with two behaviours. Mode 0 counts the logs and loads a page forward
 * toward a target clamped into range. Mode 1 and every other value both call scrollToPosition with
 * count + 1 as the second argument.
 */
package app.panel;

import java.util.concurrent.ExecutorService;

import top.ralravex.script.ui.home.LogActivity;

public final class LogScrollRunnable implements Runnable {
    public final int mode;
    public final LogActivity activity;
    public final int count;
    public final int position;

    public LogScrollRunnable(LogActivity logActivity, int position, int count, int mode) {
        this.mode = mode;
        this.activity = logActivity;
        this.position = position;
        this.count = count;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int position = this.position;
        LogActivity logActivity = this.activity;
        int count = this.count;
        switch (this.mode) {
            case 0: {
                ExecutorService executorService = LogActivity.executor;
                int countLogs = logActivity.countLogs();
                // Clamps position into 0..countLogs-1. For example, position 900 with 500 logs
                // targets 499, and with no logs the target is 0. The last argument false loads
                // forward, not in reverse.
                logActivity.loadPage(count, countLogs, Math.max(0, Math.min(position, Math.max(0, countLogs - 1))), false);
                return;
            }
            case 1: {
                ExecutorService executorService = LogActivity.executor;
                // The second argument is count plus one, so count 4 passes 5.
                logActivity.scrollToPosition(position, count + 1);
                return;
            }
            default: {
                ExecutorService executorService = LogActivity.executor;
                logActivity.scrollToPosition(position, count + 1);
                return;
            }
        }
    }
}

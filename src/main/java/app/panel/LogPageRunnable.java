/*
 * Runnable with two modes over LogActivity. Mode 0 counts the logs and loads the page in reverse,
 * targeting the last entry. Any other mode scrolls to the given position with a zero offset, and
 * LogPageLoader posts this second mode after a reverse load.
 */
package app.panel;

import java.util.concurrent.ExecutorService;

import top.ralravex.script.ui.home.LogActivity;

public final class LogPageRunnable implements Runnable {
    public final int mode;
    public final LogActivity activity;
    public final int page;

    public LogPageRunnable(LogActivity logActivity, int page, int mode) {
        this.mode = mode;
        this.activity = logActivity;
        this.page = page;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int page = this.page;
        LogActivity logActivity = this.activity;
        switch (this.mode) {
            case 0: {
                ExecutorService executorService = LogActivity.executor;
                int countLogs = logActivity.countLogs();
                // The target is countLogs - 1 clamped at 0, so an empty log targets index 0.
                logActivity.loadPage(page, countLogs, Math.max(0, countLogs - 1), true);
                return;
            }
            default: {
                ExecutorService executorService = LogActivity.executor;
                logActivity.scrollToPosition(page, 0);
                return;
            }
        }
    }
}

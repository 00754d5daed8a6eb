package app.report;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores each reported event in the event log file (BackgroundTask 0) instead of sending it, so
 * that EventReporter can send it later.
 */
public final class FileReporter extends ReportSender {
    /**
     * One thread for every write and read of the event file, so a read never sees half an event.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final Context context;

    public FileReporter(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
        enabled = true;
    }

    @Override
    public void report(String eventName, Map params) {
        if (closeReport || !enabled) return;
        executor.execute(new BackgroundTask(0, this, eventName, params));
    }
}

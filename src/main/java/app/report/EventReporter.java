package app.report;

import android.content.Context;

import java.util.Map;

/**
 * Sends the events stored in the event log file through a sender (TaskRunnable 0 reads and deletes
 * the file, then calls reportEvent once per event).
 */
public final class EventReporter {
    public final Context context;
    public final ReportSender sender;

    public EventReporter(Context context, ReportSender sender) {
        this.context = context == null ? null : context.getApplicationContext();
        this.sender = sender;
    }

    public void reportEvent(String eventCode, Map<String, String> params) {
        sender.report(eventCode, params);
    }

    /**
     * Queued behind the pending writes of FileReporter, so every event stored before this call is
     * sent.
     */
    public void flush() {
        FileReporter.executor.execute(new TaskRunnable(this, 0));
    }
}

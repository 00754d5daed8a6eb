package app.logs;

/**
 * The event log that FileReporter appends to and EventReporter reads back: one file in the app's
 * external cache dir.
 */
public final class EventLogFiles {
    public static final String fileName = "event_log.txt";

    private EventLogFiles() {
    }
}

package top.ralravex.script.service;

/**
 * Message codes for QueueService.queueOffer: the "code" of each queued log line.
 */
public final class ConsoleCode {
    /** A console line printed by a script or the runner. */
    public static final int CONSOLE = 1;
    /** A script error (message text, or a map with sourceName, lineNumber and message). */
    public static final int ERROR = 2;

    private ConsoleCode() {
    }
}

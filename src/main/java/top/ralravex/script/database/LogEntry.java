package top.ralravex.script.database;

/**
 * One row of the "logs" table: a console or error line that QueueService stores and the log
 * screen pages through. The timestamp is the moment the entry is created (milliseconds).
 */
public class LogEntry {
    public long id;
    public long timestamp = System.currentTimeMillis();
    public String level;
    public String tag;
    public String message;
}

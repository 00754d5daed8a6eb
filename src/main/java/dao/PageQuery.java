package dao;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;
import top.ralravex.script.database.LogEntry;

/**
 * One window of the log: up to PAGE_SIZE rows in id order, starting at row offset.
 */
public final class PageQuery implements Function1<SQLiteConnection, Object> {
    public static final int PAGE_SIZE = 300;

    public final int offset;

    public PageQuery(int offset) {
        this.offset = offset;
    }

    @Override
    public Object invoke(SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare("SELECT id, timestamp, level, tag, message FROM logs ORDER BY id ASC LIMIT ? OFFSET ?");
        try {
            statement.bindLong(1, PAGE_SIZE);
            statement.bindLong(2, offset);
            return readRows(statement);
        } finally {
            statement.close();
        }
    }

    /**
     * Maps the rows of a statement that selects id, timestamp, level, tag and message, in that
     * order.
     */
    public static List<LogEntry> readRows(SQLiteStatement statement) {
        List<LogEntry> rows = new ArrayList<>();
        while (statement.step()) {
            LogEntry entry = new LogEntry();
            entry.id = statement.getLong(0);
            entry.timestamp = statement.getLong(1);
            entry.level = statement.isNull(2) ? null : statement.getText(2);
            entry.tag = statement.isNull(3) ? null : statement.getText(3);
            entry.message = statement.isNull(4) ? null : statement.getText(4);
            rows.add(entry);
        }
        return rows;
    }
}

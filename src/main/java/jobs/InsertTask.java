package jobs;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.functions.Function1;

/**
 * Counts the log rows whose message matches a LIKE pattern (the log screen's search count, kind 8).
 */
public final class InsertTask implements Function1<SQLiteConnection, Object> {
    public final String pattern;
    public final int kind;

    public InsertTask(String pattern, int kind) {
        this.pattern = pattern;
        this.kind = kind;
    }

    @Override
    public Object invoke(SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare("SELECT COUNT(*) FROM logs WHERE message LIKE ?");
        try {
            statement.bindText(1, pattern);
            return statement.step() ? (int) statement.getLong(0) : 0;
        } finally {
            statement.close();
        }
    }
}

package dao;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.functions.Function1;

/**
 * One window of the rows whose message matches a LIKE pattern, in id order, starting at the
 * offset-th match.
 */
public final class SearchPageQuery implements Function1<SQLiteConnection, Object> {
    public final String pattern;
    public final int offset;

    public SearchPageQuery(String pattern, int offset) {
        this.pattern = pattern;
        this.offset = offset;
    }

    @Override
    public Object invoke(SQLiteConnection connection) {
        SQLiteStatement statement = connection.prepare("SELECT id, timestamp, level, tag, message FROM logs WHERE message LIKE ? ORDER BY id ASC LIMIT ? OFFSET ?");
        try {
            statement.bindText(1, pattern);
            statement.bindLong(2, PageQuery.PAGE_SIZE);
            statement.bindLong(3, offset);
            return PageQuery.readRows(statement);
        } finally {
            statement.close();
        }
    }
}

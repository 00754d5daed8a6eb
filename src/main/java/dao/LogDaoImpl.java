package dao;

import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import app.platform.serializers.DispatchFunction;
import top.ralravex.script.database.LogEntry;

/**
 * The implementation that Room's code generator would write for {@link LogDao}.
 */
public final class LogDaoImpl implements LogDao {

    public final RoomDatabase db;

    public final EntityInsertAdapter<LogEntry> insertAdapter = new EntityInsertAdapter<LogEntry>() {
        @Override
        protected String createQuery() {
            return "INSERT OR ABORT INTO `logs` (`id`,`timestamp`,`level`,`tag`,`message`) VALUES (nullif(?, 0),?,?,?,?)";
        }

        @Override
        protected void bind(SQLiteStatement statement, LogEntry entity) {
            statement.bindLong(1, entity.id);
            statement.bindLong(2, entity.timestamp);
            bindText(statement, 3, entity.level);
            bindText(statement, 4, entity.tag);
            bindText(statement, 5, entity.message);
        }
    };

    public LogDaoImpl(RoomDatabase db) {
        this.db = db;
    }

    private static void bindText(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindText(index, value);
        }
    }

    @Override
    public int getTotalCount() {
        // Kind 16 is the count block: SELECT COUNT(*) FROM logs.
        return (Integer) DBUtil.performBlocking(db, true, false, new DispatchFunction(16));
    }
}

package dbtask;

import androidx.sqlite.SQLiteConnection;

import dao.LogDaoImpl;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import top.ralravex.script.database.LogEntry;

/**
 * Writes one log entry through the DAO's insert adapter, on the connection that Room hands in
 * (QueueService runs it with DBUtil.performBlocking).
 */
public final class InsertTask implements Function1<SQLiteConnection, Object> {
    public final LogDaoImpl dao;
    public final LogEntry entry;

    public InsertTask(LogDaoImpl dao, LogEntry entry) {
        this.dao = dao;
        this.entry = entry;
    }

    @Override
    public Object invoke(SQLiteConnection connection) {
        dao.insertAdapter.insert(connection, entry);
        return Unit.INSTANCE;
    }
}

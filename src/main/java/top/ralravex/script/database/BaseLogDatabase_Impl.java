package top.ralravex.script.database;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.RoomOpenDelegateMarker;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import dao.LogDao;
import dao.LogDaoImpl;

/**
 * The implementation that Room's code generator would write for {@link BaseLogDatabase}: schema
 * version 1 with the one table "logs".
 */
public final class BaseLogDatabase_Impl extends BaseLogDatabase {

    private static final String CREATE_LOGS = "CREATE TABLE IF NOT EXISTS `logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + "`timestamp` INTEGER NOT NULL, `level` TEXT, `tag` TEXT, `message` TEXT)";
    private static final String IDENTITY_HASH = "9d1c2f8a0b7e4c35a6f1e2d3c4b5a697";

    private volatile LogDao logDao;

    @Override
    protected RoomOpenDelegateMarker createOpenDelegate() {
        return new RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            @Override
            public void createAllTables(SQLiteConnection connection) {
                // Room's connection manager writes room_master_table and the identity itself.
                SQLite.execSQL(connection, CREATE_LOGS);
            }

            @Override
            public void dropAllTables(SQLiteConnection connection) {
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `logs`");
            }

            @Override
            public void onCreate(SQLiteConnection connection) {
            }

            @Override
            public void onOpen(SQLiteConnection connection) {
                internalInitInvalidationTracker(connection);
            }

            @Override
            public void onPreMigrate(SQLiteConnection connection) {
            }

            @Override
            public void onPostMigrate(SQLiteConnection connection) {
            }

            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
                // The table must hold the five columns that the entity maps.
                Set<String> found = new HashSet<>();
                SQLiteStatement statement = connection.prepare("PRAGMA table_info(`logs`)");
                try {
                    while (statement.step()) {
                        found.add(statement.getText(1));
                    }
                } finally {
                    statement.close();
                }
                for (String column : new String[] {"id", "timestamp", "level", "tag", "message"}) {
                    if (!found.contains(column)) {
                        return new RoomOpenDelegate.ValidationResult(false, "logs(top.ralravex.script.database.LogEntry).\n Expected column " + column + ", found " + found);
                    }
                }
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "logs");
    }

    @Override
    public void clearAllTables() {
        performClear(false, "logs");
    }

    @Override
    public LogDao logDao() {
        if (logDao != null) {
            return logDao;
        }
        synchronized (this) {
            if (logDao == null) {
                logDao = new LogDaoImpl(this);
            }
            return logDao;
        }
    }
}

/*
 * Opens a SQLite connection through the driver held in the preferences' factory, then prepares it
 * for Room. Once the manager is marked opened, each new connection gets its synchronous mode, is
 * validated and is handed to the open delegate. Before that, the connection is used to create all
 * tables, with the initializing flag set so that a reentrant open fails.
 */
package app.database;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteDriver;
import androidx.room.BaseRoomConnectionManager;
import androidx.room.RoomDatabase.JournalMode;
import androidx.sqlite.SQLite;

import kotlin.jvm.functions.Function0;

public final class DatabaseOpener implements Function0 {
    public final BaseRoomConnectionManager database;
    public final MutablePreferences preferences;
    public final String name;

    public DatabaseOpener(BaseRoomConnectionManager roomDatabase, MutablePreferences mutablePreferences, String str) {
        this.database = roomDatabase;
        this.preferences = mutablePreferences;
        this.name = str;
    }

    @Override
    public final Object invoke() {
        BaseRoomConnectionManager roomDatabase = this.database;
        // The flag is set only while createAllTables runs, so this fires when a callback during
        // table creation tries to open another connection.
        if (roomDatabase.initializing) {
            throw new IllegalStateException("Recursive database initialization detected. Did you try to use the database instance during initialization? Maybe in one of the callbacks?");
        }
        SQLiteConnection open = ((SQLiteDriver) this.preferences.factory).open(this.name);
        if (roomDatabase.opened) {
            // WAL journal mode gets NORMAL sync, and every other journal mode gets FULL.
            if (roomDatabase.getConfiguration().journalMode == JournalMode.WRITE_AHEAD_LOGGING) {
                SQLite.execSQL(open, "PRAGMA synchronous = NORMAL");
            } else {
                SQLite.execSQL(open, "PRAGMA synchronous = FULL");
            }
            DatabaseSetup.validate(open);
            roomDatabase.getOpenDelegate().onOpen(open);
        } else {
            try {
                roomDatabase.initializing = true;
                DatabaseSetup.createAllTables(roomDatabase, open);
            } finally {
                roomDatabase.initializing = false;
            }
        }
        return open;
    }
}

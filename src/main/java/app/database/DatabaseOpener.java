package app.database;

import app.sqlite.SqliteDatabase;
import app.sqlite.SqliteOpenFactory;
import app.util.FontProviderUtil;

import kotlin.jvm.functions.Function0;

public final class DatabaseOpener implements Function0 {
    public final RoomDatabase database;
    public final MutablePreferences preferences;
    public final String name;

    public DatabaseOpener(RoomDatabase roomDatabase, MutablePreferences mutablePreferences, String str) {
        this.database = roomDatabase;
        this.preferences = mutablePreferences;
        this.name = str;
    }

    @Override
    public final Object invoke() {
        RoomDatabase roomDatabase = this.database;
        if (roomDatabase.initializing) {
            throw new IllegalStateException("Recursive database initialization detected. Did you try to use the database instance during initialization? Maybe in one of the callbacks?");
        }
        SqliteDatabase open = ((SqliteOpenFactory) this.preferences.factory).open(this.name);
        if (roomDatabase.opened) {
            if (roomDatabase.getConfiguration().journalMode == JournalMode.WRITE_AHEAD_LOGGING) {
                FontProviderUtil.execSql(open, "PRAGMA synchronous = NORMAL");
            } else {
                FontProviderUtil.execSql(open, "PRAGMA synchronous = FULL");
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

package app.database;

import app.sqlite.helper.SqliteOpenHelper;

public interface OpenHelperProvider {
    SqliteOpenHelper getDelegate();
}

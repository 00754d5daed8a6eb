/*
 * Exposes a SupportSQLiteOpenHelper delegate to callers that need the underlying helper.
 */
package app.database;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public interface OpenHelperProvider {
    SupportSQLiteOpenHelper getDelegate();
}

package top.ralravex.script.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dao.LogDao;

/**
 * The app's Room database "ralravexScript", which holds the script log table. One instance per
 * process; Room finds the implementation {@link BaseLogDatabase_Impl} by name.
 */
public abstract class BaseLogDatabase extends RoomDatabase {

    private static volatile BaseLogDatabase instance;

    public abstract LogDao logDao();

    public static BaseLogDatabase getInstance(Context context) {
        BaseLogDatabase db = instance;
        if (db == null) {
            synchronized (BaseLogDatabase.class) {
                db = instance;
                if (db == null) {
                    db = Room.databaseBuilder(context.getApplicationContext(), BaseLogDatabase.class, "ralravexScript").build();
                    instance = db;
                }
            }
        }
        return db;
    }
}

/*
 * A Room table observer for the given table names that holds an ActionRunnable and adds no
 * behaviour of its own.
 */
package app.database;

import androidx.room.InvalidationTracker;

public final class DatabaseObserver extends InvalidationTracker.Observer {
    public final ActionRunnable observer;

    public DatabaseObserver(ActionRunnable actionRunnable, String[] strArr) {
        super(strArr);
        this.observer = actionRunnable;
    }
}

/*
 * Holds one InsertTask passed in at construction and has no behaviour of its own.
 */
package app.database;

import app.task.InsertTask;

public final class TaskExecutorHolder {
    public final InsertTask executor;

    public TaskExecutorHolder(InsertTask insertTask) {
        this.executor = insertTask;
    }
}

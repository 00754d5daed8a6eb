package app.database;

public final class DatabaseObserver extends SubmitTask {
    public final ActionRunnable observer;

    public DatabaseObserver(ActionRunnable actionRunnable, String[] strArr) {
        super(strArr);
        this.observer = actionRunnable;
    }
}

/*
 * Runnable that opens or closes a BaseTask depending on mode, guarded by the task's state so that
 * calls in the wrong state do nothing.
 */
package app.task;

public final class StateRunnable implements Runnable {
    public final int mode;
    public final BaseTask task;

    public StateRunnable(BaseTask baseTask, int mode) {
        this.mode = mode;
        this.task = baseTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                BaseTask baseTask = this.task;
                int state = baseTask.state;
                // Opens only from state 0 or 3. The state is set to 1 before start runs, so a
                // second open request during start sees 1 and does nothing.
                if (state == 3 || state == 0) {
                    baseTask.state = 1;
                    baseTask.start();
                    return;
                }
                return;
            default:
                BaseTask closingTask = this.task;
                int currentState = closingTask.state;
                // Closes only from state 1 or 2. stop runs before the state becomes 3, and the
                // close event is emitted last, so listeners see state 3.
                if (currentState == 1 || currentState == 2) {
                    closingTask.stop();
                    closingTask.state = 3;
                    closingTask.emit("close");
                    return;
                }
                return;
        }
    }
}

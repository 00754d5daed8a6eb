/*
 * Runnable that holds a LogWindowManager and one int and, when run, passes the int to one static
 * invoke method picked by action: 0 title text size, 1 title text color, 2 background color, 3
 * text size, and any other value text color.
 */
package top.ralravex.script.js;

public final class LogWindowSingleTask implements Runnable {
    public final int action;
    public final LogWindowManager manager;
    public final int value;

    public LogWindowSingleTask(LogWindowManager manager, int value, int action) {
        this.action = action;
        this.manager = manager;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                LogWindowManager.invokeSetTitleTextSize(this.manager, this.value);
                return;
            case 1:
                LogWindowManager.invokeSetTitleTextColor(this.manager, this.value);
                return;
            case 2:
                LogWindowManager.invokeSetBackgroundColor(this.manager, this.value);
                return;
            case 3:
                LogWindowManager.invokeSetTextSize(this.manager, this.value);
                return;
            default:
                LogWindowManager.invokeSetTextColor(this.manager, this.value);
                return;
        }
    }
}

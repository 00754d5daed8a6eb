/*
 * Runnable that holds a LogWindowManager and two ints and, when run, passes both ints in order to
 * one static invoke method picked by action: 0 sets position, 1 sets button colors, and any other
 * value sets size.
 */
package top.ralravex.script.js;

public final class LogWindowPairTask implements Runnable {
    public final int action;
    public final LogWindowManager manager;
    public final int first;
    public final int second;

    public LogWindowPairTask(LogWindowManager manager, int first, int second, int action) {
        this.action = action;
        this.manager = manager;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                LogWindowManager.invokeSetPosition(this.manager, this.first, this.second);
                return;
            case 1:
                LogWindowManager.invokeSetButtonColorsInternal(this.manager, this.first, this.second);
                return;
            default:
                LogWindowManager.invokeSetSize(this.manager, this.first, this.second);
                return;
        }
    }
}

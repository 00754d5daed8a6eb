package tasks;

import org.mozilla.javascript.Callable;

import top.ralravex.script.js.floatWindow.FloatWindow;

/**
 * Runs one of two FloatWindow menu handler calls, chosen by kind:
 *   - kind=0 -> FloatWindow::setHandlerOnMenu(window, key, fn)
 *   - otherwise -> FloatWindow::setHandlerOnMenuTask(window, key, fn)
 */
public final class WindowCallTask implements Runnable {

    /**
     * Any kind other than 0, negative values included, selects setHandlerOnMenuTask.
     */
    public final int kind;
    public final FloatWindow window;
    public final String text;
    public final Callable callback;

    /**
     * Argument order differs from field order: kind comes last here.
     */
    public WindowCallTask(FloatWindow window, String text, Callable callback, int kind) {
        this.kind = kind;
        this.window = window;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // All fields are final, so every run repeats the same call with the same arguments.
        switch (kind) {
            case 0:
                FloatWindow.setHandlerOnMenu(window, text, callback);
                break;
            default:
                FloatWindow.setHandlerOnMenuTask(window, text, callback);
                break;
        }
    }
}

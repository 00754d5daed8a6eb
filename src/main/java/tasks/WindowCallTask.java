package tasks;

import org.mozilla.javascript.Callable;

import top.ralravex.script.js.floatWindow.FloatWindow;

/**
 * Sets one menu handler of a FloatWindow, through its public on(key, fn), which hands it to the
 * float menu once that menu is ready. kind 0 is a handler taken from an object of handlers, any
 * other kind one given by name.
 */
public final class WindowCallTask implements Runnable {

    /**
     * Any kind other than 0, negative values included, is a handler given by name; both go
     * through on().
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
                window.on(text, callback);
                break;
            default:
                window.on(text, callback);
                break;
        }
    }
}

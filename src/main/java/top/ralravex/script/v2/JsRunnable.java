package top.ralravex.script.v2;

/**
 * Deferred call on a page script; {@code kind} picks the callback.
 */
public final class JsRunnable implements Runnable {
    public final int kind;
    public final V2PageJs js;

    public JsRunnable(V2PageJs js, int kind) {
        this.kind = kind;
        this.js = js;
    }

    @Override
    public final void run() {
        // Kinds 2 and above destroy the page, so a new kind needs its own case before default.
        switch (kind) {
            case 0: js.drainTimers(); return;
            case 1: js.evaluateAndFlush(); return;
            default: js.shutdown(); return;
        }
    }
}

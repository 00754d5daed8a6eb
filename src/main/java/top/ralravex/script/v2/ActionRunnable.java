package top.ralravex.script.v2;

/** Runs one of the float page, live reload or tab bar actions that take no arguments. */
public final class ActionRunnable implements Runnable {
    public final int kind;

    public ActionRunnable(int kind) { this.kind = kind; }

    @Override public final void run() {
        // Kinds 0–2 map to the cases shown; any other value resets the tab bar to root.
        switch (kind) {
            case 0: FloatPageManager.closeAllOnMain(); break;
            case 1: FloatPageManager.finishGestureShieldOnMain(); break;
            case 2: V2LiveReload.flush(); break;
            default: V2TabBar.resetToRoot(); break;
        }
    }
}

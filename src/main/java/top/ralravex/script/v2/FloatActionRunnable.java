package top.ralravex.script.v2;

/** Runs one of the float page actions that take a name and a flag. */
public final class FloatActionRunnable implements Runnable {
    public final int kind; public final String name; public final boolean enabled;

    public FloatActionRunnable(int kind, String name, boolean enabled) { this.kind = kind; this.name = name; this.enabled = enabled; }

    @Override public final void run() {
        // Kind 0 sets draggable, 1 sets gesture touchable, and any other value sets touchable;
        // enabled is passed unchanged.
        switch (kind) {
            case 0: FloatPageManager.setDraggableOnMain(name, enabled); break;
            case 1: FloatPageManager.setGestureTouchableOnMain(name, enabled); break;
            default: FloatPageManager.setTouchableOnMain(name, enabled); break;
        }
    }
}

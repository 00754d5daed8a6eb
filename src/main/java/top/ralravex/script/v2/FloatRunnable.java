/*
 * Deferred float page action by name: kind 0 closes the named page, and any other kind hides it.
 */
package top.ralravex.script.v2;

public final class FloatRunnable implements Runnable {
    public final int kind; public final String name;

    public FloatRunnable(String name, int kind) { this.kind = kind; this.name = name; }

    @Override public final void run() {
        switch (kind) { case 0: FloatPageManager.closeOnMain(name); break; default: FloatPageManager.hideOnMain(name); break; }
    }
}

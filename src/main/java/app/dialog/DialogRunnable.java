package app.dialog;

import top.ralravex.script.js.floatDialogs.FloatDialogs;

public final class DialogRunnable implements Runnable {
    public final int kind;
    public final String message;

    public DialogRunnable(String message, int kind) {
        this.kind = kind;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                FloatDialogs.showLongToast(this.message);
                break;
            default:
                FloatDialogs.showToast(this.message);
                break;
        }
    }
}

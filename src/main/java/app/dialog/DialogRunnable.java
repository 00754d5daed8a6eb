package app.dialog;

import android.util.Log;

import top.ralravex.script.service.FloatService;

public final class DialogRunnable implements Runnable {
    public final int kind;
    public final String message;

    public DialogRunnable(String message, int kind) {
        this.kind = kind;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The floating toasts of FloatDialogs: kind 0 long, any other kind short. Without the
        // service there is nowhere to show them.
        FloatService floatService = FloatService.floatService;
        if (floatService == null) {
            Log.w("FloatDialogs", "toast skipped: FloatService is null, text=" + this.message);
            return;
        }
        switch (this.kind) {
            case 0:
                floatService.longToast(this.message);
                break;
            default:
                floatService.shortToast(this.message);
                break;
        }
    }
}

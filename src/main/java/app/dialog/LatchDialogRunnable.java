package app.dialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import top.ralravex.script.js.floatDialogs.FloatDialogs;

public final class LatchDialogRunnable implements Runnable {
    public final int kind;
    public final AtomicBoolean confirmed;
    public final CountDownLatch latch;

    public LatchDialogRunnable(AtomicBoolean atomicBoolean, CountDownLatch countDownLatch, int kind) {
        this.kind = kind;
        this.confirmed = atomicBoolean;
        this.latch = countDownLatch;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                FloatDialogs.acceptConfirm(this.confirmed, this.latch);
                break;
            default:
                FloatDialogs.cancelConfirm(this.confirmed, this.latch);
                break;
        }
    }
}

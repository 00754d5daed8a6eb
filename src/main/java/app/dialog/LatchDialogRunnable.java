/*
 * Records a confirm dialog's answer in a shared AtomicBoolean and releases a CountDownLatch, so a
 * waiting thread can read the answer.
 */
package app.dialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LatchDialogRunnable implements Runnable {
    public final int kind;
    public final AtomicBoolean confirmed;
    public final CountDownLatch latch;

    /**
     * The flag and the latch must be the ones the waiting thread holds; kind chooses which answer
     * is stored.
     */
    public LatchDialogRunnable(AtomicBoolean atomicBoolean, CountDownLatch countDownLatch, int kind) {
        this.kind = kind;
        this.confirmed = atomicBoolean;
        this.latch = countDownLatch;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // The confirm dialog's buttons: kind 0 accepts, any other kind cancels; both release
            // the thread waiting in FloatDialogs.confirm.
            case 0:
                this.confirmed.set(true);
                // countDown comes after set, so a thread returning from await sees the stored
                // answer.
                this.latch.countDown();
                break;
            default:
                this.confirmed.set(false);
                this.latch.countDown();
                break;
        }
    }
}

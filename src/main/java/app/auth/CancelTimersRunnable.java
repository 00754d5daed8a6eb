/*
 * Both kinds behave the same. RunOnDismissListener runs this when a dialog closes, so a countdown
 * stored in the holder array stops with the dialog.
 */
package app.auth;

import android.os.CountDownTimer;

// Cancels the timer held in the first slot and clears that slot.
public final class CancelTimersRunnable implements Runnable {
    public final int kind;
    /**
     * Only index 0 is used, so the array must have at least one element.
     */
    public final CountDownTimer[] timers;

    public CancelTimersRunnable(CountDownTimer[] timers, int kind) {
        this.kind = kind;
        this.timers = timers;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CountDownTimer timer = this.timers[0];
                // A null slot means no timer is set; a second run after clearing does nothing.
                if (timer != null) {
                    timer.cancel();
                    this.timers[0] = null;
                }
                break;
            }
            default: {
                CountDownTimer countDownTimer = this.timers[0];
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    this.timers[0] = null;
                }
                break;
            }
        }
    }
}

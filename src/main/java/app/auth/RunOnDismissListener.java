/*
 * Both kinds cast the task to CancelTimersRunnable before running it, so any other Runnable fails
 * with ClassCastException when the dialog closes. The dialog argument is ignored.
 */
package app.auth;

import android.content.DialogInterface;

// DialogInterface dismiss-listener adapter: forwards onDismiss() to the wrapped Runnable.
public final class RunOnDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Runnable task;

    public RunOnDismissListener(Runnable task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                ((CancelTimersRunnable) this.task).run();
                break;
            }
            default: {
                ((CancelTimersRunnable) this.task).run();
                break;
            }
        }
    }
}

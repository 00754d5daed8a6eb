package app.webpay;

import android.app.Dialog;

import app.util3.AppUtils;

/**
 * Type 0 shows the loading dialog, creating it once as non-cancelable. Any other type hides it.
 */
public final class DialogShowTask implements Runnable {

    public final int type;
    public final LoadingDialogHelper owner;

    public DialogShowTask(LoadingDialogHelper owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void run() {
        LoadingDialogHelper owner = this.owner;
        switch (type) {
            case 0:
                if (owner.dialog == null) {
                    (owner.dialog = new LoadingDialog(owner, owner.activity)).setCancelable(false);
                }
                try {
                    // The timeout is scheduled only when the dialog was not already showing, so
                    // repeated show calls do not stack messages.
                    if (!owner.dialog.isShowing()) {
                        owner.dialog.show();
                        // Auto-dismiss timeout
                        owner.handler.sendEmptyMessageDelayed(1, 10000L);
                    }
                } catch (Exception e) {
                    // Failures while showing are logged, not thrown.
                    AppUtils.logError(e);
                }
                break;
            default:
                Dialog dialog = owner.dialog;
                if (dialog != null && dialog.isShowing()) {
                    try {
                        // Removes the pending message 1 (10000 ms, i.e. 10 seconds) so it cannot
                        // act after this dismissal.
                        owner.handler.removeMessages(1);
                        owner.dialog.dismiss();
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }
                }
                break;
        }
    }
}

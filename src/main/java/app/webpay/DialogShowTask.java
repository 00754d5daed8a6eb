/*
 * Shows or dismisses the Dialog held in owner.a, depending on type: 0 shows it and any other value
 * dismisses it. Both paths pass exceptions to g.a instead of letting them propagate.
 */
package app.webpay;

import android.app.Dialog;

import com.alipay.sdk.m.c0.a;
import com.alipay.sdk.m.y.g;

public final class DialogShowTask implements Runnable {

    public final int type;
    public final a owner;

    public DialogShowTask(a owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void run() {
        a owner = this.owner;
        switch (type) {
            case 0:
                // The dialog is created once, on its first show, and kept for later shows and
                // dismissals. It is made non-cancelable, so the back key cannot close it.
                if (owner.a == null) {
                    (owner.a = owner.new d(owner.b)).setCancelable(false);
                }
                try {
                    if (!owner.a.isShowing()) {
                        owner.a.show();
                        // Auto-dismiss timeout
                        owner.h.sendEmptyMessageDelayed(1, 10000L);
                    }
                } catch (Exception e) {
                    g.a(e);
                }
                break;
            default:
                Dialog dialog = owner.a;
                if (dialog != null && dialog.isShowing()) {
                    try {
                        // Removing message 1 first stops the pending delayed message from firing
                        // after this dismissal.
                        owner.h.removeMessages(1);
                        owner.a.dismiss();
                    } catch (Exception e) {
                        g.a(e);
                    }
                }
                break;
        }
    }
}

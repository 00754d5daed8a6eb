/*
 * Dialog button listener whose action is chosen by a code: code 0 dismisses the dialog, and any
 * other code does nothing.
 */
package app.auth;

import android.content.DialogInterface;

public final class DismissClickListener2 implements DialogInterface.OnClickListener {
    public final int which;

    private final void noop(DialogInterface dialog, int which) {
    }

    public DismissClickListener2(int i) {
        this.which = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.which) {
            case 0:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
}

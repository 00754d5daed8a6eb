package app.auth;

import android.content.DialogInterface;

import session.DialogState;

/**
 * Clears DialogState.updateDialogShowing on every dismissal, whatever closed the dialog.
 */
public final class DismissFlagListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
        DialogState.updateDialogShowing = false;
    }
}

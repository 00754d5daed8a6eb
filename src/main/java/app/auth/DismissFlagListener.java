package app.auth;

import android.content.DialogInterface;

import state.DialogState;

/**
 * Clears DialogState.showing on every dismissal, whatever closed the dialog.
 */
public final class DismissFlagListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
        DialogState.showing = false;
    }
}

/*
 * Click listener that closes the dialog it holds. Every type dismisses it, and the default branch
 * reads HomeFragment.dateFormat first.
 */
package app.auth;

import android.view.View;

import app.account.HomeFragment;
import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;

public final class DismissClickListener implements View.OnClickListener {
    /**
     * Types 0, 1 and 2 take the same plain dismiss path; any other value goes through the default
     * branch.
     */
    public final int type;
    public final AlertDialog dialog;

    public DismissClickListener(AlertDialog dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog appDialogHandle = this.dialog;
        switch (this.type) {
            case 0:
                appDialogHandle.dismiss();
                break;
            case 1:
                appDialogHandle.dismiss();
                break;
            case 2:
                appDialogHandle.dismiss();
                break;
            default: {
                // Reading the shared formatter initializes its holder class.
                SimpleDateFormat dateFormat = HomeFragment.dateFormat;
                appDialogHandle.dismiss();
                break;
            }
        }
    }
}

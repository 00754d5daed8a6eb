/*
 * Moves the user between the login, register and reset dialogs of the auth flow. Each press closes
 * the current dialog and opens the next one for the same fragment, callback and text. The reset
 * dialog is built here: it inflates the layout, shows the dialog, and wires the send, submit,
 * close and login-link views to listeners that receive those views and the dialog. A one-slot
 * timer array is shared by the cancel task run on dismiss and the cooldown refresh task. Both can
 * therefore reach the countdown currently stored in the array.
 */
package app.auth;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.util3.AppUtils;

import top.ralravex.script.R;

/**
 * Every kind dismisses the owning dialog first. Kind 0 and any unknown kind reopen the login
 * dialog, kind 1 builds the code-and-password dialog, and kind 2 shows the register dialog.
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;
    public final Fragment fragment;
    public final Runnable callback;
    public final String text;

    /**
     * Always builds a kind-2 listener, so a press opens the register dialog.
     */
    public DialogButtonListener(AlertDialog dialog, Fragment fragment, Runnable callback, String text) {
        this.kind = 2;
        this.dialog = dialog;
        this.fragment = fragment;
        this.callback = callback;
        this.text = text;
    }

    /**
     * The kind picks the next dialog: 1 builds the reset dialog, 2 opens register, and 0 or any
     * other value reopens login.
     */
    public DialogButtonListener(AlertDialog dialog, Fragment fragment, String text, Runnable callback, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.fragment = fragment;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public void onClick(final View v) {
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                AppUtils.showLoginDialog(this.fragment, this.callback, this.text);
                break;
            case 1:
                this.dialog.dismiss();
                final Fragment fr = this.fragment;
                // If the fragment is detached or has no context, the old dialog is still dismissed
                // but no new one appears, so the press only closes it.
                if (fr.isAdded() && fr.getContext() != null) {
                    View layout = fr.getLayoutInflater().inflate(R.layout.dialog_auth_reset, null);
                    TextInputEditText email = layout.findViewById(R.id.auth_reset_email);
                    final TextInputEditText code = layout.findViewById(R.id.auth_reset_code);
                    final TextInputEditText pwd = layout.findViewById(R.id.auth_reset_password);
                    final MaterialButton send = layout.findViewById(R.id.auth_reset_send);
                    final MaterialButton submit = layout.findViewById(R.id.auth_reset_submit);
                    final View close = layout.findViewById(R.id.auth_reset_close);
                    final TextView loginLink = layout.findViewById(R.id.auth_link_reset_login);
                    final TextView hint = layout.findViewById(R.id.auth_reset_hint);
                    final TextView sendError = layout.findViewById(R.id.auth_reset_send_error);
                    final TextView resetError = layout.findViewById(R.id.auth_reset_error);

                    // The builder and the layout both come from the fragment, so the checks above
                    // must pass before they are used.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fr.requireContext(), 0);
                    builder.setView(layout);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    AppUtils.configureDialogWindow(dialog);
                    // One slot holds the running countdown. ctRun and refillTimer both take this
                    // array, so a timer stored by one is visible to the other.
                    CountDownTimer[] timers = new CountDownTimer[1];
                    CancelTimersRunnable ctRun = new CancelTimersRunnable(timers, 0);
                    // Every dismissal, including the close and login-link paths below, runs ctRun
                    // on the shared timer array.
                    dialog.setOnDismissListener(new RunOnDismissListener(ctRun, 0));
                    // Restores a pending cooldown on the send button
                    TaskRunnable refillTimer = new TaskRunnable(0, ctRun, fr, send, timers);
                    // Example: with 30 seconds of reset cooldown left, the send button starts
                    // disabled and a 30000 ms timer is stored in the slot; with none left, it
                    // starts enabled.
                    refillTimer.run();
                    close.setOnClickListener(new DismissClickListener(dialog, 1));
                    // Clicking the login link goes back to the login dialog with the same text and
                    // callback.
                    loginLink.setOnClickListener(new DialogButtonListener(dialog, fr, this.text, this.callback, 0));
                    // Uses the RegisterSubmitListener form whose last argument is a TaskRunnable
                    // (kind 0). That form checks only the email and receives refillTimer as its
                    // callback.
                    send.setOnClickListener(new RegisterSubmitListener(sendError, email, dialog, close,
                            loginLink, submit, send, fr, hint, refillTimer));
                    // Uses the kind-0 ResetSubmitListener form, which checks the email, a
                    // six-character code and the password before the request. The text and
                    // callback are handed on to that request.
                    submit.setOnClickListener(new ResetSubmitListener(
                            resetError, email, code, pwd, dialog, close, loginLink, send, submit, fr, this.text, this.callback));
                }
                break;
            case 2:
                this.dialog.dismiss();
                AppUtils.showRegisterDialog(this.fragment, this.callback, this.text);
                break;
            default:
                this.dialog.dismiss();
                AppUtils.showLoginDialog(this.fragment, this.callback, this.text);
                break;
        }
    }
}

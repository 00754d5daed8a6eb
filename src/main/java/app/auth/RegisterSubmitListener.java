/*
 * Validates input in an auth dialog and starts a background ActionRunnable. Kind 0 comes from the
 * constructor whose last parameter is a TaskRunnable; it checks only the email and puts the send
 * button into loading. Kind 1 checks the email and password and puts the submit button into
 * loading. In both kinds, a validation error is shown in messageView and ends the click. Otherwise
 * the dialog and the listed views are locked before the task goes to BackgroundExecutor.
 */
package app.auth;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import androidx.appcompat.app.AlertDialog;
import app.util3.AppUtils;
import app.util3.AppUtils2;
import executor.BackgroundExecutor;

public final class RegisterSubmitListener implements View.OnClickListener {
    public final int kind;
    public final TextView messageView;
    public final TextInputEditText emailInput;
    public final TextView passwordInput;
    public final AlertDialog dialog;
    public final View container;
    public final TextView errorView;
    public final TextView hintView;
    public final MaterialButton submitButton;
    public final Fragment fragment;
    public final Runnable callback;

    /**
     * Builds kind 1, where passwordInput is a real text field and callback is a plain Runnable.
     */
    public RegisterSubmitListener(TextView messageView, TextInputEditText emailInput, TextInputEditText passwordInput, AlertDialog dialog, View container, TextView errorView, TextView hintView, MaterialButton submitButton, Fragment fragment, Runnable callback) {
        this.kind = 1;
        this.messageView = messageView;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.dialog = dialog;
        this.container = container;
        this.errorView = errorView;
        this.hintView = hintView;
        this.submitButton = submitButton;
        this.fragment = fragment;
        this.callback = callback;
    }

    /**
     * In this form the passwordInput field holds the send button, which the kind-0 branch casts
     * back to MaterialButton. The reset dialog passes its login link as errorView and its submit
     * button as submitButton.
     */
    public RegisterSubmitListener(TextView messageView, TextInputEditText emailInput, AlertDialog dialog, View container, TextView errorView, MaterialButton submitButton, MaterialButton sendButton, Fragment fragment, TextView hintView, TaskRunnable callback) {
        this.kind = 0;
        this.messageView = messageView;
        this.emailInput = emailInput;
        this.dialog = dialog;
        this.container = container;
        this.errorView = errorView;
        this.submitButton = submitButton;
        this.passwordInput = sendButton;
        this.fragment = fragment;
        this.hintView = hintView;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                // Clearing the message first means a click that passes validation leaves no stale
                // error on screen.
                AppUtils.setTextOrHide(messageView, null);
                String email = AppUtils.getTrimmedText(emailInput);
                String errMsg = AppUtils2.validateEmail(email);
                if (errMsg != null) {
                    AppUtils.setTextOrHide(messageView, errMsg);
                    break;
                }
                // The dialog, container and listed views are locked before the task is queued, so
                // they are already disabled when it starts.
                AppUtils.setCancelableAndEnabled(dialog, false, container, new View[]{errorView, submitButton});
                AppUtils.setButtonLoading((MaterialButton) passwordInput, true);
                // The TaskRunnable callback goes to ActionRunnable along with the views, so the
                // task receives the cooldown refresh built by the reset dialog.
                BackgroundExecutor.execute(new ActionRunnable(fragment, email, (MaterialButton) passwordInput, dialog, container, errorView, submitButton, messageView, hintView, (TaskRunnable) callback));
                break;
            default:
                AppUtils.setTextOrHide(messageView, null);
                String normalizedEmail = AppUtils.getTrimmedText(emailInput);
                // Here passwordInput is a text field; its trimmed value is both validated and
                // sent, so surrounding spaces never reach the request.
                String normalizedPassword = AppUtils.getTrimmedText((TextInputEditText) passwordInput);
                String emailError = AppUtils2.validateEmail(normalizedEmail);
                if (emailError != null) {
                    AppUtils.setTextOrHide(messageView, emailError);
                    break;
                }
                String passwordError = AppUtils2.checkPasswordError(normalizedPassword);
                if (passwordError != null) {
                    AppUtils.setTextOrHide(messageView, passwordError);
                    break;
                }
                // This form locks hintView alongside errorView but not submitButton, which is
                // shown as loading instead.
                AppUtils.setCancelableAndEnabled(dialog, false, container, new View[]{errorView, hintView});
                AppUtils.setButtonLoading(submitButton, true);
                final Runnable cb = callback;
                // The ActionRunnable form used here takes the password and ends with 0. The kind-0
                // branch uses a form without a password.
                BackgroundExecutor.execute(new ActionRunnable(
                        fragment, normalizedEmail, normalizedPassword, submitButton,
                        dialog, container, errorView, hintView, messageView, cb, 0));
                break;
        }
    }
}

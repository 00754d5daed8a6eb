/*
 * Applies a finished registration result to the register dialog. It clears the button's loading
 * state and unlocks the dialog together with its email view, passwordView button, check box and
 * code view. Only while the fragment is still added, it then either saves the returned account,
 * closes the dialog, shows a toast and runs the optional callback, or shows the message inline.
 */
package app.auth;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import androidx.appcompat.app.AlertDialog;
import app.util3.AppUtils;
import app.util3.AppUtils2;

public final class RegisterResultTask implements Runnable {
    public final MaterialButton button;
    public final AlertDialog dialog;
    public final View view;
    public final TextView emailView;
    public final MaterialButton passwordView;
    public final MaterialCheckBox checkBox;
    public final TextView codeView;
    public final Fragment fragment;
    public final LoginResult result;
    public final TextView messageView;
    public final Runnable callback;

    public RegisterResultTask(MaterialButton button, AlertDialog dialog, View view, TextView emailView, MaterialButton passwordView, MaterialCheckBox checkBox, TextView codeView, Fragment fragment, LoginResult result, TextView messageView, Runnable callback) {
        this.button = button;
        this.dialog = dialog;
        this.view = view;
        this.emailView = emailView;
        this.passwordView = passwordView;
        this.checkBox = checkBox;
        this.codeView = codeView;
        this.fragment = fragment;
        this.result = result;
        this.messageView = messageView;
        this.callback = callback;
    }

    @Override
    public void run() {
        AppUtils.setButtonLoading(this.button, false);
        // Unlocking happens before the isAdded check, so the views are enabled again even when the
        // fragment has gone and the result is ignored.
        AppUtils.setCancelableAndEnabled(this.dialog, true, this.view, new View[]{this.emailView, this.passwordView, this.checkBox, this.codeView});
        Fragment fr = this.fragment;
        if (fr.isAdded()) {
            LoginResult r = this.result;
            String message = r.message;
            // Only success together with a non-null user counts as a registration; a success flag
            // alone falls through to the error branch.
            if (r.success && r.user != null) {
                AppUtils2.saveAccountInfo(fr.requireContext(), r.user);
                this.dialog.dismiss();
                // A null or empty server message is replaced by a fixed success text in the toast.
                AppUtils.showToast(fr, AppUtils.firstNonEmpty(message, "注册成功"));
                Runnable cb = this.callback;
                if (cb != null) {
                    cb.run();
                }
            } else {
                // A null or empty message is replaced by a fixed failure text shown in
                // messageView.
                AppUtils.setTextOrHide(this.messageView, AppUtils.firstNonEmpty(message, "注册失败"));
            }
        }
    }
}

/*
 * Applies a finished login result to the login dialog. It first clears the button's loading state
 * and unlocks the dialog with its email and password fields. After that it acts only while the
 * fragment is still added. A success with a user saves the account, closes the dialog, shows a
 * toast and runs the optional callback; anything else shows the message inline.
 */
package app.auth;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import androidx.appcompat.app.AlertDialog;
import app.util3.AppUtils;
import app.util3.AppUtils2;

public final class LoginResultTask implements Runnable {
    public final MaterialButton button;
    public final AlertDialog dialog;
    public final View view;
    public final TextView emailView;
    public final TextView passwordView;
    public final Fragment fragment;
    public final LoginResult result;
    public final TextView messageView;
    public final Runnable callback;

    public LoginResultTask(MaterialButton button, AlertDialog dialog, View view, TextView emailView, TextView passwordView, Fragment fragment, LoginResult result, TextView messageView, Runnable callback) {
        this.button = button;
        this.dialog = dialog;
        this.view = view;
        this.emailView = emailView;
        this.passwordView = passwordView;
        this.fragment = fragment;
        this.result = result;
        this.messageView = messageView;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The UI is restored before the isAdded check, so the dialog is usable again even when the
        // result is dropped.
        AppUtils.setButtonLoading(this.button, false);
        AppUtils.setCancelableAndEnabled(this.dialog, true, this.view, new View[]{this.emailView, this.passwordView});
        Fragment fr = this.fragment;
        if (fr.isAdded()) {
            LoginResult r = this.result;
            String message = r.message;
            // A success flag with a null user counts as a failure and shows the error text
            // instead.
            if (r.success && r.user != null) {
                AppUtils2.saveAccountInfo(fr.requireContext(), r.user);
                this.dialog.dismiss();
                // The account is saved before the dialog closes and before the callback runs, so
                // the callback sees the stored account.
                AppUtils.showToast(fr, AppUtils.firstNonEmpty(message, "登录成功"));
                Runnable cb = this.callback;
                if (cb != null) {
                    cb.run();
                }
            } else {
                // A null or empty server message falls back to a fixed failure text.
                AppUtils.setTextOrHide(this.messageView, AppUtils.firstNonEmpty(message, "登录失败"));
            }
        }
    }
}

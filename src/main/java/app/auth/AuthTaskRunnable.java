/*
 * Carries the register send-code and password-reset steps through one class, chosen by kind. Kind
 * 0 posts the register send-code request and schedules a kind-1 instance on the UI thread with
 * AppUtils.runOnActivityUi. Kind 1 restores the dialog and shows the outcome. Any other kind posts
 * the reset request and hands the result to a kind-2 ActionRunnable. Slots change meaning between
 * kinds, so constructors and casts must stay in step.
 */
package app.auth;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;
import app.util3.AppUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import top.ralravex.script.func.ScriptDb;
import top.ralravex.script.R;

import java.util.HashMap;

// Background and UI steps of the register-code and password-reset flows, selected by kind.
public final class AuthTaskRunnable implements Runnable {
    /**
     * The constructors set 0, 2 or 1; run() treats any value other than 0 and 1 as the reset
     * request.
     */
    public final int kind;
    public final Fragment fragment;
    /**
     * Holds the email String for kinds 0 and 2, but the StatusResult for kind 1.
     */
    public final Object email;
    public final MaterialButton button;
    public final AlertDialog dialog;
    public final View view;
    public final TextView textView;
    public final MaterialButton sendButton;
    /**
     * Holds a MaterialCheckBox for kinds 0 and 1, but for kind 2 the email later used to prefill
     * the login dialog.
     */
    public final Object checkBox;
    public final TextView statusView;
    /**
     * For kinds 0 and 1 these two are the error view and the code-sent hint view; for kind 2 they
     * hold the new password and the code Strings.
     */
    public final Object secondField;
    public final Object thirdField;
    public final Runnable callback;

    /**
     * Kind-0 instance meant to run off the UI thread; the widgets are kept only to be passed on to
     * the kind-1 follow-up.
     */
    public AuthTaskRunnable(Fragment fragment, String email, MaterialButton button, AlertDialog dialog, View view, TextView textView, MaterialButton sendButton, MaterialCheckBox checkBox, TextView statusView, TextView secondField, TextView thirdField, TaskRunnable callback) {
        this.kind = 0;
        this.fragment = fragment;
        this.email = email;
        this.button = button;
        this.dialog = dialog;
        this.view = view;
        this.textView = textView;
        this.sendButton = sendButton;
        this.checkBox = checkBox;
        this.statusView = statusView;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.callback = callback;
    }

    /**
     * Kind-2 instance for the reset request; nextEmail is stored in the checkBox slot and callback
     * is the Runnable to run after login.
     */
    public AuthTaskRunnable(Fragment fragment, String email, String newPassword, String code, MaterialButton button, AlertDialog dialog, View view, TextView textView, MaterialButton sendButton, TextView statusView, String nextEmail, Runnable callback) {
        this.kind = 2;
        this.fragment = fragment;
        this.email = email;
        this.secondField = newPassword;
        this.thirdField = code;
        this.button = button;
        this.dialog = dialog;
        this.view = view;
        this.textView = textView;
        this.sendButton = sendButton;
        this.statusView = statusView;
        this.checkBox = nextEmail;
        this.callback = callback;
    }

    /**
     * Kind-1 instance built by kind 0, with the StatusResult in the email slot; it updates views,
     * so it must run on the UI thread.
     */
    public AuthTaskRunnable(MaterialButton button, AlertDialog dialog, View view, TextView textView, MaterialButton sendButton, MaterialCheckBox checkBox, TextView statusView, Fragment fragment, StatusResult result, TextView secondField, TextView thirdField, TaskRunnable callback) {
        this.kind = 1;
        this.button = button;
        this.dialog = dialog;
        this.view = view;
        this.textView = textView;
        this.sendButton = sendButton;
        this.checkBox = checkBox;
        this.statusView = statusView;
        this.fragment = fragment;
        this.email = result;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Fragment fragment = this.fragment;
                // requireContext throws when the fragment is detached, so the request is never
                // sent in that case.
                fragment.requireContext().getApplicationContext();
                final HashMap<String, String> body = new HashMap<String, String>();
                body.put("email", ((String)this.email).trim());
                final StatusResult post = AuthApi.postStatus("https://service.example/api/script/auth/register/send-code", body);
                // The follow-up takes the widgets in kind-1 constructor order, with the server
                // result in the position that becomes the email slot.
                AppUtils.runOnActivityUi(fragment, new AuthTaskRunnable(this.button, this.dialog, this.view, this.textView, this.sendButton, (MaterialCheckBox)this.checkBox, this.statusView, fragment, post, (TextView)this.secondField, (TextView)this.thirdField, (TaskRunnable)this.callback));
                break;
            }
            case 1: {
                // Loading state and the four views are restored before the isAdded check, so the
                // dialog can be used again even if the fragment has left.
                AppUtils.setButtonLoading(this.button, false);
                final TextView textView = this.textView;
                final TextView statusView = this.statusView;
                final MaterialButton sendButton = this.sendButton;
                final MaterialCheckBox materialCheckBox = (MaterialCheckBox)this.checkBox;
                final View[] views = { textView, (View)sendButton, (View)materialCheckBox, (View)statusView };
                final AlertDialog appDialog = this.dialog;
                AppUtils.setCancelableAndEnabled(appDialog, true, this.view, views);
                final Fragment fragment = this.fragment;
                if (fragment.isAdded()) {
                    final StatusResult statusResult = (StatusResult)this.email;
                    if (statusResult.success) {
                        AppUtils.setTextOrHide((TextView)this.secondField, null);
                        final Context context = fragment.requireContext();
                        // The timestamp key ends in register, separate from the reset flow's key.
                        new ScriptDb(context.getApplicationContext(), "account").putLong("verify_last_send_".concat("register"), System.currentTimeMillis());
                        // A non-empty server message wins over auth_code_sent, and the chosen text
                        // is placed into auth_code_sent_format.
                        final String string = fragment.getString(R.string.auth_code_sent_format, AppUtils.firstNonEmpty(statusResult.message, fragment.getString(R.string.auth_code_sent)));
                        final TextView textView2 = (TextView)this.thirdField;
                        textView2.setText(string);
                        textView2.setVisibility(View.VISIBLE);
                        AppUtils.showToast(fragment, AppUtils.firstNonEmpty(statusResult.message, fragment.getString(R.string.auth_code_sent)));
                        ((TaskRunnable)this.callback).run();
                        return;
                    }
                    // On failure, the error view shows the server message or a fixed fallback.
                    AppUtils.setTextOrHide((TextView)this.secondField, AppUtils.firstNonEmpty(statusResult.message, "发送失败"));
                    break;
                }
                break;
            }
            default: {
                Fragment fragment = this.fragment;
                fragment.requireContext().getApplicationContext();
                final HashMap<String, String> body = new HashMap<String, String>();
                body.put("email", ((String)this.email).trim());
                // The email and code are trimmed but the password is not, so surrounding spaces in
                // a password are sent.
                body.put("password", (String)this.secondField);
                body.put("code", ((String)this.thirdField).trim());
                final StatusResult result = AuthApi.postStatus("https://service.example/api/script/auth/password/reset", body);
                // The stored nextEmail is passed as the email for the ActionRunnable, which uses
                // it to reopen the login dialog after a reset succeeds.
                AppUtils.runOnActivityUi(fragment, new ActionRunnable(this.button, this.dialog, this.view, this.textView, this.sendButton, fragment, result, this.statusView, (String)this.checkBox, this.callback));
                break;
            }
        }
    }
}

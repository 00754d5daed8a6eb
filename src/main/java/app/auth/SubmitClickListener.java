/*
 * Checks the registration form on click and, when every check passes, locks the dialog and starts
 * RegisterRequestTask on BackgroundExecutor. The checks run in order: email, code, password, then
 * agreement. The first one that fails writes its message into errorView and stops, so only one
 * error shows at a time. Clearing the error view first removes a message left from an earlier
 * click.
 */
package app.auth;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;
import executor.BackgroundExecutor;
import app.util3.AppUtils;
import app.util3.AppUtils2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import top.ralravex.script.R;

public final class SubmitClickListener implements View.OnClickListener {
    public final TextView errorView;
    public final TextInputEditText emailInput;
    public final TextInputEditText codeInput;
    public final TextInputEditText passwordInput;
    public final MaterialCheckBox agreeCheckBox;
    public final Fragment fragment;
    public final AlertDialog dialog;
    public final View loadingView;
    public final TextView hintView;
    public final MaterialButton submitButton;
    public final TextView linkView;
    public final MaterialButton sendButton;
    /**
     * Passed through unchanged to RegisterRequestTask.
     */
    public final Runnable onSuccess;

    public SubmitClickListener(TextView errorView, TextInputEditText emailInput, TextInputEditText codeInput, TextInputEditText passwordInput, MaterialCheckBox agreeCheckBox, Fragment fragment, AlertDialog dialog, View loadingView, TextView hintView, MaterialButton submitButton, TextView linkView, MaterialButton sendButton, Runnable runnable) {
        this.errorView = errorView;
        this.emailInput = emailInput;
        this.codeInput = codeInput;
        this.passwordInput = passwordInput;
        this.agreeCheckBox = agreeCheckBox;
        this.fragment = fragment;
        this.dialog = dialog;
        this.loadingView = loadingView;
        this.hintView = hintView;
        this.submitButton = submitButton;
        this.linkView = linkView;
        this.sendButton = sendButton;
        this.onSuccess = runnable;
    }

    @Override
    public final void onClick(View view) {
        TextView textView = this.errorView;
        // Clears any error left by the previous attempt before validating again.
        AppUtils.setTextOrHide(textView, null);
        String trimmedText = AppUtils.getTrimmedText(this.emailInput);
        String trimmedText2 = AppUtils.getTrimmedText(this.codeInput);
        String trimmedText3 = AppUtils.getTrimmedText(this.passwordInput);
        // A null result means the email is accepted; anything else is the error text to show.
        String validateEmail = AppUtils2.validateEmail(trimmedText);
        if (validateEmail != null) {
            AppUtils.setTextOrHide(textView, validateEmail);
            return;
        }
        // The code must be exactly six characters after trimming, so "12345" and "1234567" are
        // both rejected; the characters are not checked to be digits.
        if (TextUtils.isEmpty(trimmedText2) || trimmedText2.trim().length() != 6) {
            AppUtils.setTextOrHide(textView, "请输入 6 位邮箱验证码");
            return;
        }
        // Same convention as the email check: null means the password is accepted.
        String checkPasswordError = AppUtils2.checkPasswordError(trimmedText3);
        if (checkPasswordError != null) {
            AppUtils.setTextOrHide(textView, checkPasswordError);
            return;
        }
        MaterialCheckBox materialCheckBox = this.agreeCheckBox;
        // Nothing is sent until the agreement box is ticked; the message comes from the
        // auth_agree_required string.
        if (!materialCheckBox.isChecked()) {
            AppUtils.setTextOrHide(textView, this.fragment.getString(R.string.auth_agree_required));
            return;
        }
        View[] views = {hintView, submitButton, materialCheckBox, linkView};
        AlertDialog appDialog = this.dialog;
        View view2 = this.loadingView;
        // The dialog stops being cancelable, and these four views and the loading view change
        // state while the request runs.
        AppUtils.setCancelableAndEnabled(appDialog, false, view2, views);
        MaterialButton materialButton = this.sendButton;
        // sendButton shows the loading state instead of being listed among the views above.
        AppUtils.setButtonLoading(materialButton, true);
        // Passes the email, password and code in that order, then the widgets, with the error view
        // and onSuccess last.
        BackgroundExecutor.execute(new RegisterRequestTask(this.fragment, trimmedText, trimmedText3, trimmedText2, materialButton, appDialog, view2, hintView, submitButton, materialCheckBox, linkView, textView, this.onSuccess));
    }
}

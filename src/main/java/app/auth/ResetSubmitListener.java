/*
 * Validates an auth dialog's input and starts an AuthTaskRunnable on BackgroundExecutor. Kind 0
 * comes from the constructor taking text fields and a String; it checks the email, a six-character
 * code and the password, then runs the task form taking all three. Kind 1 comes from the
 * constructor taking a check box and a TaskRunnable; it checks only the email and passes the check
 * box, another text view and the callback. A failing check shows its message in messageView and
 * ends the click without locking anything.
 */
package app.auth;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import androidx.appcompat.app.AlertDialog;
import app.util3.AppUtils;
import app.util3.AppUtils2;
import executor.BackgroundExecutor;

public final class ResetSubmitListener implements View.OnClickListener {
    public final int kind;
    public final TextView messageView;
    public final TextInputEditText emailInput;
    public final TextView codeInput;
    public final TextView passwordInput;
    public final AlertDialog dialog;
    public final View container;
    public final TextView errorView;
    public final MaterialButton submitButton;
    /**
     * Holds the MaterialButton put into loading state; from the reset dialog this is its submit
     * button.
     */
    public final MaterialButton checkBox;
    public final Fragment fragment;
    public final Object extra;
    public final Runnable callback;

    public ResetSubmitListener(TextView messageView, TextInputEditText emailInput, TextInputEditText codeInput, TextInputEditText passwordInput, AlertDialog dialog, View container, TextView errorView, MaterialButton submitButton, MaterialButton checkBox, Fragment fragment, String extra, Runnable callback) {
        this.kind = 0;
        this.messageView = messageView;
        this.emailInput = emailInput;
        this.codeInput = codeInput;
        this.passwordInput = passwordInput;
        this.dialog = dialog;
        this.container = container;
        this.errorView = errorView;
        this.submitButton = submitButton;
        this.checkBox = checkBox;
        this.fragment = fragment;
        this.extra = extra;
        this.callback = callback;
    }

    /**
     * In this form codeInput holds a MaterialCheckBox and extra a TextView; the kind-1 branch
     * casts them back to those types.
     */
    public ResetSubmitListener(TextView messageView, TextInputEditText emailInput, AlertDialog dialog, View container, TextView errorView, MaterialButton submitButton, MaterialCheckBox codeInput, TextView passwordInput, MaterialButton checkBox, Fragment fragment, TextView extra, TaskRunnable callback) {
        this.kind = 1;
        this.messageView = messageView;
        this.emailInput = emailInput;
        this.dialog = dialog;
        this.container = container;
        this.errorView = errorView;
        this.submitButton = submitButton;
        this.codeInput = codeInput;
        this.passwordInput = passwordInput;
        this.checkBox = checkBox;
        this.fragment = fragment;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        switch (this.kind) {
            case 0:
                AppUtils.setTextOrHide(this.messageView, null);
                String email = AppUtils.getTrimmedText(this.emailInput);
                // These casts hold only for the kind-0 form, where codeInput and passwordInput are
                // text input fields.
                String code = AppUtils.getTrimmedText((TextInputEditText) this.codeInput);
                String password = AppUtils.getTrimmedText((TextInputEditText) this.passwordInput);
                String validationError = AppUtils2.validateEmail(email);
                if (validationError != null) {
                    AppUtils.setTextOrHide(this.messageView, validationError);
                    break;
                }
                // Example: an empty code or "12345" fails and shows the code prompt; "123456"
                // passes. Only the length is checked here, not whether the characters are digits.
                String codeErr = TextUtils.isEmpty(code) || code.trim().length() != 6
                        ? "请输入 6 位邮箱验证码" : null;
                if (codeErr != null) {
                    AppUtils.setTextOrHide(this.messageView, codeErr);
                    break;
                }
                String passwordErr = AppUtils2.checkPasswordError(password);
                if (passwordErr != null) {
                    AppUtils.setTextOrHide(this.messageView, passwordErr);
                    break;
                }
                // submitButton, the send button from the reset dialog, is locked alongside
                // errorView, while checkBox carries the loading state.
                AppUtils.setCancelableAndEnabled(this.dialog, false, this.container, new View[]{this.errorView, this.submitButton});
                AppUtils.setButtonLoading(this.checkBox, true);
                final Runnable cb = this.callback;
                // extra holds the String given to the kind-0 constructor and is passed on as the
                // task's channel argument.
                final String channel = (String) this.extra;
                BackgroundExecutor.execute(new AuthTaskRunnable(this.fragment, email, password, code, this.checkBox, this.dialog, this.container, this.errorView, this.submitButton, this.messageView, channel, cb));
                break;
            default:
                AppUtils.setTextOrHide(this.messageView, null);
                String mail = AppUtils.getTrimmedText(this.emailInput);
                String mailError = AppUtils2.validateEmail(mail);
                if (mailError != null) {
                    AppUtils.setTextOrHide(this.messageView, mailError);
                    break;
                }
                TextView passwordInput = this.passwordInput;
                MaterialCheckBox box = (MaterialCheckBox) this.codeInput;
                // This path also locks the check box and passwordInput, so four views besides the
                // dialog and container are disabled before the task is queued.
                AppUtils.setCancelableAndEnabled(this.dialog, false, this.container, new View[]{this.errorView, this.submitButton, box, passwordInput});
                AppUtils.setButtonLoading(this.checkBox, true);
                final TaskRunnable cbTask = (TaskRunnable) this.callback;
                // extra holds a TextView in this form and goes to the task together with the
                // TaskRunnable callback.
                final TextView view2 = (TextView) this.extra;
                BackgroundExecutor.execute(new AuthTaskRunnable(this.fragment, mail, this.checkBox, this.dialog, this.container, this.errorView, this.submitButton, box, passwordInput, this.messageView, view2, cbTask));
                break;
        }
    }
}

/*
 * Packs the arguments for one step of several flows into ten untyped slots plus a kind number, and
 * run() casts them back by kind. Kinds 0 and 1 call AuthApi synchronously for login and for the
 * password-reset code. They then post a follow-up to the UI thread through
 * AppUtils.runOnActivityUi: a LoginResultTask for kind 0, and a kind-3 ActionRunnable for kind 1.
 * Kinds 3 and 2 run on the UI thread and show the outcome of the send-code and reset requests;
 * AuthTaskRunnable builds the kind-2 instance. Kind 4 and all other kinds forward NumberPicker
 * state to V2PageRenderer, so each constructor's slot order must match the casts in its case.
 */
package app.auth;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;
import app.util3.AppUtils;
import app.util3.AppUtils2;

import com.google.android.material.button.MaterialButton;

import top.ralravex.script.func.ScriptDb;
import top.ralravex.script.v2.V2PageRenderer;
import top.ralravex.script.R;

import java.util.HashMap;

// Runs one of several deferred auth or picker actions, selected by kind.
public final class ActionRunnable implements Runnable {
    /**
     * Picks the branch in run(); the typed constructors fix it at 5, 1, 3 or 2, and the generic
     * constructor stores whatever it is given.
     */
    public final int kind;
    /**
     * These slots change meaning with kind; value, for example, holds the email for kinds 0 to 2,
     * the cancel button for kind 3, a picker for kind 4 and a String for kind 5.
     */
    public final Object target;
    public final Object value;
    public final Object secondary;
    public final View view;
    /**
     * Typed as KeyEvent.Callback because Dialog and View both implement it, so the slot can hold
     * an AlertDialog or a NumberPicker.
     */
    public final KeyEvent.Callback dialog;
    public final Object extra;
    public final TextView label;
    public final TextView statusView;
    public final Object textView;
    public final Object payload;

    /**
     * Kind-5 instance for the date picker; the five pickers go into target, secondary, view,
     * dialog and extra, in the order showDateStep reads them back, and payload is an int array.
     */
    public ActionRunnable(NumberPicker target, NumberPicker secondary, NumberPicker view, NumberPicker dialog, NumberPicker extra, TextView label, String value, TextView statusView, TextView textView, int[] payload) {
        this.kind = 5;
        this.target = target;
        this.secondary = secondary;
        this.view = view;
        this.dialog = dialog;
        this.extra = extra;
        this.label = label;
        this.value = value;
        this.statusView = statusView;
        this.textView = textView;
        this.payload = payload;
    }

    /**
     * Kind-1 instance meant to run off the UI thread; it carries the reset dialog's widgets so
     * they can be copied unchanged into the kind-3 follow-up.
     */
    public ActionRunnable(Fragment fragment, String email, MaterialButton sendButton, AlertDialog dialog, View loadingView, TextView accountHint, MaterialButton cancelButton, TextView sendCodeButton, TextView errorView, TaskRunnable callback) {
        this.kind = 1;
        this.target = fragment;
        this.value = email;
        this.view = sendButton;
        this.dialog = dialog;
        this.extra = loadingView;
        this.label = accountHint;
        this.secondary = cancelButton;
        this.statusView = sendCodeButton;
        this.textView = errorView;
        this.payload = callback;
    }

    /**
     * Kind-3 instance built by kind 1, with the server's StatusResult in secondary and the cancel
     * button in value; it touches views, so it must run on the UI thread.
     */
    public ActionRunnable(MaterialButton sendButton, AlertDialog dialog, View loadingView, TextView label, MaterialButton cancelButton, Fragment fragment, StatusResult result, TextView statusView, TextView hintView, TaskRunnable callback) {
        this.kind = 3;
        this.view = sendButton;
        this.dialog = dialog;
        this.extra = loadingView;
        this.label = label;
        this.value = cancelButton;
        this.target = fragment;
        this.secondary = result;
        this.statusView = statusView;
        this.textView = hintView;
        this.payload = callback;
    }

    /**
     * Kind-2 instance built by AuthTaskRunnable after the reset request; the StatusResult sits in
     * textView and the email in value, for reopening the login dialog.
     */
    public ActionRunnable(MaterialButton submitButton, AlertDialog dialog, View cancelButton, TextView loadingView, MaterialButton errorView, Fragment fragment, StatusResult result, TextView sendCodeButton, String email, Runnable onSuccess) {
        this.kind = 2;
        this.view = submitButton;
        this.dialog = dialog;
        this.extra = cancelButton;
        this.label = loadingView;
        this.secondary = errorView;
        this.target = fragment;
        this.textView = result;
        this.statusView = sendCodeButton;
        this.value = email;
        this.payload = onSuccess;
    }

    /**
     * Kinds 0 and 4 have no typed constructor, so they can only be built here; the caller must
     * place objects that match that kind's casts in run().
     */
    public ActionRunnable(Object target, Object value, Object secondary, View view, KeyEvent.Callback dialog, Object extra, TextView label, TextView statusView, TextView textView, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.secondary = secondary;
        this.view = view;
        this.dialog = dialog;
        this.extra = extra;
        this.label = label;
        this.statusView = statusView;
        this.textView = textView;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Fragment fragment = (Fragment)this.target;
                // The application context, not the fragment's, is given to addDeviceInfo.
                Context applicationContext = fragment.requireContext().getApplicationContext();
                final HashMap<String, String> body = new HashMap<String, String>();
                // The email is trimmed but the password is sent as typed, so spaces around a
                // password stay part of it.
                body.put("email", ((String)this.value).trim());
                body.put("password", (String)this.secondary);
                // Device fields are added to the same map, so the login body holds email, password
                // and device info together.
                AuthApi.addDeviceInfo(applicationContext, body);
                final LoginResult post = AuthApi.login("https://service.example/api/script/auth/login", body);
                // The result is posted to the UI thread because LoginResultTask updates views; the
                // slot order here must match that task's constructor.
                AppUtils.runOnActivityUi(fragment, new LoginResultTask((MaterialButton)this.view, (AlertDialog)this.dialog, (View)this.extra, this.label, this.statusView, fragment, post, (TextView)this.textView, (Runnable)this.payload));
                break;
            }
            case 1: {
                Fragment fragment = (Fragment)this.target;
                // requireContext throws IllegalStateException when the fragment is detached, which
                // stops the step before any request is sent.
                fragment.requireContext().getApplicationContext();
                final HashMap<String, String> body = new HashMap<String, String>();
                body.put("email", ((String)this.value).trim());
                final StatusResult result = AuthApi.postStatus("https://service.example/api/script/auth/password/send-code", body);
                // Schedules the kind-3 step; the cancel button moves from secondary into value and
                // the StatusResult takes secondary.
                AppUtils.runOnActivityUi(fragment, new ActionRunnable((MaterialButton)this.view, (AlertDialog)this.dialog, (View)this.extra, this.label, (MaterialButton)this.secondary, fragment, result, this.statusView, (TextView)this.textView, (TaskRunnable)this.payload));
                break;
            }
            case 3: {
                // Loading state and dialog cancelability come back before the isAdded check, so
                // the widgets work again even if the fragment has left.
                AppUtils.setButtonLoading((MaterialButton)this.view, false);
                final View[] views = { this.label, (MaterialButton)this.value };
                final AlertDialog appDialog = (AlertDialog)this.dialog;
                AppUtils.setCancelableAndEnabled(appDialog, true, (View)this.extra, views);
                final Fragment fragment = (Fragment)this.target;
                // A detached fragment cannot supply strings or a context, so nothing more is
                // shown.
                if (fragment.isAdded()) {
                    final StatusResult statusResult = (StatusResult)this.secondary;
                    if (statusResult.success) {
                        AppUtils.setTextOrHide(this.statusView, null);
                        final Context context = fragment.requireContext();
                        // Stores the send time under verify_last_send_reset, while
                        // AuthTaskRunnable writes verify_last_send_register, so each flow keeps
                        // its own timestamp.
                        new ScriptDb(context.getApplicationContext(), "account").putLong("verify_last_send_".concat("reset"), System.currentTimeMillis());
                        // The server message is used when it is non-empty, otherwise
                        // auth_code_sent; that text is then placed into auth_code_sent_format.
                        final String string = fragment.getString(R.string.auth_code_sent_format, AppUtils.firstNonEmpty(statusResult.message, fragment.getString(R.string.auth_code_sent)));
                        final TextView textView = (TextView)this.textView;
                        textView.setText(string);
                        textView.setVisibility(View.VISIBLE);
                        AppUtils.showToast(fragment, AppUtils.firstNonEmpty(statusResult.message, fragment.getString(R.string.auth_code_sent)));
                        ((TaskRunnable)this.payload).run();
                        return;
                    }
                    // On failure, statusView shows the server message, or the fixed fallback when
                    // the message is empty.
                    AppUtils.setTextOrHide(this.statusView, AppUtils.firstNonEmpty(statusResult.message, "发送失败"));
                    break;
                }
                break;
            }
            // On success the stored token, logged-in flag and activation code are cleared before
            // the dialog closes. The login dialog then opens with the email and onSuccess.
            case 2: {
                AppUtils.setButtonLoading((MaterialButton)this.view, false);
                // Here the cancel button comes from secondary, not value as in kind 3, matching
                // the kind-2 constructor.
                final View[] views2 = { this.label, (MaterialButton)this.secondary };
                final AlertDialog appDialog2 = (AlertDialog)this.dialog;
                AppUtils.setCancelableAndEnabled(appDialog2, true, (View)this.extra, views2);
                final Fragment fragment4 = (Fragment)this.target;
                if (fragment4.isAdded()) {
                    // The result is read from the textView slot, where the kind-2 constructor put
                    // it.
                    final StatusResult statusResult2 = (StatusResult)this.textView;
                    final String message = statusResult2.message;
                    if (statusResult2.success) {
                        final ScriptDb accountPrefs2 = AppUtils2.getAccountPrefs(fragment4.requireContext());
                        accountPrefs2.putString("acc_jwt", "");
                        accountPrefs2.putBoolean("acc_logged_in", false);
                        accountPrefs2.putString("acc_activation_code", "");
                        appDialog2.dismiss();
                        AppUtils.showToast(fragment4, AppUtils.firstNonEmpty(message, fragment4.getString(R.string.auth_reset_done)));
                        AppUtils.showLoginDialog(fragment4, (Runnable)this.payload, (String)this.value);
                        return;
                    }
                    // On failure the dialog stays open, and the server message or a fallback
                    // appears in statusView.
                    AppUtils.setTextOrHide(this.statusView, AppUtils.firstNonEmpty(message, "重置失败"));
                    break;
                }
                break;
            }
            case 4:
            // Kind 4 and every kind not listed above, including 5, share this block; both read
            // textView as a TextView and payload as an int array first.
            default: {
                final TextView textView = (TextView)this.textView;
                final int[] array = (int[])this.payload;
                if (this.kind == 4) {
                    // Kind 4 passes five pickers plus two int arrays, extra and payload, to
                    // wheelChanged.
                    V2PageRenderer.wheelChanged((NumberPicker)this.target, (NumberPicker)this.value, (NumberPicker)this.secondary, (NumberPicker)this.view, (NumberPicker)this.dialog, (int[])this.extra, this.label, this.statusView, textView, array);
                    return;
                }
                // Reached for kind 5 and any kind outside 0 to 4; the slots must then hold five
                // pickers, a String in value and an int array in payload.
                V2PageRenderer.showDateStep((NumberPicker)this.target, (NumberPicker)this.secondary, (NumberPicker)this.view, (NumberPicker)this.dialog, (NumberPicker)this.extra, this.label, (String)this.value, this.statusView, textView, array);
                return;
            }
        }
    }
}

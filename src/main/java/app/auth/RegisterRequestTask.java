/*
 * Sends a registration request and hands its result to the UI. It builds a request map from the
 * email, password and code, adds device details, and calls AuthApi.login against the register
 * endpoint. The LoginResult is then passed to RegisterResultTask, together with every view
 * reference this task holds. That task is posted through the fragment's activity, so the blocking
 * call and the UI update stay on separate paths.
 */
package app.auth;

import okhttp3.MediaType;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.HashMap;

import androidx.appcompat.app.AlertDialog;
import app.util3.AppUtils;

public final class RegisterRequestTask implements Runnable {
    public final Fragment fragment;
    public final String email;
    public final String password;
    public final String code;
    public final MaterialButton button;
    public final AlertDialog dialog;
    public final View view;
    public final TextView textView;
    public final MaterialButton submitButton;
    public final MaterialCheckBox checkBox;
    public final TextView titleView;
    public final TextView statusView;
    public final Runnable callback;

    public RegisterRequestTask(Fragment fragment, String email, String password, String code, MaterialButton button, AlertDialog dialog, View view, TextView textView, MaterialButton submitButton, MaterialCheckBox checkBox, TextView titleView, TextView statusView, Runnable callback) {
        this.fragment = fragment;
        this.email = email;
        this.password = password;
        this.code = code;
        this.button = button;
        this.dialog = dialog;
        this.view = view;
        this.textView = textView;
        this.submitButton = submitButton;
        this.checkBox = checkBox;
        this.titleView = titleView;
        this.statusView = statusView;
        this.callback = callback;
    }

    @Override
    public void run() {
        Fragment fr = this.fragment;
        // requireContext throws IllegalStateException if the fragment is no longer attached, so
        // the task must start while it is. The application context is the one given to the
        // device-info step.
        Context ctx = fr.requireContext().getApplicationContext();
        MediaType mediaType = AuthApi.JSON_MEDIA_TYPE;
        HashMap map = new HashMap();
        // Email and code are trimmed, but the password goes out exactly as typed, so leading or
        // trailing spaces stay part of it.
        map.put("email", this.email.trim());
        map.put("password", this.password);
        map.put("code", this.code.trim());
        if (!TextUtils.isEmpty(null)) {
            throw null;
        }
        AuthApi.addDeviceInfo(ctx, map);
        // The map is sent through AuthApi.login with the register endpoint, so the reply is read
        // into the same LoginResult shape as a login.
        LoginResult loginResult = AuthApi.login("https://service.example/api/app/auth/register", map);
        RegisterResultTask task = new RegisterResultTask(this.button, this.dialog, this.view, this.textView, this.submitButton, this.checkBox, this.titleView, fr, loginResult, this.statusView, this.callback);
        // The result task is run through the fragment's activity rather than on this thread, since
        // it changes dialog views.
        AppUtils.runOnActivityUi(fr, task);
    }
}

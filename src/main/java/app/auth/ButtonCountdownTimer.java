/*
 * Counts down on a send-code button, showing the seconds left once per second and restoring the
 * button when time runs out. Both mode branches behave the same. On finish it re-enables the
 * button, restores the send-code label and clears slot 0 of the shared timers array, so the owner
 * can tell that no countdown is running.
 */
package app.auth;

import android.os.CountDownTimer;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import top.ralravex.script.R;

public final class ButtonCountdownTimer extends CountDownTimer {
    public final int mode;
    public final MaterialButton button;
    public final Fragment fragment;
    public final CountDownTimer[] timers;

    public ButtonCountdownTimer(long millisInFuture, MaterialButton button, Fragment fragment, CountDownTimer[] timers, int mode) {
        // The tick interval is fixed at one second.
        super(millisInFuture, 1000L);
        this.mode = mode;
        this.button = button;
        this.fragment = fragment;
        this.timers = timers;
    }

    @Override // android.os.CountDownTimer
    public final void onTick(long millisUntilFinished) {
        switch (this.mode) {
            case 0:
                // Adding 999 rounds up, so 4500 ms shows 5 and 1 ms still shows 1; zero never
                // appears while time remains.
                Object[] objArr = {Long.valueOf((millisUntilFinished + 999) / 1000)};
                String text = this.fragment.getString(R.string.auth_countdown, objArr);
                this.button.setText(text);
                break;
            default:
                Object[] objArr2 = {Long.valueOf((999 + millisUntilFinished) / 1000)};
                String text2 = this.fragment.getString(R.string.auth_countdown, objArr2);
                this.button.setText(text2);
                break;
        }
    }

    @Override // android.os.CountDownTimer
    public final void onFinish() {
        switch (this.mode) {
            case 0:
                this.button.setEnabled(true);
                this.button.setText(R.string.auth_send_code);
                this.timers[0] = null;
                break;
            default:
                this.button.setEnabled(true);
                this.button.setText(R.string.auth_send_code);
                this.timers[0] = null;
                break;
        }
    }
}

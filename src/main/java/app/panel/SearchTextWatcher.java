/*
 * TextWatcher shared by two screens and selected by mode. Mode 0 debounces LogActivity's search by
 * 300 ms. Any other mode checks a membership activation code on MembershipPackPayActivity before
 * scheduling a lookup 350 ms later. Both modes use the host's Handler, so each new edit cancels
 * the previously scheduled run and only the last edit in a quiet period acts. Only
 * afterTextChanged does work, and the host must be the activity type the mode expects because it
 * is cast without a check.
 */
package app.panel;

import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import app.dispatch.DispatchRunnable;
import app.membership.PackageLoadTask;
import top.ralravex.script.ui.home.LogActivity;
import top.ralravex.script.ui.home.activity.MembershipPackPayActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final int mode;
    public final androidx.appcompat.app.AppCompatActivity host;

    public SearchTextWatcher(androidx.appcompat.app.AppCompatActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        switch (this.mode) {
            case 0:
                LogActivity logActivity = (LogActivity) this.host;
                // pendingRunnable is the previously scheduled task. Removing it before posting
                // means rapid typing leads to a single run, 300 ms after the last change.
                Runnable runnable = logActivity.pendingRunnable;
                Handler handler = logActivity.handler;
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                }
                DispatchRunnable dispatchRunnable = new DispatchRunnable(17, this, editable);
                // Stored on the activity so the next edit can cancel it.
                logActivity.pendingRunnable = dispatchRunnable;
                handler.postDelayed(dispatchRunnable, 300L);
                return;
            default:
                // A null Editable is treated as empty text.
                String text = editable == null ? "" : editable.toString();
                MembershipPackPayActivity membershipPackPayActivity = (MembershipPackPayActivity) this.host;
                Handler mainHandler = membershipPackPayActivity.mainHandler;
                PackageLoadTask packageLoadTask = membershipPackPayActivity.searchRunnable;
                // Cancels any lookup already scheduled, so only the latest qualifying text can
                // trigger one.
                mainHandler.removeCallbacks(packageLoadTask);
                // The input is trimmed and upper-cased before matching, so a lowercase pro prefix
                // with surrounding spaces still counts.
                String upperCase = text.trim().toUpperCase();
                if (!TextUtils.isEmpty(upperCase) && upperCase.startsWith("PRO")) {
                    // Text that starts with PRO but fails ACTIVATION_CODE_PATTERN takes the same
                    // path as text without the prefix. Both increment pendingCount and call
                    // clearCache instead of scheduling a lookup.
                    if (!MembershipPackPayActivity.ACTIVATION_CODE_PATTERN.matcher(upperCase).matches()) {
                        membershipPackPayActivity.pendingCount.incrementAndGet();
                        membershipPackPayActivity.clearCache();
                        return;
                    }
                    // Only a full pattern match schedules the shared searchRunnable, 350 ms after
                    // the last edit.
                    mainHandler.postDelayed(packageLoadTask, 350L);
                    return;
                }
                membershipPackPayActivity.pendingCount.incrementAndGet();
                membershipPackPayActivity.clearCache();
                return;
        }
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        switch (this.mode) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            default:
                return;
        }
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (this.mode) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            default:
                return;
        }
    }

    private final void skipChangeOne(int start, int before, int count, CharSequence s) {
    }

    private final void skipChangeTwo(int start, int before, int count, CharSequence s) {
    }

    private final void skipChangeThree(int start, int before, int count, CharSequence s) {
    }

    private final void skipChangeFour(int start, int before, int count, CharSequence s) {
    }
}

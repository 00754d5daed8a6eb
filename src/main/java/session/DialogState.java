package session;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util3.AppUtils2;

/**
 * What the UI does when an account request fails because the login expired, and the flag that
 * keeps the update notice from opening twice.
 */
public final class DialogState {
    /** Set while the update notice is open; DismissFlagListener clears it when it closes. */
    public static boolean updateDialogShowing;

    /**
     * When message says the login expired, the stored login is cleared and the message is shown
     * as a toast; returns whether that happened. The toast is posted to the UI thread, so this
     * may be called from a worker thread.
     */
    public static boolean handleAuthFailure(Context context, Activity activity, String message) {
        if (!AppUtils2.handleLoginExpired(context, message)) {
            return false;
        }
        Context appContext = context.getApplicationContext();
        activity.runOnUiThread(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG).show());
        return true;
    }

    /** The same for an attached fragment. */
    public static boolean handleAuthFailure(Fragment fragment, String message) {
        return handleAuthFailure(fragment.requireContext(), fragment.requireActivity(), message);
    }
}

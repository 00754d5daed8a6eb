/*
 * Receives packaging progress, possibly from a background thread, and forwards each update to the
 * UI thread as a ProgressUpdater carrying the fragment, dialog, progress bar, message view and
 * context captured here.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;

public final class ProgressCallback {

    public final HomeFragment fragment;

    public final AlertDialog dialog;

    public final ProgressBar progressBar;

    public final TextView messageView;

    public final Context context;

    public ProgressCallback(HomeFragment homeFragment, AlertDialog appDialog, ProgressBar progressBar, TextView message, Context context) {

        this.fragment = homeFragment;
        this.dialog = appDialog;
        this.progressBar = progressBar;
        this.messageView = message;
        this.context = context;
    }

    /**
     * current and max are sizes later passed to formatSize; a max of zero or less marks an unknown
     * total.
     */
    public final void onProgress(long current, long max) {

        SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;

        HomeFragment homeFragment = this.fragment;
        Activity activity = homeFragment.getActivity();

        // Once the fragment is detached getActivity is null and the update is dropped.
        if (activity != null)
            activity.runOnUiThread(new ProgressUpdater(homeFragment, this.dialog, max, this.progressBar, current, this.messageView, this.context));
    }
}

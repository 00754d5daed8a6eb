/*
 * Applies one progress snapshot to the packaging dialog on the UI thread. With a known total it
 * shows a determinate bar and a message with both sizes and the percentage; otherwise it switches
 * the bar to indeterminate and shows only the amount done.
 */
package app.account;

import top.ralravex.script.R;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;

public final class ProgressUpdater implements Runnable {

    public final HomeFragment fragment;

    public final AlertDialog dialog;

    public final long max;

    public final ProgressBar progressBar;

    public final long current;

    public final TextView messageView;

    public final Context context;

    public ProgressUpdater(HomeFragment homeFragment, AlertDialog appDialog, long max, ProgressBar progressBar, long current, TextView message, Context context) {

        this.fragment = homeFragment;
        this.dialog = appDialog;
        this.max = max;
        this.progressBar = progressBar;
        this.current = current;
        this.messageView = message;
        this.context = context;
    }

    @Override
    public final void run() {

        SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;

        // A late update can arrive after the fragment detached or the dialog was dismissed, so it
        // is ignored in either case.
        if (!fragment.isAdded() || !dialog.isShowing())
            return;

        if (max > 0) {

            progressBar.setIndeterminate(false);

            // Integer percentage clamped to 100: current 50 of max 200 gives 25, and 300 of 200
            // gives 150, shown as 100.
            int percent = (int) Math.min(100L, current * 100L / max);
            progressBar.setProgress(percent);

            messageView.setText(context.getString(R.string.packager_progress_percent, HomeFragment.formatSize(current), HomeFragment.formatSize(max), percent));

        } else {

            // A max of zero or less would divide by zero above, so this branch avoids the division
            // and shows no percentage.
            progressBar.setIndeterminate(true);

            messageView.setText(context.getString(R.string.packager_progress_unknown, HomeFragment.formatSize(current)));
        }
    }
}

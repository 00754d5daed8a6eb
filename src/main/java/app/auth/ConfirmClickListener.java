/*
 * Handles a dialog button press with one of four actions. The kind is fixed at construction, and
 * the stored target is cast to whatever type that action needs. Kind 0 runs a dispatch task, and
 * kind 1 stores a true flag in the script database. Kind 2 shows a short toast. Every other kind
 * bumps the log screen's request counter and queues a log UI task on that screen's shared
 * executor.
 */
package app.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import app.dispatch.DispatchRunnable;
import app.panel.LogUiRunnable;
import app.ui.MenuItemAdapter;
import top.ralravex.script.func.ScriptDb;
import top.ralravex.script.ui.home.LogActivity;
import top.ralravex.script.R;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ConfirmClickListener(Object ctx, int kind) {
        this.kind = kind;
        this.target = ctx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is never read, so any dialog button gives the same action. A target
        // of the wrong type for the kind throws ClassCastException.
        switch (this.kind) {
            case 0:
                DispatchRunnable dispatch = (DispatchRunnable) this.target;
                dispatch.run();
                break;
            case 1:
                MenuItemAdapter adapter = (MenuItemAdapter) this.target;
                adapter.getClass();
                ScriptDb db = new ScriptDb(adapter.getContext());
                // The flag is stored under a key read from a string resource, using the adapter's
                // context for both the database and the resources.
                db.putBoolean(adapter.getContext().getResources().getString(R.string.nav_key_stop), true);
                break;
            case 2:
                Activity act = (Activity) this.target;
                Toast.makeText(act, "知道了", Toast.LENGTH_SHORT).show();
                break;
            default:
                LogActivity logAct = (LogActivity) this.target;
                // The counter is incremented before the task is queued, so the new value is
                // already in place when the LogUiRunnable runs.
                logAct.requestId.incrementAndGet();
                Runnable task = new LogUiRunnable(logAct, 0);
                LogActivity.executor.execute(task);
                break;
        }
    }
}

/*
 * Dialog button handler that clears the activity's destroyed flag and then queues a
 * CashierRefreshTask on BackgroundExecutor to poll the order for packageId.
 */
package app.membership;

import android.content.DialogInterface;

import executor.BackgroundExecutor;

import top.ralravex.script.ui.home.activity.MembershipPayCashierActivity;

public final class CashierDismissListener implements DialogInterface.OnClickListener {

    public final MembershipPayCashierActivity activity;
    public final long packageId;

    public CashierDismissListener(MembershipPayCashierActivity activity, long packageId) {
        this.activity = activity;
        this.packageId = packageId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is reset before the task is queued, so the background poll starts with it
        // already false.
        this.activity.destroyed.set(false);
        Runnable task = new CashierRefreshTask(this.activity, this.packageId, 1);
        BackgroundExecutor.execute(task);
    }
}

/*
 * Runs one of several actions on a MembershipPayCashierActivity, chosen by the type given at
 * construction. Types 0 and 2 close the activity. Type 1 completes a successful payment. Any other
 * type fetches the account status and posts it back through the activity's mainHandler. Each
 * closing branch first checks isFinishing, so a task that runs late does nothing to an activity
 * that is already closing.
 */
package app.membership;

import android.text.TextUtils;
import android.widget.Toast;

import app.auth.AuthApi;
import app.auth.StatusResult;
import app.dispatch.DispatchRunnable;
import app.util3.AppUtils2;

import top.ralravex.script.ui.home.activity.MembershipPayCashierActivity;

public final class CashierActionTask implements Runnable {

    public final int type;
    public final MembershipPayCashierActivity activity;

    public CashierActionTask(MembershipPayCashierActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void run() {
        MembershipPayCashierActivity activity = this.activity;
        switch (type) {
            case 0:
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                break;
            case 1:
                // Payment succeeded: store the code, notify and close with RESULT_OK
                if (!activity.isFinishing()) {
                    // An empty or null activationCode skips only the save; the toast, result and
                    // finish still happen.
                    if (!TextUtils.isEmpty(activity.activationCode)) {
                        AppUtils2.saveActivationCode(activity, activity.activationCode);
                    }
                    Toast.makeText(activity, 2131886308, Toast.LENGTH_SHORT).show();
                    activity.setResult(-1);
                    activity.finish();
                }
                break;
            case 2:
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                break;
            default:
                // The fetch runs on whatever thread runs this task. Only its result is posted to
                // mainHandler, so DispatchRunnable code 20 handles it on that handler's thread.
                StatusResult status = AuthApi.fetchAccount(activity.getApplicationContext());
                activity.mainHandler.post(new DispatchRunnable(20, activity, status));
                break;
        }
    }
}

/*
 * Click handler for the cashier screen whose type picks the action: 0 closes the activity, 1
 * starts the app payment, and any other value starts scan payment, both through the activity's
 * static helpers.
 */
package app.membership;

import android.view.View;

import top.ralravex.script.ui.home.activity.MembershipPayCashierActivity;

public final class CashierClickListener implements View.OnClickListener {

    public final int type;
    public final MembershipPayCashierActivity activity;

    public CashierClickListener(MembershipPayCashierActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0:
                this.activity.finish();
                break;
            case 1:
                MembershipPayCashierActivity.startAppPay(this.activity);
                break;
            default:
                MembershipPayCashierActivity.startScanPay(this.activity);
                break;
        }
    }
}

/*
 * Background task that polls the order status of packageId on its activity. Both branches make the
 * same pollOrderStatus call, so the type stored at construction does not change what runs.
 */
package app.membership;

import top.ralravex.script.ui.home.activity.MembershipPayCashierActivity;

public final class CashierRefreshTask implements Runnable {

    public final int type;
    public final MembershipPayCashierActivity activity;
    public final long packageId;

    public CashierRefreshTask(MembershipPayCashierActivity activity, long packageId, int type) {
        this.type = type;
        this.activity = activity;
        this.packageId = packageId;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                this.activity.pollOrderStatus(this.packageId);
                break;
            default:
                this.activity.pollOrderStatus(this.packageId);
                break;
        }
    }
}

/*
 * Main-thread hand-off for order results. Type 0 casts payload to ApiResponse and calls
 * onScanOrderResult; any other type casts it to a Map and calls onAlipayResult, each with
 * packageId. The payload must match the type or the cast throws ClassCastException.
 * OrderRequestTask passes an ApiResponse with type 0 and the payV2 map with type 1.
 */
package app.membership;

import auth.ApiResponse;

import java.util.Map;

import top.ralravex.script.ui.home.activity.MembershipPayCashierActivity;

public final class PayResultTask implements Runnable {

    public final int type;
    public final MembershipPayCashierActivity activity;
    public final Object payload;
    public final long packageId;

    public PayResultTask(MembershipPayCashierActivity activity, Object payload, long packageId, int type) {
        this.type = type;
        this.activity = activity;
        this.payload = payload;
        this.packageId = packageId;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                MembershipPayCashierActivity.onScanOrderResult(this.activity, (ApiResponse) this.payload, this.packageId);
                break;
            default:
                MembershipPayCashierActivity.onAlipayResult(this.activity, (Map) this.payload, this.packageId);
                break;
        }
    }
}

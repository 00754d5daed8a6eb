/*
 * Creates a membership order on the server and routes the reply back to the activity's main
 * thread. Type 0 posts to /orders and, when the reply carries a non-empty order string, passes
 * that string to the Alipay SDK's payV2 and posts the returned map. Any other type posts to
 * /orders/scan and forwards the raw response. Both branches send package_id and an optional
 * trimmed activation_code, and pass authCode to OrderApi.postJson. Results reach the activity as
 * PayResultTask (type 1 for Alipay, type 0 for scan), or as DispatchRunnable code 21 when the
 * Alipay branch fails.
 */
package app.membership;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import auth.ApiResponse;
import app.auth.OrderApi;
import app.dispatch.DispatchRunnable;

import java.util.HashMap;
import java.util.Map;

import top.ralravex.script.ui.home.activity.MembershipPayCashierActivity;

public final class OrderRequestTask implements Runnable {

    public final int type;
    public final MembershipPayCashierActivity activity;
    public final String authCode;
    public final String activationCode;
    public final long packageId;

    public OrderRequestTask(MembershipPayCashierActivity activity, String authCode, String activationCode, long packageId, int type) {
        this.type = type;
        this.activity = activity;
        this.authCode = authCode;
        this.activationCode = activationCode;
        this.packageId = packageId;
    }

    @Override
    public void run() {
        String authCode = this.authCode;
        String activationCode = this.activationCode;
        switch (this.type) {
            case 0: {
                // Alipay order: create it, then hand the order string to the Alipay SDK
                MembershipPayCashierActivity activity = this.activity;
                Context applicationContext = activity.getApplicationContext();
                // The request uses activity.packageId, while the posted results carry the
                // packageId given to the constructor.
                long selectedPackageId = activity.packageId;
                HashMap params = new HashMap();
                params.put("package_id", selectedPackageId);
                // A whitespace-only code passes this check and is sent as an empty string after
                // trim; a null or empty code leaves the key out.
                if (!TextUtils.isEmpty(activationCode)) {
                    params.put("activation_code", activationCode.trim());
                }
                ApiResponse response = OrderApi.postJson(applicationContext, "/orders", params, authCode);
                Handler handler = activity.mainHandler;
                if (response.success) {
                    String orderInfo = (String) response.data;
                    if (!TextUtils.isEmpty(orderInfo)) {
                        // payV2 returns its result map directly, so the payment step runs on this
                        // thread before anything is posted; type 1 routes the map to
                        // onAlipayResult.
                        Map<String, String> payResult = new PayTask(activity).payV2(orderInfo, true);
                        handler.post(new PayResultTask(activity, payResult, this.packageId, 1));
                        // Returning here keeps the failure dispatch below from also being posted.
                        return;
                    }
                }
                // Reached when the request failed or when it succeeded with empty data; both cases
                // go to DispatchRunnable code 21 with the full response.
                handler.post(new DispatchRunnable(21, activity, response));
                break;
            }
            default: {
                // Scan-to-pay order
                MembershipPayCashierActivity activity = this.activity;
                Context applicationContext = activity.getApplicationContext();
                long selectedPackageId = activity.packageId;
                HashMap params = new HashMap();
                params.put("package_id", selectedPackageId);
                if (!TextUtils.isEmpty(activationCode)) {
                    params.put("activation_code", activationCode.trim());
                }
                ApiResponse response = OrderApi.postJson(applicationContext, "/orders/scan", params, authCode);
                // The scan reply is forwarded whether or not it succeeded, so onScanOrderResult
                // receives both outcomes.
                activity.mainHandler.post(new PayResultTask(activity, response, this.packageId, 0));
                break;
            }
        }
    }
}

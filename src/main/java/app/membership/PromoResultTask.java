/*
 * Applies a promo check result only if it is still current. The activity must not be finishing,
 * the request id must equal the activity's latest counter, and the selected plan must be the one
 * that was checked. A failure removes both cached prices for that package, refreshes the list and
 * shows a toast. A success with a price stores it and refreshes the list.
 */
package app.membership;

import android.text.TextUtils;
import android.widget.Toast;

import app.auth.MembershipPlan;
import app.auth.PromoResult;

import app.util3.AppUtils2;

import java.util.HashMap;
import java.util.regex.Pattern;

import top.ralravex.script.ui.home.activity.MembershipPackPayActivity;

public final class PromoResultTask implements Runnable {
    public final MembershipPackPayActivity activity;
    public final PromoResult result;
    public final int requestId;
    public final long packageId;

    public PromoResultTask(MembershipPackPayActivity _activity, int requestId, long packageId,
                           PromoResult _result) {
        this.activity = _activity;
        this.requestId = requestId;
        this.packageId = packageId;
        this.result = _result;
    }

    @Override
    public final void run() {
        Pattern pattern = MembershipPackPayActivity.ACTIVATION_CODE_PATTERN;
        MembershipPackPayActivity _activity = this.activity;
        if (_activity.isFinishing()) {
            return;
        }
        // A reply from an older check is dropped here. Example: request id 3 arriving when the
        // counter is already 4.
        if (this.requestId != _activity.pendingCount.get()) {
            return;
        }
        MembershipPlan membershipPlan = _activity.packageAdapter.getSelectedItem();
        if (membershipPlan == null) {
            return;
        }
        long l = membershipPlan.id;
        long j = this.packageId;
        // The user may have picked another plan while the request was running.
        if (l != j) {
            return;
        }
        PromoResult result = this.result;
        HashMap hashMap = _activity.resultCache;
        HashMap hashMap2 = _activity.queryCache;
        if (!result.success) {
            hashMap2.remove(Long.valueOf(j));
            hashMap.remove(Long.valueOf(j));
            PackAdapter packageAdapter = _activity.packageAdapter;
            if (!packageAdapter.items.isEmpty()) {
                packageAdapter.notifyDataSetChanged();
            }
            String str2 = result.message;
            Toast.makeText(_activity, TextUtils.isEmpty(str2) ? "优惠码无效" : str2, 0).show();
            return;
        }
        String str3 = result.priceDisplay;
        // A success without a display price leaves both caches unchanged.
        if (TextUtils.isEmpty(str3)) {
            return;
        }
        hashMap.put(Long.valueOf(j), new PromoInfo(str3, result.originalAmount, result.discountRate));
        // When an activation code is stored, the query cache entry is removed so the promo entry
        // alone supplies the price. Otherwise the price is also kept in the query cache.
        if (!TextUtils.isEmpty(AppUtils2.getActivationCode(_activity))) {
            hashMap2.remove(Long.valueOf(j));
        } else {
            hashMap2.put(Long.valueOf(j), str3);
        }
        PackAdapter packageAdapter2 = _activity.packageAdapter;
        if (!packageAdapter2.items.isEmpty()) {
            packageAdapter2.notifyDataSetChanged();
        }
    }

}

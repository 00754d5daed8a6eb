/*
 * Handles clicks on the membership pack pay screen. Action 0 closes the screen. Any other action
 * sends the selected plan to the cashier screen in an Intent. The displayed price comes from the
 * cached promo result first, then the query cache, and finally the plan's own price. A non-empty
 * promo original amount or discount rate overrides the plan values. The activation code is
 * attached only when non-empty.
 */
package app.membership;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import app.auth.MembershipPlan;

import java.util.HashMap;
import java.util.regex.Pattern;

import top.ralravex.script.ui.home.activity.MembershipPackPayActivity;
import top.ralravex.script.ui.home.activity.MembershipPayCashierActivity;

public final class PackPayClickListener implements View.OnClickListener {
    /**
     * Selects the click behaviour: 0 finishes the activity, and any other value opens the cashier.
     */
    public final int action;
    public final MembershipPackPayActivity activity;
 
    public PackPayClickListener(MembershipPackPayActivity _activity, int i) {
        this.action = i;
        this.activity = _activity;
    }

    @Override
    public final void onClick(View v) {
        MembershipPackPayActivity _activity = this.activity;
        switch (this.action) {
            case 0:
                Pattern pattern = MembershipPackPayActivity.ACTIVATION_CODE_PATTERN;
                _activity.finish();
                return;
            default:
                MembershipPlan membershipPlan = _activity.packageAdapter.getSelectedItem();
                // With no selection, or a plan id of zero or less, there is no valid plan to pay
                // for, so the click does nothing.
                if (membershipPlan == null) {
                    return;
                }
                long id = membershipPlan.id;
                if (id <= 0) {
                    return;
                }
                Intent intent = new Intent(_activity, MembershipPayCashierActivity.class);
                intent.putExtra("package_id", id);
                intent.putExtra("package_name", membershipPlan.name);
                HashMap hashMap = _activity.resultCache;
                PromoInfo promoInfo = (PromoInfo) hashMap.get(Long.valueOf(id));
                String str = membershipPlan.price;
                // Example: if the promo cache has no entry for id 5 and the query cache maps 5 to
                // a string, that string is shown. If both are empty, the plan's own price is used.
                String str2 = (promoInfo == null || TextUtils.isEmpty(promoInfo.priceDisplay)) ?
                        (String) _activity.queryCache.get(id) : promoInfo.priceDisplay;
                if (TextUtils.isEmpty(str2)) {
                    str2 = str;
                }
                intent.putExtra("price_display", str2);
                intent.putExtra("duration_line",
                        _activity.getDurationText(membershipPlan.membershipDays,
                                membershipPlan.bonusDays));
                // The plan price is the default original amount. A non-empty original amount from
                // the promo result replaces it below.
                intent.putExtra("original_amount", str);
                PromoInfo promoInfo2 =
                        (PromoInfo) hashMap.get(Long.valueOf(id));
                if (promoInfo2 != null) {
                    String str3 = promoInfo2.originalAmount;
                    if (!TextUtils.isEmpty(str3)) {
                        intent.putExtra("original_amount", str3);
                    }
                    String str4 = promoInfo2.discountRate;
                    if (!TextUtils.isEmpty(str4)) {
                        intent.putExtra("discount_rate", str4);
                    }
                }
                String activationCode = _activity.getActivationCode();
                if (!TextUtils.isEmpty(activationCode)) {
                    intent.putExtra("activation_code", activationCode);
                }

                // The launcher starts the cashier screen, so its result comes back through the
                // callback registered with that launcher.
                _activity.loginLauncher.launch(intent);
                return;
        }
    }

}

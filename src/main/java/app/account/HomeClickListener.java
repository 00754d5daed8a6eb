/*
 * Routes clicks on AccountFragment buttons through one listener class whose action code, fixed at
 * construction, picks the branch. The register and login branches open shared dialogs with a
 * TaskRunnable follow-up, and the purchase branch opens a screen. The logout branch builds a
 * confirmation dialog whose positive button hands control to ConfirmDialogListener.
 */
package app.account;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.report.TaskRunnable;
import app.util3.AppUtils;
import app.util3.AppUtils2;
import top.ralravex.script.R;
import top.ralravex.script.ui.home.activity.MembershipPackPayActivity;

/** AccountFragment 中按钮的点击处理。 */
public final class HomeClickListener implements View.OnClickListener {
    public final int action;
    public final AccountFragment owner;
    public HomeClickListener(AccountFragment owner, int action) {
        this.action = action; this.owner = owner;
    }
    @Override
    public void onClick(View v) {
        // Codes: 0 register dialog, 1 login dialog, 2 membership purchase, 3 logout confirmation,
        // anything else contact page.
        switch (action) {
            case 0: { // 协议弹窗
                AccountFragment self = owner;
                // The register and login dialogs share the same follow-up task mode, 24.
                AppUtils.showRegisterDialog(self, new TaskRunnable(self, 24), null);
                return;
            }
            case 1: {
                AccountFragment self = owner;
                AppUtils.showLoginDialog(self, new TaskRunnable(self, 24), null);
                return;
            }
            case 2: { // 未开通会员时跳转会员购买页
                AccountFragment fragment = owner;
                // When membership is already active the click does nothing; only non-members are
                // sent to the purchase screen.
                if (!AppUtils2.isMembershipActive(fragment.requireContext())) fragment.startActivity(new Intent(fragment.requireContext(), MembershipPackPayActivity.class)); } return;
            case 3: { // 退出登录确认
                AccountFragment fragment = owner;
                com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(fragment.requireContext(), 0);
                builder.setTitle(R.string.logout);
                builder.setMessage(R.string.logout_confirm_hint);
                // A null listener on the negative button just lets the button close the dialog.
                builder.setNegativeButton(R.string.cancel, null);
                // Mode 1 lands in ConfirmDialogListener's default branch, which clears the login;
                // mode 0 would start file cleanup instead.
                builder.setPositiveButton(R.string.logout, new ConfirmDialogListener(fragment, 1));
                builder.show();
                return;
            }
            default: { // 联系我们 → 外部浏览器
                AccountFragment fragment = owner;
                // The URL comes from a string resource and is opened with ACTION_VIEW, so the
                // system picks the app that handles it.
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(R.string.contact_us_url))));
                return;
            }
        }
    }
}

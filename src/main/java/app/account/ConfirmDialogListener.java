/*
 * Handles the positive button of a confirmation dialog for AccountFragment, choosing its work by
 * the mode fixed at construction. Mode 0 shows a non-cancelable progress dialog and hands the
 * fragment and that dialog to a DispatchRunnable on BackgroundExecutor. Every other mode clears
 * the stored account values and refreshes the account view right away.
 */
package app.account;

import android.content.DialogInterface;
import android.widget.Toast;

import app.dispatch.DispatchRunnable;
import executor.BackgroundExecutor;
import app.util3.AppUtils2;
import top.ralravex.script.R;
import top.ralravex.script.func.ScriptDb;

/** AccountFragment 确认对话框的按钮回调：0 清理项目文件，其它为退出登录。 */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AccountFragment owner;
    public ConfirmDialogListener(AccountFragment owner, int mode) {
        this.mode = mode; this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface d, int w) {
        switch (mode) {
            case 0: { // 清理前显示 loading，后台执行清理
                AccountFragment fragment = owner;
                androidx.appcompat.app.AlertDialog.Builder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(fragment.requireContext(), 0);
                builder.setTitle("正在清理...");
                builder.setMessage("请稍候，正在清理项目文件...");
                builder.setCancelable(false);
                androidx.appcompat.app.AlertDialog dialog = builder.show();
                BackgroundExecutor.execute(new DispatchRunnable(24, fragment, dialog));
                return;
            }
            default: { // 退出登录：清除登录信息
                AccountFragment fragment = owner;
                ScriptDb db = AppUtils2.getAccountPrefs(fragment.requireContext());
                // The token, the activation code and the logged-in flag are all reset before
                // updateAccountView runs, so the view reads the logged-out state.
                db.putString("acc_jwt", "");
                db.putBoolean("acc_logged_in", false);
                db.putString("acc_activation_code", "");
                fragment.updateAccountView();
                Toast.makeText(fragment.requireContext(), R.string.logout_done, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}

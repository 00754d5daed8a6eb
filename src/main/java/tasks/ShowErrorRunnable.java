package tasks;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.account.AccountFragment;
import top.ralravex.script.project.Project;

/**
 * Ends a background job on the UI thread: closes its progress dialog and reports the outcome.
 * kind 4: first the progress dialog, second the activity, value the HTTP status of a failed
 * update check. kind 5: first the AccountFragment, second the progress dialog, value the number
 * of files and folders deleted by clearing the project.
 */
public final class ShowErrorRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final int value;
    public final int kind;

    public ShowErrorRunnable(Object first, Object second, int value, int kind) {
        this.first = first;
        this.second = second;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                AlertDialog progress = (AlertDialog) first;
                Activity activity = (Activity) second;
                if (activity.isFinishing()) {
                    return;
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                new MaterialAlertDialogBuilder(activity)
                        .setTitle("检查更新")
                        .setMessage("检查更新失败，服务器返回 " + value)
                        .setPositiveButton("确定", null)
                        .show();
                return;
            }
            default: {
                AccountFragment fragment = (AccountFragment) first;
                AlertDialog progress = (AlertDialog) second;
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // The cached config belonged to the files just deleted.
                Project.clear();
                if (fragment.isAdded()) {
                    Toast.makeText(fragment.requireContext(), "已清空当前项目，共删除 " + value + " 项", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}

/*
 * Handles the results of two activity launches from HomeFragment, chosen by mode. Mode 0 receives
 * the packager's result: it deletes the file the fragment recorded in currentFile, then, if the
 * fragment is still added, shows an install dialog on success, a retry dialog when the result
 * reports a permission refusal, or a toast otherwise. Any other mode re-runs the project import
 * when the launched activity returns RESULT_OK. Retries go through FragmentDialogListener, which
 * calls buildPackager again.
 */
package app.account;

import top.ralravex.script.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.ui.DialogClickListener;

import java.io.File;
import java.text.SimpleDateFormat;

public final class PackagerResultCallback implements ActivityResultCallback {

    public final int mode;

    public final HomeFragment owner;

    public PackagerResultCallback(HomeFragment homeFragment, int i) {

        this.mode = i;
        this.owner = homeFragment;
    }

    @Override
    public final void onActivityResult(Object object) {

        switch (mode) {
            case 0:
            {
                HomeFragment fragment = this.owner;

                ActivityResult activityResult = (ActivityResult) object;

                File buildDir = fragment.currentFile;

                // Cleared before the result is inspected, so the file is removed and forgotten on
                // every outcome, including cancellation.
                fragment.currentFile = null;

                // File.delete removes a directory only when it is empty; its return value is
                // ignored here.
                if (buildDir != null && buildDir.exists())
                    buildDir.delete();

                // The result can arrive after the fragment was detached; requireContext below
                // would then throw, so all UI work is skipped.
                if (fragment.isAdded()) {

                    Intent data = activityResult.getData();

                    if (activityResult.getResultCode() == Activity.RESULT_OK && data != null) {

                        String apkPath = data.getStringExtra("apkPath");

                        // A successful result without a non-empty apkPath extra shows nothing at
                        // all.
                        if (apkPath != null && !apkPath.isEmpty()) {

                            // The result's data URI is passed, together with the path and context,
                            // to the install button's listener.
                            Uri apkUri = data.getData();

                            Context context = fragment.requireContext();

                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, 0);
                            builder.setTitle("打包完成");
                            builder.setMessage("已生成：" + apkPath);
                            builder.setNegativeButton("关闭", null);
                            builder.setPositiveButton("安装", new DialogClickListener(1, apkUri, context, apkPath));
                            builder.show();
                        }

                    } else {

                        // A non-OK code, or OK with null data, lands here; only the packagerDenied
                        // extra separates a permission refusal from other failures.
                        if (data != null && data.getBooleanExtra("packagerDenied", false)) {

                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext(), 0);

                            builder.setTitle(R.string.packager_permission_denied_title);
                            builder.setMessage(R.string.packager_permission_denied_message);
                            builder.setNegativeButton(R.string.packager_cancel, null);
                            builder.setPositiveButton(R.string.packager_retry, new FragmentDialogListener(fragment, 0));
                            builder.show();

                        } else {

                            Toast.makeText(fragment.requireContext(), R.string.packager_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return;
            }
            default:
            {
                HomeFragment homeFragment = this.owner;

                ActivityResult activityResult = (ActivityResult) object;

                SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;

                // Cancelled or failed results leave the project list as it is.
                if (homeFragment.isAdded() && activityResult.getResultCode() == Activity.RESULT_OK)
                    homeFragment.importProject();

                return;
            }
        }
    }
}

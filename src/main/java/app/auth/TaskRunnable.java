/*
 * Bundles several unrelated deferred actions into one Runnable, whose four Object fields are cast
 * differently per kind. Callers must pass types matching the kind, or the casts throw. Kinds 0 and
 * 1 sync a send-code button with a stored cooldown, kind 2 forwards a float-menu item to a script
 * callback, and kind 3 finishes loading an example project and opens it. Kind 4 zips a project and
 * posts a kind-5 TaskRunnable back to the UI thread. That default branch closes the progress
 * dialog and either reports the zip error or hands the zip to an external packager activity
 * through a content URI.
 */
package app.auth;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Scriptable;

import storage.VerifyCooldown;
import Messages.ErrorFormatter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.appcompat.app.AlertDialog;
import app.util.ActivityUtils;
import app.account.HomeFragment;

import top.ralravex.script.ScriptActivity;
import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJson;
import top.ralravex.script.func.ScriptFiles;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.service.FloatMenuController;
import top.ralravex.script.service.FloatMenuItem;
import top.ralravex.script.R;

// Runs one of several deferred actions, chosen by kind.
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object context;
    public final Object view;
    public final Object extra;

    public TaskRunnable(int kind, Object owner, Object context, Object view, Object extra) {
        this.kind = kind;
        this.owner = owner;
        this.context = context;
        this.view = view;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // owner runs before slot 0 of the shared timer array in extra may be overwritten
                // below.
                CancelTimersRunnable p = (CancelTimersRunnable) owner;
                p.run();
                Fragment fr = (Fragment) context;
                // Reads the remaining seconds stored under the reset key; kind 1 runs the same
                // logic under the register key.
                int sec = VerifyCooldown.remainingCooldown(fr.requireContext(), "reset");
                MaterialButton btn = (MaterialButton) view;
                // Zero or a negative value means no cooldown is left, so the button is enabled
                // with the plain send-code label.
                if (sec <= 0) {
                    btn.setEnabled(true);
                    btn.setText(R.string.auth_send_code);
                } else {
                    btn.setEnabled(false);
                    // Example: with 45 seconds left, the button is disabled and shows the
                    // countdown text with 45. A 45000 ms ButtonCountdownTimer is then started and
                    // stored in slot 0 of extra.
                    btn.setText(fr.getString(R.string.auth_countdown, sec));
                    ((CountDownTimer[]) extra)[0] = new ButtonCountdownTimer(sec * 1000L, btn, fr, (CountDownTimer[]) extra, 1).start();
                }
                break;
            }
            case 1: {
                CancelTimersRunnable p1 = (CancelTimersRunnable) owner;
                p1.run();
                Fragment fr = (Fragment) context;
                // Same as kind 0, but with the register cooldown key and a final
                // ButtonCountdownTimer argument of 0 instead of 1.
                int sec = VerifyCooldown.remainingCooldown(fr.requireContext(), "register");
                MaterialButton btn = (MaterialButton) view;
                if (sec <= 0) {
                    btn.setEnabled(true);
                    btn.setText(R.string.auth_send_code);
                } else {
                    btn.setEnabled(false);
                    btn.setText(fr.getString(R.string.auth_countdown, sec));
                    ((CountDownTimer[]) extra)[0] = new ButtonCountdownTimer(sec * 1000L, btn, fr, (CountDownTimer[]) extra, 0).start();
                }
                break;
            }
            case 2:
                FloatMenuController fmc = (FloatMenuController) owner;
                Scriptable sc = (Scriptable) context;
                Callable cb = (Callable) view;
                FloatMenuItem item = (FloatMenuItem) extra;
                // Kind 2 only forwards: owner, context, view and extra are the controller, script
                // scope, callable and menu item.
                fmc.runJsCallback(sc, cb, item);
                break;
            case 3:
                Activity act = (Activity) owner;
                AlertDialog dlg = (AlertDialog) context;
                Exception ex = (Exception) view;
                File dir = (File) extra;
                // The loading flag is cleared first, so it is reset on both the success and
                // failure paths.
                ActivityUtils.loading = false;
                // The dialog is dismissed only while the activity is not finishing and the dialog
                // is still showing.
                if (!act.isFinishing() && dlg.isShowing()) {
                    dlg.dismiss();
                }
                // A null exception with a non-null directory means the example was prepared; any
                // other combination shows the failure toast.
                if (ex == null && dir != null) {
                    ScriptUtils.storageDir = dir.getAbsolutePath();
                    // The storage directory and example mode are set before Project.clear, so
                    // Project.info below runs with the example directory in place.
                    ActivityUtils.exampleMode = true;
                    Project.clear();
                    RalravexScriptJson ralravexScriptJson = Project.info(act.getApplicationContext());
                    // Missing project info or an empty home page undoes the switch: example mode
                    // is turned off, the normal storage directory is restored, and the project is
                    // cleared again before the toast.
                    if (ralravexScriptJson == null || ralravexScriptJson.resolveHomePage().isEmpty()) {
                        if (ActivityUtils.exampleMode) {
                            ActivityUtils.exampleMode = false;
                            ScriptUtils.setStorageDir(act);
                            Project.clear();
                        }
                        Toast.makeText(act, R.string.example_no_home_page, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Intent intent = new Intent(act, ScriptActivity.class);
                    // The extra marks the launched ScriptActivity as an example session.
                    intent.putExtra("example_session", true);
                    act.startActivity(intent);
                } else {
                    Toast.makeText(act, R.string.example_load_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                File src = (File) context;
                File dest = (File) view;
                SimpleDateFormat fmt = HomeFragment.dateFormat;
                HomeFragment hf = (HomeFragment) owner;
                hf.getClass();
                IOException exc = null;
                // The zip runs on whichever thread calls run, and a partly written destination is
                // deleted when it throws IOException.
                try { HomeFragment.zipProject(src, dest); }
                catch (IOException e) { exc = e; if (dest.exists()) dest.delete(); }
                IOException ioException = exc;
                Activity activity = hf.getActivity();
                // With no activity, nothing is posted and the dialog in extra stays open.
                // Otherwise the default branch receives the fragment as owner, the dialog as
                // context, the caught exception or null as view, and the zip file as extra.
                if (activity != null)
                    activity.runOnUiThread(new TaskRunnable(5, hf, extra, ioException, dest));
                break;
            default:
                SimpleDateFormat fmt1 = HomeFragment.dateFormat;
                HomeFragment fr1 = (HomeFragment) owner;
                fr1.getClass();
                AlertDialog dialog = (AlertDialog) context;
                // The dialog is dismissed even when the fragment is detached; everything after
                // this needs an added fragment.
                if (dialog.isShowing()) dialog.dismiss();
                if (fr1.isAdded()) {
                    IOException ioex = (IOException) view;
                    // A non-null exception means zipping failed; the alert shows a fixed prefix
                    // followed by the text ErrorFormatter appends for that exception.
                    if (ioex != null) {
                        Context ctx = fr1.requireContext();
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx, 0);
                        builder.setTitle("打包失败");
                        builder.setMessage(ErrorFormatter.appendMessage(ioex, new StringBuilder("压缩工程失败：")));
                        builder.setPositiveButton("知道了", null);
                        builder.show();
                    } else {
                        Context ctx1 = fr1.requireContext();
                        File out = (File) extra;
                        // currentFile records the zip being handed off; a failed launch below sets
                        // it back to null.
                        fr1.currentFile = out;
                        // The file is shared as a content URI from the app's FileProvider
                        // authority rather than as a raw file path.
                        Uri uri = FileProvider.getUriForFile(ctx1, "com.android.ralravex.script.pro.provider", out);
                        Intent pkgIntent = new Intent();
                        // An explicit component targets an activity in another package, so
                        // launching fails if no such activity is installed.
                        pkgIntent.setComponent(new ComponentName("com.android.ralravex.script.packagerPro", "top.ralravex.script.packager.PackagerActivity"));
                        pkgIntent.setDataAndType(uri, "application/zip");
                        // With the URI also placed in ClipData, the receiving app can read the zip.
                        pkgIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        pkgIntent.setClipData(ClipData.newRawUri("packProject", uri));
                        // These extras give the packager the script base directory, the
                        // isProVersion flag and the host version name and code.
                        pkgIntent.putExtra("jsBaseDir", ScriptFiles.getJsBaseDir());
                        pkgIntent.putExtra("isRalravexScriptApp", ScriptFiles.isProVersion());
                        pkgIntent.putExtra("hostVersionName", "2.1.08");
                        pkgIntent.putExtra("hostVersionCode", 2108);
                        try {
                            fr1.pickDirLauncher.launch(pkgIntent);
                        } catch (Exception launchEx) {
                            // On any launch failure the handed-off file is forgotten and deleted,
                            // so no stale zip remains, then an alert shows the exception text.
                            fr1.currentFile = null;
                            if (out.exists()) out.delete();
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx1, 0);
                            builder.setTitle("打包失败");
                            builder.setMessage(ErrorFormatter.appendMessage(launchEx,
                                    new StringBuilder("无法打开打包助手：")));
                            builder.setPositiveButton("知道了", null);
                            builder.show();
                        }
                    }
                }
                break;
        }
    }
}

/*
 * Runs one of several unrelated jobs, chosen by an integer code, and reads its inputs from three
 * untyped slots. The jobs append an event record to a log file in the cache, finish a code
 * editor's word-wrap pass, set up emoji font support, show dialogs or toasts, delete a file and
 * post the result back to a view, and run an account check that can lead into project packaging.
 * Case 7 builds a case 8 task from its result and posts it to the activity's UI thread, so the UI
 * follow-up always runs on the main thread. Callers must pair taskId with the object types each
 * case casts target, payload and extra to.
 */
package app.report;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.account.AccountFragment;
import app.account.FragmentDialogListener;
import app.account.HomeFragment;
import app.auth.AuthApi;
import app.auth.DismissClickListener;
import app.auth.StatusResult;
import app.auth.TaskRunnable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import executor.BackgroundExecutor;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import app.logs.EventLogFiles;
import app.util3.AppUtils2;
import app.panel.DialogClickListener;
import app.panel.FileItem;
import session.DialogState;
import Messages.ErrorFormatter;
import app.ui.FileListAdapter;

import io.github.rosemoe.sora.widget.CodeEditor;
import io.github.rosemoe.sora.widget.layout.WordwrapLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import top.ralravex.script.MainActivity;
import top.ralravex.script.R;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.js.DeleteResultTask;
import top.ralravex.script.project.ProjectConfig;
import top.ralravex.script.service.FloatService;

import ui.SocketServiceConnection;
import ui.SocketUiCallback;

// taskId 决定 run() 执行哪一段任务
public final class BackgroundTask
        implements Runnable
{
    /**
     * Values 0 to 8 each have their own case; any other value, such as 9, falls to the default
     * case, which expects an AccountFragment in target.
     */
    public final int taskId;

    /**
     * What these hold depends on taskId: case 0, for example, reads target as a FileReporter,
     * payload as the event code and extra as the params map.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    public BackgroundTask(
            final int taskId,
            final Object target,
            final Object payload,
            final Object extra
    )
    {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Always selects case 3; the arguments come in target, extra, payload order, so the
     * MainActivity is second and the message text third.
     */
    public BackgroundTask(
            final SocketUiCallback target,
            final MainActivity extra,
            final String payload
    )
    {
        this.taskId = 3;
        this.target = target;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public final void run()
    {
        // Each case casts the fields without checking them, so a taskId paired with the wrong
        // objects throws ClassCastException at the first cast.
        switch (taskId) {
            case 0: {
                final String eventCode = (String) payload;
                final Map<String, String> map = (Map<String, String>) extra;
                final FileReporter owner = (FileReporter) target;
                final Context context = owner.context;
                // Without a context there is no cache directory to write into, so the event is
                // dropped.
                if (context == null) return;
                File f = new File(context.getExternalCacheDir() + File.separator + EventLogFiles.fileName);
                File parent = f.getParentFile();
                // The parent directory is created on first use; if mkdirs fails, the event is
                // dropped and nothing is retried.
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) {
                        return;
                    }
                }
                if (!f.exists()) {
                    try {
                        if (!f.createNewFile()) {
                            return;
                        }
                    } catch (IOException e) {
                        Log.e("FileUtils", "Error creating new file", e);
                        return;
                    }
                }
                long maxFileSize = 10;
                // The integer division rounds down to whole megabytes, so the write is refused
                // only from 11 MB up: a 10.9 MB file gives 10, which is not above 10, and is still
                // appended to.
                if (f.length() / (1024 * 1024) > maxFileSize) {
                    Log.e("FileUtils", "File size is larger than " + maxFileSize + "MB");
                    return;
                }
                OutputStreamWriter writer = null;
                try {
                    // Append mode adds each event after earlier ones; a block is an event code
                    // line, a Params line, one key: value line per map entry and a blank separator
                    // line.
                    FileOutputStream stream = new FileOutputStream(f, true);
                    writer = new OutputStreamWriter(stream);
                    StringBuilder sb = new StringBuilder();
                    sb.append("Event code: ").append(eventCode).append("\n");
                    sb.append("Params:").append("\n");
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                    }
                    sb.append("\n");
                    writer.write(sb.toString());
                    writer.flush();
                } catch (IOException e) {
                    Log.e("FileUtils", "Error appending event to file", e);
                } finally {
                    // Closing in finally releases the file even when the write fails; close errors
                    // are only logged.
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            Log.e("FileUtils", "Error closing OutputStreamWriter", e);
                        }
                    }
                }
                return; }
// target is the layout that produced the line breaks, payload the editor they were computed for,
// and extra the results.
case 1: {
final WordwrapLayout lg = (WordwrapLayout) target;
final CodeEditor callerEditor = (CodeEditor) payload;
// The result is discarded when the editor now lays out with a different layout from the one
// that produced it.
if (callerEditor.getLayout() != lg) {
    return;
}
// The sorted line-break results (extra) are the library's own types, which only the layout itself
// can read: it keeps its row table, and the editor measures and draws it again.
callerEditor.requestLayout();
// The layout is marked not busy once the new layout pass is requested.
callerEditor.setLayoutBusy(false);
callerEditor.getEventHandler().scrollBy(0, 0, false);
return; }
// payload is the caller's init callback and extra the executor on which the font metadata loads.
case 2: {
    final Context context = (Context) target;
    final EmojiCompat.InitCallback loader = (EmojiCompat.InitCallback) payload;
    final ThreadPoolExecutor executor = (ThreadPoolExecutor) extra;
    try {
        final FontRequestEmojiCompatConfig request = DefaultEmojiCompatConfig.create(context);
        // A null config means the device has no usable font provider; the exception is caught
        // below and reaches the caller's callback as a failure.
        if (request == null) {
            throw new RuntimeException("EmojiCompat font provider not available on this device.");
        }
        // The font's metadata loads on the given executor, which is shut down once the load has
        // loaded or failed.
        request.setLoadingExecutor(executor);
        request.registerInitCallback(loader);
        request.registerInitCallback(new EmojiCompat.InitCallback() {
            @Override
            public void onInitialized() {
                executor.shutdown();
            }

            @Override
            public void onFailed(Throwable throwable) {
                executor.shutdown();
            }
        });
        EmojiCompat.init(request);
    } catch (Throwable throwable) {
        // Any error while building, registering or initialising lands here; the executor is shut
        // down directly because the shutdown callback may not have been registered or run.
        loader.onFailed(throwable);
        executor.shutdown();
    }
    return; }
// Unchecks the remote switch held by the socket service, then shows payload as a one-button notice
// on the MainActivity in extra.
case 3: {
    final SocketUiCallback ah = (SocketUiCallback) target;
    final SocketServiceConnection conn = (SocketServiceConnection) ah.owner;
    CompoundButton swRemote = (CompoundButton) conn.service.toggle;
    // When the service has no toggle, only the dialog is shown.
    if (swRemote != null) {
        swRemote.setChecked(false);
    }
    // show tips dialog
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((MainActivity) extra, 0);
    builder.setTitle("温馨提示");
    builder.setMessage((String) payload);
    builder.setPositiveButton("知道了", null);
    builder.show();
    return; }
// Deletes the file or directory tree on the current thread, then posts a DeleteResultTask carrying
// the boolean result through the view in extra, so the adapter is updated on the UI thread.
case 4: {
    final FileListAdapter tmpThis = (FileListAdapter) target;
    boolean deleteSuccess = FileListAdapter.deleteRecursively(new File(((FileItem) payload).getFile()));
    DeleteResultTask deleteResultTask = new DeleteResultTask(tmpThis, 2, deleteSuccess);
    ((View) extra).post(deleteResultTask);
    return; }
case 5: {
    final FloatService svc = (FloatService) target;
    final String title = (String) payload;
    final String message = (String) extra;
    // Passes the title and message on to the floating service's dialog.
    svc.dialog(title, message);
    return; }
// Closes the progress dialog in target, then shows the exception from extra as an error dialog on
// the activity in payload.
case 6: {
    ((AlertDialog) target).dismiss();
    
    Exception e = (Exception) extra;
    final StringBuilder sb = new StringBuilder();
    sb.append("检查更新失败: ");
    // The "检查更新失败: " prefix is already in sb when ErrorFormatter.appendMessage builds the final text.
    final String errorMsg = ErrorFormatter.appendMessage(e, sb);
    
    final MaterialAlertDialogBuilder errorBuilder = new MaterialAlertDialogBuilder((AppCompatActivity) payload, 0);
    errorBuilder.setTitle("检查更新失败");
    errorBuilder.setMessage(errorMsg);
    errorBuilder.setPositiveButton("确定", null);
    errorBuilder.show();
    
    return; }
// The loading dialog moves from extra to payload in the posted case 8 task, and the StatusResult
// becomes its extra.
case 7: {
    final HomeFragment fragment = (HomeFragment) target;
    final Context appContext = (Context) payload;
    final StatusResult statusResult = AuthApi.fetchAccount(appContext);
    
    final Activity activity = fragment.getActivity();
    // With no activity there is no UI thread to post to, so the result is dropped.
    if (activity != null) {
        activity.runOnUiThread(new BackgroundTask(8, fragment, (AlertDialog) extra, statusResult));
    }
    return; }
case 8: {
    final HomeFragment fragment = (HomeFragment) target;
    final AlertDialog loadingDialog = (AlertDialog) payload;
    // The loading dialog is closed before the isAdded check so it does not stay open after the
    // fragment has left.
    if (loadingDialog.isShowing()) {
        loadingDialog.dismiss();
    }
    
    // Fragment 已分离时不再弹窗
    if (!fragment.isAdded()) {
        return;
    }

    final StatusResult result = (StatusResult) extra;
    // 请求失败
    if (!result.success) {
        String errMsg = result.message;
        // When DialogState.handleAuthFailure takes the error, no toast is shown.
        if (DialogState.handleAuthFailure(fragment, errMsg)) {
            return;
        }
        // A null or empty message falls back to the network-failure string; requireContext would
        // throw for a detached fragment, which the isAdded check above rules out.
        String toastMsg = TextUtils.isEmpty(errMsg) ? fragment.getString(R.string.activation_network_failed) : errMsg;
        Toast.makeText(fragment.requireContext(), toastMsg, Toast.LENGTH_LONG).show();
        return;
    }

    // 非会员：弹出升级提示
    if (!AppUtils2.isMembershipActive(fragment.requireContext())) {
        Context context = fragment.requireContext();
        // The inflated layout becomes the custom title, holding the content text and the close
        // button; it has no parent because the dialog attaches it.
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_onsale, null);

        TextView tvContent = (TextView) dialogLayout.findViewById(R.id.dialog_content_text);
        tvContent.setText(R.string.membership_upgrade_dialog_content);
        
        // 右上角的关闭按钮
        ImageButton ivClose = (ImageButton) dialogLayout.findViewById(R.id.iv_close_btn);
        
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, 0);
        
        builder.setCustomTitle(dialogLayout);
        
        builder.setMessage(R.string.membership_upgrade_dialog_title);
        
        builder.setPositiveButton(R.string.membership_upgrade_dialog_yes, new DialogClickListener(fragment, context));
        
        // The dialog is created before the close button is wired, because the button's listener
        // needs this dialog instance.
        AlertDialog dialogToShow = builder.create();
        
        // 点击关闭按钮直接关闭弹窗
        ivClose.setOnClickListener(new DismissClickListener(dialogToShow, 3));
        
        dialogToShow.show();
        return;
    }

    // 会员：打包当前项目
    final Context packContext = fragment.requireContext();
    try {
        // The lookup serves only to test whether the packager app is installed;
        // NameNotFoundException means it is missing, and the user is offered an install action
        // instead.
        packContext.getPackageManager().getPackageInfo("com.android.ralravex.script.packagerPro", 0);
    } catch (PackageManager.NameNotFoundException e) {
        MaterialAlertDialogBuilder installBuilder = new MaterialAlertDialogBuilder(packContext, 0);
        installBuilder.setTitle(R.string.packager_not_installed_title);
        installBuilder.setMessage(R.string.packager_not_installed_message);
        installBuilder.setNegativeButton(android.R.string.cancel, null);
        installBuilder.setPositiveButton(R.string.packager_install, new FragmentDialogListener(fragment, 1));
        installBuilder.show();
        return;
    }
    // Packing needs the storage directory to exist, to contain the config file checked by
    // ProjectConfig.hasConfigFile, and an export directory that exists or can be made; each failed
    // check shows its own dialog and stops.
    File projectDir = new File(ScriptUtils.getStorageDir());
    if (!projectDir.isDirectory()) {
        MaterialAlertDialogBuilder errorBuilder = new MaterialAlertDialogBuilder(packContext, 0);
        errorBuilder.setTitle("打包失败");
        errorBuilder.setMessage("项目目录不存在：" + projectDir.getAbsolutePath());
        errorBuilder.setPositiveButton("知道了", null);
        errorBuilder.show();
    } else if (!ProjectConfig.hasConfigFile(projectDir)) {
        MaterialAlertDialogBuilder errorBuilder = new MaterialAlertDialogBuilder(packContext, 0);
        errorBuilder.setTitle("缺少配置");
        errorBuilder.setMessage("项目根目录缺少 ralravexScript.json，请先同步项目后重试");
        errorBuilder.setPositiveButton("知道了", null);
        errorBuilder.show();
    } else {
        File exportDir = new File(packContext.getCacheDir(), "pack-export");
        if (!exportDir.exists() && !exportDir.mkdirs()) {
            MaterialAlertDialogBuilder errorBuilder = new MaterialAlertDialogBuilder(packContext, 0);
            errorBuilder.setTitle("打包失败");
            errorBuilder.setMessage("无法创建临时目录：" + exportDir.getAbsolutePath());
            errorBuilder.setPositiveButton("知道了", null);
            errorBuilder.show();
        } else {
            // 清空上次导出的临时文件
            if (exportDir.isDirectory()) {
                // listFiles returns null on an I/O error, in which case clearing is skipped.
                File[] oldFiles = exportDir.listFiles();
                if (oldFiles != null) {
                    for (File oldFile : oldFiles) {
                        HomeFragment.deleteRecursively(oldFile);
                    }
                }
            }
            // The millisecond timestamp gives each pack a new file name.
            File zipFile = new File(exportDir, "project-pack-" + System.currentTimeMillis() + ".zip");
            MaterialAlertDialogBuilder progressBuilder = new MaterialAlertDialogBuilder(packContext, 0);
            progressBuilder.setMessage(R.string.packing_in_progress);
            // The user cannot dismiss the progress dialog; it is passed with the project directory
            // and zip target to TaskRunnable case 4 on the background executor.
            progressBuilder.setCancelable(false);
            Dialog progressDialog = progressBuilder.create();
            progressDialog.show();
            BackgroundExecutor.execute(new TaskRunnable(4, fragment, projectDir, zipFile, progressDialog));
        }
    }
    return; }
// Any taskId above 8 or below 0 ends up here.
default: {
    final AccountFragment fragment = (AccountFragment) target;
    // Dismissing and toasting happen only while the fragment is attached, since requireContext
    // throws otherwise.
    if (fragment.isAdded()) {
        ((AlertDialog) payload).dismiss();
        Toast.makeText(fragment.requireContext(), "清理失败: " + ((Exception) extra).getMessage(), Toast.LENGTH_SHORT).show();
    }
}
        }
    }
}

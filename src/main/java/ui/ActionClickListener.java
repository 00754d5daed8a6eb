/*
 * Runs one of five click actions chosen by type. These slide in the side panel with device ID and
 * LAN IP, run a script file through FloatService and Engines, act on an account settings item,
 * flip the name sort order, or open the script screen through SplashActivity. Both objects are
 * read only when the click arrives, so they must still be valid then.
 */
package ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;

import app.ui.FileListAdapter;
import app.ui.FileViewHolder;

import java.io.File;

import top.ralravex.script.MainActivity;
import top.ralravex.script.R;
import top.ralravex.script.SplashActivity;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.js.Engines;
import top.ralravex.script.project.Project;
import top.ralravex.script.project.json.RalravexScriptJson;
import top.ralravex.script.service.FloatService;

import app.panel.DialogClickListener;
import app.panel.FileItem;
import app.panel.SettingsItem;

import app.account.AccountFragment;
import app.account.ConfirmDialogListener;
import app.account.HomeFragment;
import app.account.OwnerHolder;

import app.util.AppUtils;

import app.drawer.PanelHolder;

/**
 * type decides what first and second hold: 0 MainActivity and PanelHolder, 1 FileListAdapter and
 * FileItem, 2 MenuAdapter and FileViewHolder, 3 HomeFragment and View, any other HomeFragment and
 * Context. A mismatch throws ClassCastException.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int type;
    public final Object first;
    public final Object second;

    public ActionClickListener(int i, Object obj, Object obj2) {
        this.type = i;
        this.first = obj;
        this.second = obj2;
    }

    /**
     * The SettingsItem argument is not stored; the item is looked up by adapter position when the
     * click arrives.
     */
    public ActionClickListener(MenuAdapter submitTask, FileViewHolder fileViewHolder, SettingsItem settingsItem) {
        this.type = 2;
        this.first = submitTask;
        this.second = fileViewHolder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                MainActivity activity = (MainActivity) this.first;
                PanelHolder panelHolder = (PanelHolder) this.second;
                activity.preparePanel();
                View panel = panelHolder.panel;
                // The slide starts at minus the panel width. A panel not yet laid out reports
                // width 0, so 70% of the screen width is used instead: a 1080 px screen gives a
                // start of -756.
                int w = -panel.getWidth();
                if (w == 0) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    w = -((int) (metrics.widthPixels * 0.7d));
                }
                // The overlay and panel must be visible before the slide starts.
                panelHolder.overlay.setVisibility(View.VISIBLE);
                // Puts the panel's left edge at 0 so that translationX alone decides where it is
                // drawn during the slide.
                panel.setLeft(0);
                panel.setVisibility(View.VISIBLE);
                // Device ID and LAN IP are read again on every open, so the text and copy buttons
                // show current values.
                String deviceId = ScriptUtils.getDeviceId(activity);
                String ip = ScriptUtils.getLocalIp();
                Log.d("debug", "设备ID：" + deviceId);
                ((MaterialTextView) panel.findViewById(R.id.device_id)).setText("设备ID：" + deviceId);
                ((MaterialTextView) panel.findViewById(R.id.local_ip)).setText("局域网IP：".concat(ip));
                // The copy listeners are replaced on each open so they hold the values just read.
                // Type 0 copies the ID as it is, and type 1 swaps a null IP for an empty string.
                panel.findViewById(R.id.copy_device_id).setOnClickListener(new CopyClickListener(activity, deviceId, 0));
                panel.findViewById(R.id.copy_ip).setOnClickListener(new CopyClickListener(activity, ip, 1));
                // Animates translationX from w to 0 over 500 ms, sliding the panel in from the
                // left edge.
                ObjectAnimator animator = ObjectAnimator.ofFloat(panel, "translationX", new float[]{w, 0.0f});
                animator.setDuration(500L);
                animator.start();
                return;
            case 1:
                FileListAdapter adapter = (FileListAdapter) this.first;
                // Without accessibility permission the click does nothing.
                if (AppUtils.checkAccessibilityPermissions(adapter.getContext())) {
                    // Uses the static FloatService.floatService, which must already be set or this
                    // throws NullPointerException. The same file path is then executed by Engines
                    // with the flag true.
                    FloatService.floatService.setJsFile(new File(((FileItem) this.second).getFile()));
                    FloatService.floatService.startScript();
                    new Engines(adapter.getContext()).execScript(new File(((FileItem) this.second).getFile()), true);
                }
                return;
            case 2:
                MenuAdapter submitTask = (MenuAdapter) this.first;
                FileViewHolder holder = (FileViewHolder) this.second;
                // A position of -1 means the holder has no position. Such clicks, and clicks with
                // no listener, are ignored.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != -1 && submitTask.listener != null) {
                    // The listener must be an OwnerHolder; its owner fragment's mItems is indexed
                    // by the adapter position.
                    AccountFragment accountFragment = ((OwnerHolder) submitTask.listener).owner;
                    SettingsItem option = (SettingsItem) accountFragment.mItems.get(adapterPosition);
                    int function = option.getFunctionType();
                    // Function types: 5 does nothing, 6 asks to confirm clearing the project, 7
                    // shows the support URL dialog, and any other value toasts an unknown-type
                    // message.
                    if (function != 5) {
                        if (function != 6) {
                            if (function != 7) {
                                Toast.makeText(accountFragment.requireContext(), "未知功能类型: " + option.getFunctionType(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Context ctx = accountFragment.requireContext();
                            String supportUrl = ctx.getString(R.string.support_url);
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx, 0);
                            builder.setTitle(R.string.common_tip);
                            builder.setMessage(supportUrl);
                            // The positive button hands the support URL to DialogClickListener
                            // with mode 0; the negative button only dismisses.
                            final DialogClickListener listener = new DialogClickListener(ctx, 0, supportUrl);
                            builder.setPositiveButton(builder.getContext().getText(R.string.support_inform), listener);
                            builder.setNegativeButton(R.string.common_cancle, null);
                            builder.show();
                            return;
                        }
                        MaterialAlertDialogBuilder confirmBuilder = new MaterialAlertDialogBuilder(accountFragment.requireContext(), 0);
                        confirmBuilder.setTitle("清空当前项目？");
                        confirmBuilder.setMessage("将永久删除当前项目目录中的脚本、配置和缓存文件，且无法恢复。APP 本身和账号数据不会被删除。");
                        // Clearing happens only in ConfirmDialogListener once the user confirms;
                        // cancelling closes the dialog without action.
                        confirmBuilder.setPositiveButton("确认清空", new ConfirmDialogListener(accountFragment, 0));
                        confirmBuilder.setNegativeButton("取消", null);
                        confirmBuilder.show();
                    }
                }
                return;
            case 3:
                HomeFragment fragment = (HomeFragment) this.first;
                // Flips initialLoad, which picks the label (true gives 名称正序, false gives 名称倒序),
                // then shows currentPath again so the listing follows it.
                fragment.initialLoad = !fragment.initialLoad;
                ((TextView) ((View) this.second).findViewById(R.id.sort_option)).setText(fragment.initialLoad ? "名称正序" : "名称倒序");
                fragment.showDirectory(fragment.currentPath);
                return;
            default:
                HomeFragment homeFragment = (HomeFragment) this.first;
                Context context = (Context) this.second;
                // Project.clear runs before Project.info reads this context's project info.
                Project.clear();
                RalravexScriptJson json = Project.info(context);
                // Info that exists but whose home page resolves empty posts a toast (mode 7) to
                // the main looper and starts nothing. Null info still goes on to SplashActivity.
                if (json != null && json.resolveHomePage().isEmpty()) {
                    new Handler(Looper.getMainLooper()).post(new ToastTask(context, 7));
                    return;
                }
                // Starts SplashActivity from the fragment with the extra goto set to
                // ScriptActivity.
                Intent intent = new Intent(view.getContext(), SplashActivity.class);
                intent.putExtra("goto", "ScriptActivity");
                homeFragment.startActivity(intent);
                return;
        }
    }
}

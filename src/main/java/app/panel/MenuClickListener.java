/*
 * Click handler for the items of a MorePopup, and every mode first dismisses the popup. Mode 0
 * opens SystemInfoActivity, mode 1 opens OpenSourceActivity, mode 2 starts an update check, and
 * any other value opens LogActivity. The update check shows a non-cancelable progress dialog. It
 * hands that dialog and the host to UpdateCheckRunnable through BackgroundExecutor.execute, and
 * the result runnables later dismiss it.
 */
package app.panel;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import executor.BackgroundExecutor;
import app.menu.MorePopup;
import top.ralravex.script.ui.home.LogActivity;
import top.ralravex.script.ui.home.activity.OpenSourceActivity;
import top.ralravex.script.ui.home.activity.SystemInfoActivity;

public final class MenuClickListener implements View.OnClickListener {
    public final int mode;
    public final MorePopup dialog;
    public final androidx.appcompat.app.AppCompatActivity host;

    public MenuClickListener(MorePopup popupMenu, androidx.appcompat.app.AppCompatActivity host, int mode) {
        this.mode = mode;
        this.dialog = popupMenu;
        this.host = host;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                this.dialog.dismiss();
                Context context = this.host;
                context.startActivity(new Intent(context, SystemInfoActivity.class));
                return;
            }
            case 1: {
                this.dialog.dismiss();
                Context context = this.host;
                context.startActivity(new Intent(context, OpenSourceActivity.class));
                return;
            }
            case 2: {
                this.dialog.dismiss();
                androidx.appcompat.app.AppCompatActivity host = this.host;
                androidx.appcompat.app.AlertDialog.Builder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(host, 0);
                builder.setTitle("检查更新");
                builder.setMessage("正在检查应用更新，请稍候...");
                // Non-cancelable, so the user cannot close it before a result arrives;
                // UpdateFoundRunnable and UpdateCheckRunnable mode 1 dismiss it.
                builder.setCancelable(false);
                androidx.appcompat.app.AlertDialog progressDialog = builder.show();
                // Uses the constructor that takes the host first, which sets mode 0, the check
                // itself.
                BackgroundExecutor.execute(new UpdateCheckRunnable(host, progressDialog));
                return;
            }
            default: {
                this.dialog.dismiss();
                Context context = this.host;
                context.startActivity(new Intent(context, LogActivity.class));
                return;
            }
        }
    }
}

/*
 * Replaces the update-check progress dialog with a dialog that offers the new version. It shows
 * the current and latest version names and a download button. The download button uses
 * DialogClickListener mode 1, which opens downloadUrl with an ACTION_VIEW intent, while the other
 * button only closes the dialog. UpdateChecker posts this runnable to the UI thread when the
 * server reports code 0.
 */
package app.panel;

import Messages.ErrorFormatter;

public final class UpdateFoundRunnable implements Runnable {
    public final androidx.appcompat.app.AlertDialog dialog;
    public final androidx.appcompat.app.AppCompatActivity host;
    public final String downloadUrl;
    public final String latestVersion;
    public final String currentVersion;

    public UpdateFoundRunnable(androidx.appcompat.app.AlertDialog dialog, androidx.appcompat.app.AppCompatActivity host, String downloadUrl, String latestVersion, String currentVersion) {
        this.dialog = dialog;
        this.host = host;
        this.downloadUrl = downloadUrl;
        this.latestVersion = latestVersion;
        this.currentVersion = currentVersion;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Dismissed first so the progress dialog does not stay under the result dialog.
        this.dialog.dismiss();
        androidx.appcompat.app.AppCompatActivity activity = this.host;
        com.google.android.material.dialog.MaterialAlertDialogBuilder alertDialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity, 0);
        alertDialogBuilder.setTitle("发现新版本");
        StringBuilder builder = new StringBuilder("当前版本: ").append(this.currentVersion).append("\n最新版本: ");
        // The message is assembled by ErrorFormatter.concat from the latest version, the download
        // question and the prefix already in builder.
        alertDialogBuilder.setMessage(ErrorFormatter.concat(this.latestVersion, "\n\n是否立即下载更新？", builder));
        alertDialogBuilder.setPositiveButton("立即下载", new DialogClickListener(activity, 1, this.downloadUrl));
        alertDialogBuilder.setNegativeButton("稍后再说", null);
        alertDialogBuilder.show();
    }
}

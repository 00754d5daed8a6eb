package app.panel;

import app.text.StringHelper;

public final class UpdateFoundRunnable implements Runnable {
    public final j.l_2 dialog;
    public final j.o_2 host;
    public final String downloadUrl;
    public final String latestVersion;
    public final String currentVersion;

    public UpdateFoundRunnable(j.l_2 dialog, j.o_2 host, String downloadUrl, String latestVersion, String currentVersion) {
        this.dialog = dialog;
        this.host = host;
        this.downloadUrl = downloadUrl;
        this.latestVersion = latestVersion;
        this.currentVersion = currentVersion;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Replaces the progress dialog with a prompt showing the current and latest versions.
        this.dialog.dismiss();
        j.o_2 activity = this.host;
        T1.b_2 alertDialogBuilder = new T1.b_2(activity, 0);
        j.g_2 alertParams = alertDialogBuilder.a;
        alertParams.d = "发现新版本";
        StringBuilder builder = new StringBuilder("当前版本: ").append(this.currentVersion).append("\n最新版本: ");
        alertParams.f = StringHelper.appendAndBuild(this.latestVersion, "\n\n是否立即下载更新？", builder);
        // The download button opens downloadUrl through DialogClickListener mode 1. The "later"
        // button only closes the prompt.
        alertDialogBuilder.f("立即下载", new DialogClickListener(activity, 1, this.downloadUrl));
        alertDialogBuilder.d("稍后再说", null);
        alertDialogBuilder.b();
    }
}

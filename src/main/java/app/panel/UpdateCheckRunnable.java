package app.panel;

public final class UpdateCheckRunnable implements Runnable {
    /**
     * The two constructors differ only in argument order, and that order picks the mode.
     */
    public final int mode;
    public final j.l_2 dialog;
    public final j.o_2 host;

    // Shows the "already up to date" dialog.
    public UpdateCheckRunnable(j.l_2 dialog, j.o_2 host) {
        this.mode = 1;
        this.dialog = dialog;
        this.host = host;
    }

    // Runs the update check.
    public UpdateCheckRunnable(j.o_2 host, j.l_2 dialog) {
        this.mode = 0;
        this.host = host;
        this.dialog = dialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // Mode 0 blocks on network I/O, so it must not run on the UI thread.
                UpdateChecker.checkForUpdate(this.dialog, this.host);
                return;
            default:
                this.dialog.dismiss();
                T1.b_2 alertDialogBuilder = new T1.b_2(this.host, 0);
                j.g_2 alertParams = alertDialogBuilder.a;
                alertParams.d = "检查完成";
                alertParams.f = "当前已是最新版本，无需更新";
                alertDialogBuilder.f("确定", null);
                alertDialogBuilder.b();
                return;
        }
    }
}

/*
 * Runnable for the update-check flow whose behaviour depends on which constructor built it.
 * Passing the host first sets mode 0, which runs UpdateChecker.checkForUpdate. Passing the dialog
 * first sets mode 1, which replaces the progress dialog with an up-to-date message. The two
 * constructors differ only in parameter order, so swapping the arguments switches the behaviour.
 */
package app.panel;

public final class UpdateCheckRunnable implements Runnable {
    public final int mode;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final androidx.appcompat.app.AppCompatActivity host;

    // Shows the "already up to date" dialog.
    public UpdateCheckRunnable(androidx.appcompat.app.AlertDialog dialog, androidx.appcompat.app.AppCompatActivity host) {
        this.mode = 1;
        this.dialog = dialog;
        this.host = host;
    }

    // Runs the update check.
    public UpdateCheckRunnable(androidx.appcompat.app.AppCompatActivity host, androidx.appcompat.app.AlertDialog dialog) {
        this.mode = 0;
        this.host = host;
        this.dialog = dialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                UpdateChecker.checkForUpdate(this.dialog, this.host);
                return;
            default:
                // Dismisses the progress dialog before showing the result dialog, whose single
                // button only closes it.
                this.dialog.dismiss();
                com.google.android.material.dialog.MaterialAlertDialogBuilder alertDialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this.host, 0);
                alertDialogBuilder.setTitle("检查完成");
                alertDialogBuilder.setMessage("当前已是最新版本，无需更新");
                alertDialogBuilder.setPositiveButton("确定", null);
                alertDialogBuilder.show();
                return;
        }
    }
}

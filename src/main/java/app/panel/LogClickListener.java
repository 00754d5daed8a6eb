/*
 * Click handler for LogActivity controls, where mode picks the action. Mode 0 clears the search
 * box, and mode 1 toggles emptyView along with the soft keyboard. Any other value opens a
 * confirmation dialog before all logs are cleared. It reads and writes LogActivity's fields
 * directly, and the clearing itself is done by ConfirmClickListener built with 3.
 */
package app.panel;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.ExecutorService;

import app.auth.ConfirmClickListener;
import top.ralravex.script.ui.home.LogActivity;

public final class LogClickListener implements View.OnClickListener {
    public final int mode;
    public final LogActivity activity;

    public LogClickListener(LogActivity logActivity, int mode) {
        this.mode = mode;
        this.activity = logActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        LogActivity logActivity = this.activity;
        switch (this.mode) {
            case 0:
                logActivity.searchInput.setText("");
                return;
            case 1:
                // show is true when the view is currently invisible or gone, so one click shows it
                // and the next click hides it.
                boolean show = logActivity.emptyView.getVisibility() != View.VISIBLE;
                logActivity.emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) {
                    // Focusing the search box first lets showSoftInput attach the keyboard to it.
                    logActivity.searchInput.requestFocus();
                    ((InputMethodManager) logActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(logActivity.searchInput, InputMethodManager.SHOW_IMPLICIT);
                    return;
                } else {
                    // Hiding the view also empties the search text before the keyboard is closed.
                    logActivity.searchInput.setText("");
                    ((InputMethodManager) logActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(logActivity.searchInput.getWindowToken(), 0);
                    return;
                }
            default:
                ExecutorService executorService = LogActivity.executor;
                com.google.android.material.dialog.MaterialAlertDialogBuilder alertDialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(logActivity, 0);
                alertDialogBuilder.setTitle("清空日志");
                alertDialogBuilder.setMessage("确定清空全部日志吗？此操作不可恢复。");
                alertDialogBuilder.setNegativeButton("取消", null);
                // Only the positive button clears the logs; the negative button just closes the
                // dialog.
                alertDialogBuilder.setPositiveButton("清空", new ConfirmClickListener(logActivity, 3));
                alertDialogBuilder.show();
                return;
        }
    }
}

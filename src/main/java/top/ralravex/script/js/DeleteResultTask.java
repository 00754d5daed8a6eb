package top.ralravex.script.js;

import android.widget.Toast;

import app.ui.FileListAdapter;

/**
 * Reports a file-list delete on the UI thread (BackgroundTask 4): a toast with the outcome, and
 * after a successful delete the list's reload (its listener shows the current directory again).
 */
public final class DeleteResultTask implements Runnable {
    public final FileListAdapter adapter;
    public final int kind;
    public final boolean success;

    public DeleteResultTask(FileListAdapter adapter, int kind, boolean success) {
        this.adapter = adapter;
        this.kind = kind;
        this.success = success;
    }

    @Override
    public void run() {
        if (success) {
            Toast.makeText(adapter.getContext(), "删除成功", Toast.LENGTH_SHORT).show();
            if (adapter.listener != null) {
                adapter.listener.run();
            }
        } else {
            Toast.makeText(adapter.getContext(), "删除失败", Toast.LENGTH_SHORT).show();
        }
    }
}

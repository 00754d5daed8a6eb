package scroll;

import androidx.recyclerview.widget.RecyclerView;

import app.panel.LogScrollRunnable;
import top.ralravex.script.ui.home.LogActivity;

/**
 * Scroll listener of the log list (kind 1): keeps the position indicator in step, turns follow off
 * once the user scrolls up away from the last row, and near either end of the loaded window loads
 * the window around the first row on screen.
 */
public final class DismissClickListener extends RecyclerView.OnScrollListener {
    /**
     * Rows from the window's edge at which the next window is loaded.
     */
    public static final int EDGE = 20;

    public final LogActivity activity;
    public final int kind;

    public DismissClickListener(LogActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LogActivity a = activity;
        // Jumps made by the screen itself report scrolls too; they are left alone.
        if (a.scrolling || a.destroyed) {
            return;
        }
        a.updateIndicator();
        if (dy < 0 && a.followSwitch.isChecked() && !LogActivity.isAtBottom(a)) {
            a.followSwitch.setChecked(false);
        }
        int count = a.adapter.getItemCount();
        int first = a.layoutManager.findFirstVisibleItemPosition();
        int last = a.layoutManager.findLastVisibleItemPosition();
        if (count == 0 || first < 0) {
            return;
        }
        boolean nearTop = dy < 0 && a.baseIndex > 0 && first < EDGE;
        boolean nearEnd = dy > 0 && a.baseIndex + count < a.total && last >= count - EDGE;
        if (nearTop || nearEnd) {
            a.scrolling = true;
            LogActivity.executor.execute(new LogScrollRunnable(a, a.baseIndex + first, a.requestId.incrementAndGet(), 0));
        }
    }
}

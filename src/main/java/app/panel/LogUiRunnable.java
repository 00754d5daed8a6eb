/*
 * Runnable with four behaviours over LogActivity, chosen by mode. Mode 0 runs a log-database
 * operation through Room on the calling thread, then moves to the UI thread. Mode 1 ends the
 * scrolling flag, and mode 2 resets the view to an empty list with a toast. Any other value
 * updates the fast scroller's visibility. Mode 0 posts mode 2, so the view resets only after
 * performBlocking returns.
 */
package app.panel;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import dao.LogDaoImpl;
import app.platform.serializers.DispatchFunction;
import top.ralravex.script.ui.home.LogActivity;

public final class LogUiRunnable implements Runnable {
    public final int mode;
    public final LogActivity activity;

    public LogUiRunnable(LogActivity logActivity, int mode) {
        this.mode = mode;
        this.activity = logActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LogActivity logActivity = this.activity;
        switch (this.mode) {
            case 0:
                LogDaoImpl logDaoImpl = (LogDaoImpl) logActivity.database.logDao();
                DispatchFunction dispatchFunction = new DispatchFunction(19);
                androidx.room.util.DBUtil.performBlocking(logDaoImpl.db, false, true, dispatchFunction);
                // Posts mode 2 so the view reset happens on the main thread after the database
                // call returns.
                logActivity.runOnUiThread(new LogUiRunnable(logActivity, 2));
                return;
            case 1:
                logActivity.scrolling = false;
                return;
            case 2:
                logActivity.total = 0;
                // With a filter active the count reads zero; otherwise it is blank, matching
                // LogPageLoader.
                logActivity.countText.setText(logActivity.filter.isEmpty() ? "" : "0 条");
                logActivity.baseIndex = 0;
                logActivity.adapter.setData(new ArrayList());
                logActivity.updateIndicator();
                Toast.makeText(logActivity, "日志已清空", Toast.LENGTH_SHORT).show();
                return;
            default:
                if (!logActivity.destroyed) {
                    // Hides the scroller when the total is zero or nothing is loaded into the
                    // adapter.
                    if (logActivity.total <= 0 || logActivity.adapter.getItemCount() == 0) {
                        logActivity.scroller.setVisibility(View.GONE);
                        return;
                    }
                    // True when the total exceeds what the adapter holds, meaning more entries
                    // exist even if the current list fits on screen.
                    boolean hasMore = logActivity.total > logActivity.adapter.getItemCount();
                    boolean canScroll = logActivity.recyclerView.canScrollVertically(1) || logActivity.recyclerView.canScrollVertically(-1);
                    // Requires the content to exceed the visible extent by more than 2 pixels.
                    boolean overflows = logActivity.recyclerView.computeVerticalScrollRange() > logActivity.recyclerView.computeVerticalScrollExtent() + 2;
                    boolean showScroller = hasMore || canScroll || overflows;
                    // 0 and 8 are View.VISIBLE and View.GONE.
                    logActivity.scroller.setVisibility(showScroller ? 0 : 8);
                    return;
                }
                return;
        }
    }
}

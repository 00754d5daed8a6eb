/*
 * Applies a loaded page of log entries to LogActivity. It stores the total and base index, swaps
 * the adapter's data, scrolls to the right row and posts follow-up work. Stale results are dropped
 * by comparing requestId with the activity's current counter, so only the latest request updates
 * the screen. Before scrolling it sets scrolling to true. In forward mode a posted LogUiRunnable
 * mode 1 clears that flag, while reverse mode instead posts a second scroll through
 * LogPageRunnable.
 */
package app.panel;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.LogAdapter;

import top.ralravex.script.ui.home.LogActivity;

public final class LogPageLoader implements Runnable {
    public final LogActivity activity;
    /**
     * Index of the first loaded entry within the whole log, stored as the activity's baseIndex.
     */
    public final int count;
    /**
     * Total number of matching entries, shown in countText and stored as the activity's total.
     */
    public final int position;
    public final boolean reverse;
    public final int requestId;
    public final List items;
    public final int targetOffset;

    public LogPageLoader(LogActivity logActivity, int requestId, int position, int count, List list, boolean reverse, int targetOffset) {
        this.activity = logActivity;
        this.requestId = requestId;
        this.position = position;
        this.count = count;
        this.items = list;
        this.reverse = reverse;
        this.targetOffset = targetOffset;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int scrollPosition;
        LogActivity logActivity = this.activity;
        // A newer request changes the activity's counter, so an older loader that finishes late
        // exits here without touching the view.
        if (logActivity.destroyed || this.requestId != logActivity.requestId.get()) {
            return;
        }
        int i = this.position;
        logActivity.total = i;
        // The count text only appears while a filter is set. For example, 12345 prints with a
        // grouping separator as 12,345.
        logActivity.countText.setText(logActivity.filter.isEmpty() ? "" : String.format(Locale.CHINESE, "%,d 条", Integer.valueOf(i)));
        logActivity.baseIndex = this.count;
        LogAdapter logAdapter = logActivity.adapter;
        List list = this.items;
        // A null list is shown as an empty one instead of being passed to the adapter.
        logAdapter.setData(list == null ? new ArrayList() : list);
        if (this.reverse) {
            scrollPosition = Math.max(0, logAdapter.getItemCount() - 1);
        } else {
            // Converts the absolute target into an index within this page and clamps it. For
            // example, targetOffset 250 with count 200 and 30 items gives 50, which is clamped to
            // 29.
            scrollPosition = Math.max(0, Math.min(logAdapter.getItemCount() - 1, this.targetOffset - this.count));
        }
        // Stays true until the posted LogUiRunnable mode 1 clears it in the forward path.
        logActivity.scrolling = true;
        if (logAdapter.getItemCount() > 0) {
            // Jump straight to the target item, dropping any pending saved scroll state.
            LinearLayoutManager layoutManager = logActivity.layoutManager;
            layoutManager.scrollToPositionWithOffset(scrollPosition, 0);
        }
        if (this.reverse) {
            // Posted so the second scroll to the last row runs after the work already queued on
            // the view.
            logActivity.recyclerView.post(new LogPageRunnable(logActivity, scrollPosition, 1));
        } else {
            logActivity.recyclerView.post(new LogUiRunnable(logActivity, 1));
        }
        logActivity.updateIndicator();
    }
}

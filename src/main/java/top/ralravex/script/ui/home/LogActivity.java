/*
 * Shows stored log entries in a list that holds a window of rows, with `baseIndex` giving the
 * window's start among `total` matching entries. reload bumps `requestId` and submits a
 * LogPageRunnable carrying the new id to a single-thread executor. loadPage runs blocking queries
 * for a window around an index and posts a LogPageLoader only if its generation still equals
 * `requestId` and the activity is alive. This drops results made stale by a newer reload or by
 * onDestroy. updateIndicator turns the first visible row into the position text and the scroller
 * state. scrollToPosition pins a row to the bottom edge across several layout passes.
 */
package top.ralravex.script.ui.home;

import Messages.ErrorFormatter;

import app.panel.LogClickListener;
import app.panel.LogPageLoader;
import app.panel.LogPageRunnable;
import app.panel.LogScrollRunnable;
import app.panel.LogUiRunnable;
import app.panel.SearchTextWatcher;
import app.ui.LogAdapter;

import editor.event.ListenerAdapter;

import jobs.InsertTask;

import androidx.appcompat.app.AppCompatActivity;

import listener.SwitchListener;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;

import dao.LogDao;
import dao.LogDaoImpl;
import dao.PageQuery;
import dao.SearchPageQuery;

import androidx.room.util.DBUtil;

import scroll.DismissClickListener;

import top.ralravex.script.R;
import top.ralravex.script.database.BaseLogDatabase;
import top.ralravex.script.database.LogEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class LogActivity extends AppCompatActivity {
   /**
    * Static, so it is shared by every instance of this activity, and its single thread runs queued
    * queries one at a time in submission order.
    */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * Generation counter. Each reload and onDestroy increments it, so any load started earlier sees
    * a mismatch and does not post its rows.
    */
   public final AtomicInteger requestId = new AtomicInteger();
   public final Handler handler = new Handler(Looper.getMainLooper());
   public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
   public BaseLogDatabase database;
   public LogAdapter adapter;
   public RecyclerView recyclerView;
   public FastLogScroller scroller;
   public TextView positionText;
   public View emptyView;
   public EditText searchInput;
   public TextView countText;
   public LinearLayoutManager layoutManager;
   public MaterialSwitch followSwitch;
   /**
    * Adapter position p stands for entry baseIndex + p among `total`, because the adapter holds
    * only a window of rows.
    */
   public int baseIndex;
   public int total;
   public boolean autoScrolled;
   /**
    * Set while scrollToPosition is working. Every exit path clears it except the ones that post a
    * retry.
    */
   public boolean scrolling;
   public boolean destroyed;
   public String filter = "";
   public Runnable pendingRunnable;

   public static boolean isAtBottom(LogActivity activity) {
      // Reaching the bottom of the list is not enough, because the loaded window may end before
      // the last entry. Example: baseIndex 700, last visible 299 and total 1000 give 999 ≥ 999, so
      // this returns true.
      if (activity.total > 0 && activity.adapter.getItemCount() != 0 && !activity.recyclerView.canScrollVertically(1)) {
         int last = activity.layoutManager.findLastVisibleItemPosition();
         return last >= 0 && activity.baseIndex + last >= activity.total - 1;
      }
      return false;
   }

   public final void scrollToPosition(int position, int attempt) {
      // Gives up after attempt 4, after destruction, or when the list has not been measured yet,
      // and clears `scrolling` in each case.
      if (destroyed || position < 0 || attempt > 4 || recyclerView.getHeight() == 0) {
         scrolling = false;
         return;
      }
      View target = layoutManager.findViewByPosition(position);
      if (target == null) {
         // Target is not laid out yet: jump to it and retry after the next layout pass
         layoutManager.scrollToPositionWithOffset(position, 0);
         recyclerView.post(new LogScrollRunnable(this, position, attempt, 1));
         return;
      }
      // Align the target's bottom edge with the list's bottom padding edge
      int desiredBottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
      // Example: height 1000 with 40px bottom padding gives desiredBottom 960. A target bottom at
      // 1100 gives dy 140, which scrolls the content up by 140px.
      int dy = layoutManager.getDecoratedBottom(target) - desiredBottom;
      if (dy != 0) {
         int oldOffset = recyclerView.computeVerticalScrollOffset();
         recyclerView.scrollBy(0, dy);
         // A changed offset means the scroll took effect and layout may move again, so the result
         // is checked once more. An unchanged offset, which happens at the end of the content, or
         // the attempt limit ends the loop.
         if (recyclerView.computeVerticalScrollOffset() != oldOffset && attempt < 4) {
            recyclerView.post(new LogScrollRunnable(this, position, attempt, 2));
            return;
         }
      }
      scrolling = false;
      updateIndicator();
   }

   public final int countLogs() {
      // With no filter, returns the count of all entries. Otherwise the filter text, a "%" prefix
      // in the builder and a "%" suffix go to ErrorFormatter.concat to form the query pattern. The
      // call blocks until the database answers.
      if (filter.isEmpty()) {
         return database.logDao().getTotalCount();
      }
      LogDao logDao = database.logDao();
      StringBuilder builder = new StringBuilder("%");
      String pattern = ErrorFormatter.concat(filter, "%", builder);
      InsertTask query = new InsertTask(pattern, 8);
      return (Integer) DBUtil.performBlocking(((LogDaoImpl) logDao).db, true, false, query);
   }

   public final void loadPage(int generation, int index, int oldFirst, boolean align) {
      List<LogEntry> rows;
      // The window starts 300 rows before the requested index. Without alignment it also starts at
      // least 150 rows above the old first visible row. Example: index 1200 with oldFirst 900
      // gives min(900, 750) = 750.
      int offset = Math.max(0, index - 300);
      if (!align) {
         offset = Math.max(0, Math.min(offset, oldFirst - 150));
      }
      if (filter.isEmpty()) {
         LogDaoImpl logDao = (LogDaoImpl) database.logDao();
         PageQuery query = new PageQuery(offset);
         rows = (List<LogEntry>) DBUtil.performBlocking(logDao.db, true, false, query);
      } else {
         LogDao logDao = database.logDao();
         StringBuilder stringBuilder = new StringBuilder("%");
         String str = ErrorFormatter.concat(filter, "%", stringBuilder);
         SearchPageQuery query = new SearchPageQuery(str, offset);
         rows = (List<LogEntry>) DBUtil.performBlocking(((LogDaoImpl) logDao).db, true, false, query);
      }
      List<LogEntry> rows2 = rows;
      // Checked after the blocking query, so rows from a superseded request or a destroyed
      // activity are dropped instead of posted.
      if (!destroyed && generation == requestId.get()) {
         runOnUiThread(new LogPageLoader(this, generation, index, offset, rows2, align, oldFirst));
      }
   }

   public final void updateIndicator() {
      // With no entries, shows the empty text, resets the scroller and hides it.
      if (total <= 0 || adapter.getItemCount() == 0) {
         positionText.setText("暂无日志");
         scroller.updateState(0f, 0, 0, "--:--:--");
         scroller.setVisibility(View.GONE);
         return;
      }
      int rows = adapter.getItemCount();
      int first = Math.max(0, layoutManager.findFirstVisibleItemPosition());
      // Clamped so the displayed position never exceeds total.
      int index = Math.min(total - 1, baseIndex + first);
      LogEntry entry;
      if (first >= 0) {
         ArrayList items = adapter.items;
         entry = first < items.size() ? (LogEntry) items.get(first) : null;
      } else {
         entry = null;
      }
      String time = entry == null ? "--:--:--" : timeFormat.format(entry.timestamp);
      float progress = 0f;
      if (total > 1 && rows > 0) {
         int range = recyclerView.computeVerticalScrollRange();
         int extent = recyclerView.computeVerticalScrollExtent();
         int offset = recyclerView.computeVerticalScrollOffset();
         // The fraction scrolled within the loaded window. It is 1 when the content fits without
         // scrolling, which counts as being at the end.
         float pixel = range <= extent ? 1f : offset / (float)(range - extent);
         // The factor simplifies to rows − 1, so this is baseIndex + pixel·(rows−1). Example:
         // baseIndex 700, 301 rows and pixel 0.5 give 850, and with total 1001 the progress is
         // 850/1000 = 0.85.
         float logical = baseIndex + pixel * (rows + baseIndex - 1f - baseIndex);
         progress = Math.max(0f, Math.min(1f, logical / (total - 1f)));
      }
      // Shows a 1-based position with grouping commas, for example "851 / 1,001".
      positionText.setText(String.format(Locale.CHINESE, "%,d / %,d", index + 1, total));
      scroller.updateState(progress, index + 1, total, time);
      recyclerView.post(new LogUiRunnable(this, 3));
   }

   public final void reload() {
      // Incrementing before submitting makes every load still in flight stale.
      LogPageRunnable logPageRunnable = new LogPageRunnable(this, requestId.incrementAndGet(), 0);
      executor.execute(
            logPageRunnable);
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_log);
      database = BaseLogDatabase.getInstance(this);
      recyclerView = findViewById(R.id.recyclerView);
      scroller = findViewById(R.id.scroller);
      positionText = findViewById(R.id.positionText);
      emptyView = findViewById(R.id.emptyView);
      searchInput = findViewById(R.id.searchInput);
      countText = findViewById(R.id.countText);
      followSwitch = findViewById(R.id.followSwitch);
      Toolbar toolbar = findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      if (getSupportActionBar() != null) {
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
      findViewById(R.id.springButton).setOnClickListener(new LogClickListener(this, 1));
      findViewById(R.id.deleteButton).setOnClickListener(new LogClickListener(this, 2));
      findViewById(R.id.clearButton).setOnClickListener(new LogClickListener(this, 0));
      searchInput.addTextChangedListener(new SearchTextWatcher(this, 0));
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      adapter = new LogAdapter();
      recyclerView.setAdapter(adapter);
      recyclerView.addOnScrollListener(new DismissClickListener(this, 1));
      followSwitch.setOnCheckedChangeListener(new SwitchListener(this, 1));
      scroller.setListener(new ListenerAdapter(this, 12));
      // The first load is submitted only after the views, adapter and layout manager are assigned.
      // updateIndicator and scrollToPosition read these fields.
      reload();
   }

   @Override
   public final void onDestroy() {
      // The flag and the fresh generation stop queued loads from posting. Removing
      // `pendingRunnable` cancels a callback still waiting on the handler.
      destroyed = true;
      requestId.incrementAndGet();
      if (pendingRunnable != null) {
         handler.removeCallbacks(pendingRunnable);
      }
      super.onDestroy();
   }

   @Override
   public final boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public final void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // Runs once: `autoScrolled` is set first, so later focus changes do not jump again. When the
      // follow switch is on, it moves to the last loaded row.
      if (hasFocus && !autoScrolled && followSwitch != null && followSwitch.isChecked()) {
         autoScrolled = true;
         // This is −1 when there is no adapter or it is empty, and then no scroll starts.
         int last = adapter == null ? -1 : adapter.getItemCount() - 1;
         if (last >= 0) {
            scrolling = true;
            scrollToPosition(last, 0);
         }
      }
   }
}

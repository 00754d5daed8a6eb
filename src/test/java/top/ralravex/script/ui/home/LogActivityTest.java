package top.ralravex.script.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dao.PageQuery;
import top.ralravex.script.R;
import top.ralravex.script.database.BaseLogDatabase;
import top.ralravex.script.database.LogEntry;
import top.ralravex.script.service.ConsoleCode;
import top.ralravex.script.service.QueueService;

/** The log screen over the log store that a script's console lines go to. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int storedLines() throws Exception {
        return LogActivity.executor.submit(() -> BaseLogDatabase.getInstance(app).logDao().getTotalCount()).get(5, TimeUnit.SECONDS);
    }

    /** A console line as a running script's console hands it on; waits (bounded) until it is stored. */
    private void consoleLine(String text) throws Exception {
        int before = storedLines();
        QueueService.queueOffer(app, ConsoleCode.CONSOLE, text);
        for (int i = 0; i < 250 && storedLines() == before; i++) Thread.sleep(20);
        assertEquals(before + 1, storedLines());
    }

    /** Lets the screen's pending loads finish and their results reach the list. */
    private static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            LogActivity.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void scriptConsoleLineShowsAsTheLastRow() throws Exception {
        String line = "console line " + System.nanoTime();
        consoleLine(line);
        LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        settle();
        LogEntry last = screen.adapter.items.get(screen.adapter.getItemCount() - 1);
        assertEquals(line, last.message);
        assertEquals(screen.total, screen.baseIndex + screen.adapter.getItemCount());
        assertTrue(shows(screen.recyclerView, line));
        String total = String.format(java.util.Locale.CHINESE, "%,d", screen.total);
        assertTrue(screen.positionText.getText().toString().endsWith("/ " + total));
    }

    @Test
    public void searchKeepsOnlyMatchingLines() throws Exception {
        String token = "needle" + System.nanoTime();
        consoleLine("first " + token);
        consoleLine("other line");
        consoleLine("second " + token);
        LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        settle();
        screen.findViewById(R.id.springButton).performClick();
        assertEquals(View.VISIBLE, screen.emptyView.getVisibility());
        screen.searchInput.setText("  " + token + " ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle();
        assertEquals(2, screen.adapter.getItemCount());
        assertEquals("first " + token, screen.adapter.items.get(0).message);
        assertEquals("second " + token, screen.adapter.items.get(1).message);
        assertEquals("2 条", screen.countText.getText().toString());

        // Closing the search bar clears the filter and brings every line back.
        screen.findViewById(R.id.springButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle();
        assertEquals(View.GONE, screen.emptyView.getVisibility());
        assertEquals(storedLines(), screen.total);
        assertEquals("", screen.countText.getText().toString());
    }

    private static void drag(View scroller, float y) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 10f, y, 0);
            scroller.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void draggingTheScrollerLoadsTheWindowAroundThatLine() throws Exception {
        int before = storedLines();
        for (int i = 0; i < PageQuery.PAGE_SIZE + 50; i++) QueueService.queueOffer(app, ConsoleCode.CONSOLE, "line " + i);
        for (int i = 0; i < 500 && storedLines() < before + PageQuery.PAGE_SIZE + 50; i++) Thread.sleep(20);
        int total = storedLines();
        assertEquals(before + PageQuery.PAGE_SIZE + 50, total);
        LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        settle();
        // The newest page, following.
        assertEquals(PageQuery.PAGE_SIZE, screen.adapter.getItemCount());
        assertEquals(total - PageQuery.PAGE_SIZE, screen.baseIndex);

        // To the top: the first page, and follow is off.
        drag(screen.scroller, 0f);
        settle();
        assertFalse(screen.followSwitch.isChecked());
        assertEquals(0, screen.baseIndex);
        assertEquals(PageQuery.PAGE_SIZE, screen.adapter.getItemCount());

        // Back to the bottom: follow is on again and the newest page is back.
        drag(screen.scroller, 100000f);
        settle();
        assertTrue(screen.followSwitch.isChecked());
        assertEquals(total - PageQuery.PAGE_SIZE, screen.baseIndex);
        assertEquals("line " + (PageQuery.PAGE_SIZE + 49), screen.adapter.items.get(PageQuery.PAGE_SIZE - 1).message);
    }

    @Test
    public void clearingLeavesAnEmptyLog() throws Exception {
        consoleLine("to be cleared");
        LogActivity screen = Robolectric.buildActivity(LogActivity.class).setup().get();
        settle();
        screen.findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, storedLines());
        assertEquals(0, screen.adapter.getItemCount());
        assertEquals("暂无日志", screen.positionText.getText().toString());
        assertEquals(View.GONE, screen.scroller.getVisibility());
        assertEquals("日志已清空", ShadowToast.getTextOfLatestToast());

        // The screen opened on the empty store shows the same.
        LogActivity again = Robolectric.buildActivity(LogActivity.class).setup().get();
        settle();
        assertEquals(0, again.adapter.getItemCount());
        assertEquals("暂无日志", again.positionText.getText().toString());
    }
}

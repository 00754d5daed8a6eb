package top.ralravex.script.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.room.util.DBUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import dao.LogDao;
import dao.LogDaoImpl;
import dao.PageQuery;
import dao.SearchPageQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.ralravex.script.service.QueueService;

/** The log store: QueueService queues each console line for the PC and writes it to the Room table that the log screen pages. */
@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {

    /** Room refuses the main thread, so reads run on another, as the log screen's do. */
    private static <T> T off(Callable<T> read) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(read).get(10, TimeUnit.SECONDS);
        } finally {
            thread.shutdown();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<LogEntry> rows(LogDao dao, Object query) throws Exception {
        return off(() -> (List<LogEntry>) DBUtil.performBlocking(((LogDaoImpl) dao).db, true, false, (kotlin.jvm.functions.Function1) query));
    }

    private static void waitForCount(LogDao dao, int count) throws Exception {
        for (int i = 0; i < 500 && off(dao::getTotalCount) < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, (int) off(dao::getTotalCount));
    }

    @Test
    public void queueOfferQueuesTheLineAndStoresIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LogDao dao = BaseLogDatabase.getInstance(app).logDao();
        int before = off(dao::getTotalCount);
        List<String> heard = new ArrayList<>();
        Runnable stop = QueueService.addListener(heard::add);
        QueueService.clear();

        QueueService.queueOffer(app, 1, "hello log");
        HashMap<String, Object> error = new HashMap<>();
        error.put("lineNumber", 3);
        QueueService.queueOffer(app, 2, error);
        stop.run();

        JsonObject line = JsonParser.parseString(QueueService.getQueue().poll()).getAsJsonObject();
        assertEquals(1, line.get("code").getAsInt());
        assertTrue(line.get("message").getAsString().endsWith("hello log"));
        JsonObject map = JsonParser.parseString(QueueService.getQueue().poll()).getAsJsonObject();
        assertEquals(3, map.getAsJsonObject("message").get("lineNumber").getAsInt());
        assertEquals(2, heard.size());

        waitForCount(dao, before + 2);
        List<LogEntry> stored = rows(dao, new PageQuery(before));
        assertEquals("hello log", stored.get(0).message);
        assertEquals("{lineNumber=3}", stored.get(1).message);
    }

    @Test
    public void pagesAndSearchesFollowIdOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LogDao dao = BaseLogDatabase.getInstance(app).logDao();
        int before = off(dao::getTotalCount);
        off(() -> {
            for (int i = 0; i < PageQuery.PAGE_SIZE + 5; i++) {
                QueueService.insertDbNow(app, (i % 100 == 7 ? "needle " : "line ") + i);
            }
            return null;
        });
        waitForCount(dao, before + PageQuery.PAGE_SIZE + 5);
        List<LogEntry> first = rows(dao, new PageQuery(before));
        assertEquals(PageQuery.PAGE_SIZE, first.size());
        assertEquals("line 0", first.get(0).message);
        List<LogEntry> last = rows(dao, new PageQuery(before + PageQuery.PAGE_SIZE));
        assertEquals(5, last.size());
        assertEquals("line 304", last.get(4).message);
        assertTrue(last.get(0).id > first.get(PageQuery.PAGE_SIZE - 1).id);

        List<LogEntry> found = rows(dao, new SearchPageQuery("%needle%", 0));
        assertEquals(3, found.size());
        assertEquals("needle 207", found.get(2).message);
        assertEquals(1, rows(dao, new SearchPageQuery("%needle%", 2)).size());
    }
}

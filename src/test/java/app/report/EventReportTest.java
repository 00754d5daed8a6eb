package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.logs.EventLogFiles;

/** Events stored in the event log file by FileReporter and sent on by EventReporter. */
@RunWith(RobolectricTestRunner.class)
public class EventReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();

    private final ReportSender sender = new ReportSender() {
        @Override
        public void report(String eventName, Map params) {
            sent.add(eventName + " " + new java.util.TreeMap<String, String>(params));
        }
    };

    private static void drain() throws Exception {
        FileReporter.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void storedEventsAreSentOnceInOrder() throws Exception {
        File file = new File(app.getExternalCacheDir(), EventLogFiles.fileName);
        FileReporter store = new FileReporter(app);
        Map<String, String> login = new LinkedHashMap<>();
        login.put("user", "ann");
        login.put("msg", "a: b");
        store.report("login", login);
        store.report("open", new HashMap<String, String>());
        drain();
        assertTrue(file.length() > 0);

        new EventReporter(app, sender).flush();
        drain();
        assertEquals(List.of("login {msg=a: b, user=ann}", "open {}"), sent);
        assertFalse(file.exists());

        // Sent events are gone; a closed reporter stores nothing more.
        store.setIsCloseReport(true);
        store.report("later", login);
        new EventReporter(app, sender).flush();
        drain();
        assertEquals(2, sent.size());
    }
}

package top.ralravex.script.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.ralravex.script.database.BaseLogDatabase;
import top.ralravex.script.js.Engines;
import top.ralravex.script.service.ConsoleCode;
import top.ralravex.script.service.QueueService;

/**
 * Scripts run through the runner as the app starts them (Engines, the socket server and the
 * editor hand on to func.ScriptRunner); what they print is read back from QueueService, which
 * feeds the PC debugger and the log store.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRunnerTest {
    private Application app;
    private final List<JsonObject> sent = new CopyOnWriteArrayList<>();
    private Runnable unlisten;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        ScriptUtils.setStorageDir(app);
        unlisten = QueueService.addListener(json -> sent.add(JsonParser.parseString(json).getAsJsonObject()));
    }

    @After
    public void stopAll() {
        unlisten.run();
        ScriptRunner.stopScripts(true);
        waitFor(() -> ScriptRunner.mainScripts.isEmpty() && ScriptRunner.childScripts.isEmpty());
    }

    /** The console lines (code CONSOLE) without their time prefix. */
    private List<String> console() {
        List<String> out = new ArrayList<>();
        for (JsonObject line : sent) {
            if (line.get("code").getAsInt() == ConsoleCode.CONSOLE) {
                out.add(line.get("message").getAsString().replaceFirst("^\\d\\d:\\d\\d:\\d\\d\\.\\d{3} {6}", ""));
            }
        }
        return out;
    }

    private List<JsonObject> errors() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject line : sent) {
            JsonElement message = line.get("message");
            if (line.get("code").getAsInt() == ConsoleCode.ERROR && message.isJsonObject()) {
                out.add(message.getAsJsonObject());
            }
        }
        return out;
    }

    private static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    private static File write(String path, String text) throws IOException {
        File file = new File(ScriptUtils.getStorageDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static int storedLogs(Application app) throws Exception {
        // Room refuses queries on the main thread, so the count is read as the log screen does.
        FutureTask<Integer> count = new FutureTask<>(() -> BaseLogDatabase.getInstance(app).logDao().getTotalCount());
        new Thread(count).start();
        return count.get();
    }

    @Test
    public void consoleOutputOfARunReachesTheQueueAndTheLogStore() throws Exception {
        int before = storedLogs(app);
        ScriptRunner.runScript("demo/hello.js", "console.log('hello ' + (1 + 2))", app, "main", null);
        assertEquals(List.of("hello 3"), console());
        assertTrue(QueueService.getQueue().stream().anyMatch(json -> json.contains("hello 3")));
        assertTrue(waitFor(() -> {
            try {
                return storedLogs(app) > before;
            } catch (Exception e) {
                return false;
            }
        }));
        // The finished runner leaves the registry, so the next main run is not refused.
        assertTrue(ScriptRunner.mainScripts.isEmpty());
    }

    @Test
    public void timersRunOnTheEventLoopAfterTheCodeInDueOrder() {
        ScriptRunner.runScript("demo/timers.js",
                "setTimeout(function () { console.log('late'); }, 40);"
                        + "setTimeout(function (a, b) { console.log('early ' + a + b); }, 10, 'x', 'y');"
                        + "var gone = setTimeout(function () { console.log('cancelled'); }, 5); clearTimeout(gone);"
                        + "var n = 0; var tick = setInterval(function () { n++; if (n === 3) { clearInterval(tick); console.log('ticks ' + n); } }, 5);"
                        + "console.log('code');",
                app, "main", null);
        // runScript returns once the loop is empty: the interval was cleared, nothing else repeats.
        List<String> lines = console();
        assertEquals("code", lines.get(0));
        assertTrue(lines.contains("ticks 3"));
        assertTrue(lines.indexOf("early xy") < lines.indexOf("late"));
        assertFalse(lines.contains("cancelled"));
        assertEquals(4, lines.size());
    }

    @Test
    public void engineRunsAProjectFileThatRequiresModulesBesideIt() throws Exception {
        write("proj/lib/strings.js", "exports.shout = function (s) { return s.toUpperCase() + '!'; };");
        write("proj/lib/util.js", "var strings = require('./strings'); exports.greet = function (n) { return strings.shout('hi ' + n); };");
        write("proj/main.js", "var util = require('./lib/util'); console.log(util.greet('ann'));");
        new Engines(app).execScript(new File("proj/main.js"), true);
        assertTrue(waitFor(() -> console().contains("HI ANN!")));
        assertTrue(errors().isEmpty());
    }

    @Test
    public void aScriptStartedByAScriptRunsAsItsChild() {
        new Engines(app).executeScriptStr("parent.js",
                "Engines.executeScriptStr('kid.js', \"console.log('kid ' + Engines.childScriptCount())\");"
                        + "var t = setInterval(function () {}, 10);"
                        + "setTimeout(function () { clearInterval(t); console.log('parent done'); }, 1500);");
        assertTrue(waitFor(() -> console().contains("kid 1")));
        assertTrue(waitFor(() -> console().contains("parent done")));
        assertTrue(waitFor(() -> ScriptRunner.mainScripts.isEmpty() && ScriptRunner.childScripts.isEmpty()));
        assertFalse(console().contains("当前有主任务在执行，不能再开启新任务"));
    }

    @Test
    public void aBusyMainScriptRefusesAnotherAndStops() {
        new Engines(app).executeScriptStr("busy.js", "console.log('busy'); while (true) { }");
        assertTrue(waitFor(() -> console().contains("busy")));
        assertEquals(1, ScriptRunner.mainScripts.size());

        ScriptRunner.runScript("other.js", "console.log('other')", app, "main", null);
        assertTrue(console().contains("当前有主任务在执行，不能再开启新任务"));
        assertFalse(console().contains("other"));

        ScriptRunner.stopScripts(true);
        assertTrue(waitFor(ScriptRunner.mainScripts::isEmpty));
        ScriptRunner.runScript("other.js", "console.log('other')", app, "main", null);
        assertTrue(console().contains("other"));
    }

    @Test
    public void aStopIsNoError() {
        new Engines(app).executeScriptStr("ticks.js", "setInterval(function () { console.log('tick'); }, 10);");
        assertTrue(waitFor(() -> console().contains("tick")));
        ScriptRunner.stopScripts(true);
        assertTrue(waitFor(ScriptRunner.mainScripts::isEmpty));
        new Engines(app).executeScriptStr("naps.js", "while (true) { console.log('nap'); System.sleep(50); }");
        assertTrue(waitFor(() -> console().contains("nap")));
        ScriptRunner.stopScripts(true);
        assertTrue(waitFor(ScriptRunner.mainScripts::isEmpty));
        assertTrue(errors().toString(), errors().isEmpty());
    }

    @Test
    public void failuresReachTheConsole() {
        ScriptRunner.runScript("err/bad.js", "var a = 1;\nnope();", app, "main", null);
        JsonObject error = errors().get(0);
        assertEquals("err/bad.js", error.get("sourceName").getAsString());
        assertEquals(2, error.get("lineNumber").getAsInt());
        assertTrue(error.get("message").getAsString().contains("nope"));

        ScriptRunner.runScript("err/req.js", "require('./missing/module');", app, "main", null);
        assertEquals(2, errors().size());
        assertTrue(errors().get(1).get("message").getAsString().contains("module.js"));

        ScriptRunner.runScriptFile(new File("err/absent.js"), app, true, "main", null);
        assertTrue(console().contains("js执行文件不存在：err/absent.js"));
        assertTrue(ScriptRunner.mainScripts.isEmpty());
    }
}

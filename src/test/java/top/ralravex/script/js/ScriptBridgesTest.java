package top.ralravex.script.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.ralravex.script.func.ScriptRunner;
import top.ralravex.script.func.ScriptUtils;
import top.ralravex.script.service.ConsoleCode;
import top.ralravex.script.service.NotificationService;
import top.ralravex.script.service.QueueService;
import top.ralravex.script.service.RalravexScriptServerService;

/**
 * The globals that Init binds beside the runner's core: the console's log window, the WebSocket
 * constructor, the foreground service bridge and the notification listener bridge. Scripts run through the runner;
 * their console lines are read back from QueueService.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptBridgesTest {
    private Application app;
    private final List<String> console = new CopyOnWriteArrayList<>();
    private Runnable unlisten;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        ScriptUtils.setStorageDir(app);
        unlisten = QueueService.addListener(json -> {
            JsonObject line = JsonParser.parseString(json).getAsJsonObject();
            if (line.get("code").getAsInt() == ConsoleCode.CONSOLE) {
                console.add(line.get("message").getAsString().replaceFirst("^\\S+ {6}", ""));
            }
        });
    }

    @After
    public void unlisten() {
        unlisten.run();
        NotificationService.setOnNotificationReceived(null);
    }

    private static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }

    private void run(String script) {
        ScriptRunner.runScript("bridge.js", script, app, "main", null);
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void consoleShowsItsLinesInTheLogWindow() {
        // The window manager is a process-wide singleton; one made under an earlier test's
        // application is dropped, as the app's one process never sees two.
        LogWindowManager.getInstance(app).destroy();
        run("console.setSize(400, 300); console.setTitleText('Run log'); console.show();"
                + "console.log('into the window');"
                + "var i = console.getWindowInfo(); console.log(i.width + 'x' + i.height + ' ' + i.titleText);");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("into the window", "400x300 Run log"), console);
        List<String> shown = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            texts(windows.getRootView(name), shown);
        }
        LogWindowManager.getInstance(app).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.contains("Run log"));
        assertTrue(shown.stream().anyMatch(text -> text.contains("into the window")));
    }

    @Test
    public void javaMapsReachTheScriptAsPlainObjects() {
        run("var r = System.shell('echo hi'); console.log(r.hasOwnProperty('result') + ' ' + r.result);");
        assertEquals(List.of("true hi"), console);
    }

    @Test
    public void webSocketSendsAndReceivesWhileTheScriptWaits() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                conn.send("echo " + message);
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        try {
            assertTrue(started.await(10, TimeUnit.SECONDS));
            run("var ws = new WebSocket('ws://127.0.0.1:" + server.getPort() + "/');"
                    + "ws.onopen = function () { ws.send('ping'); };"
                    + "ws.onmessage = function (e) { console.log(e.data); ws.close(); };"
                    + "ws.onclose = function (e) { console.log('closed ' + e.code); };"
                    + "var end = Date.now() + 8000;"
                    + "var t = setInterval(function () { if (ws.readyState === 3 || Date.now() > end) clearInterval(t); }, 20);");
            assertTrue(waitFor(() -> console.contains("closed 1000")));
            assertEquals("echo ping", console.get(0));
        } finally {
            server.stop(1000);
        }
    }

    @Test
    public void foregroundServiceShowsTheScriptsTextAndRunsItsCallbacks() {
        run("ForegroundServiceBridge.setContent('Job', 'running');"
                + "ForegroundServiceBridge.register(function () { console.log('service started'); });"
                + "ForegroundServiceBridge.startService();");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RalravexScriptServerService.class.getName(), started.getComponent().getClassName());

        RalravexScriptServerService service = Robolectric.buildService(RalravexScriptServerService.class, started)
                .create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Job", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("running", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(waitFor(() -> console.contains("service started")));
        service.onDestroy();
    }

    @Test
    public void postedAndRemovedNotificationsReachTheScript() {
        run("NotificationBridge.startListening("
                + "function (pkg, title, text) { console.log('posted ' + pkg + ' ' + title + ': ' + text); },"
                + "function (pkg, title) { console.log('removed ' + title); });");
        Notification n = new Notification.Builder(app, "chat")
                .setContentTitle("Ann").setContentText("hello").setSmallIcon(android.R.drawable.star_on).build();
        StatusBarNotification sbn = new StatusBarNotification("com.chat", "com.chat", 1, null,
                Process.myUid(), 0, 0, n, Process.myUserHandle(), 0L);
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        listener.onNotificationPosted(sbn);
        listener.onNotificationRemoved(sbn);
        assertEquals(List.of("posted com.chat Ann: hello", "removed Ann"), console);
    }
}

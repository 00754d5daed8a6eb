package top.ralravex.script.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import top.ralravex.script.MainActivity;
import top.ralravex.script.R;
import top.ralravex.script.func.ScriptRunner;
import top.ralravex.script.func.ScriptUtils;

/** PC debug: the home screen's remote switch starts the WebSocket server; the PC runs, stops and pushes files through it. */
@RunWith(RobolectricTestRunner.class)
public class SocketServerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private CompoundButton remote;
    private ServiceController<SocketServerService> socket;
    private ServiceController<FloatService> ball;
    private Client client;

    static class Client extends WebSocketClient {
        final BlockingQueue<JsonObject> got = new LinkedBlockingQueue<>();

        Client(String ip) throws Exception {
            super(new URI("ws://" + ip + ":8088"));
            assertTrue("the server runs", FloatServiceTest.waitFor(SocketServerService::isRunningState));
            assertTrue("connects", connectBlocking(5, TimeUnit.SECONDS));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            got.add(JsonParser.parseString(message).getAsJsonObject());
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /** Sends one message and returns the first answer that carries the key, idling the main looper meanwhile. */
        JsonObject ask(String json, String key) throws InterruptedException {
            if (json != null) send(json);
            for (int i = 0; i < 1000; i++) {
                JsonObject m = got.poll(10, TimeUnit.MILLISECONDS);
                if (m != null && key.equals(m.get("key").getAsString())) return m;
                shadowOf(Looper.getMainLooper()).idle();
            }
            throw new AssertionError("no answer with key " + key);
        }
    }

    @Before
    public void openHome() {
        ScriptUtils.setStorageDir(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        socket = Robolectric.buildService(SocketServerService.class, new Intent(app, SocketServerService.class)).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SocketServerService.class),
                new ComponentName(app, SocketServerService.class), socket.get().onBind(new Intent()));
    }

    @After
    public void close() throws Exception {
        if (client != null) client.closeBlocking();
        ScriptRunner.stopScripts(true);
        FloatServiceTest.waitFor(ScriptRunner.mainScripts::isEmpty);
        socket.destroy();
        if (ball != null) ball.destroy();
        FloatService.isRunning = -1;
    }

    /** The user opens the side panel and presses the remote switch; the server runs once the screen started it. */
    private void switchOn() {
        main.findViewById(R.id.panel_open_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.nav_switch_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (main.getString(R.string.nav_remote_debug).contentEquals(((TextView) row.findViewById(R.id.nav_item_title)).getText())) {
                remote = row.findViewById(R.id.nav_item_switch);
            }
        }
        remote.setPressed(true);
        remote.performClick();
        remote.setPressed(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(socket.get(), main.serviceHolder.socketService);
        // Robolectric lists bindService intents among the started ones: started and bound is two.
        int intents = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (SocketServerService.class.getName().equals(i.getComponent().getClassName())) intents++;
        }
        assertEquals("the remote switch starts and binds SocketServerService", 2, intents);
        socket.startCommand(0, 1);
    }

    private String shownMessage() {
        FloatServiceTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return String.valueOf(message.getText());
    }

    @Test
    public void thePcRunsAScriptReadsItsLogAndStopsIt() throws Exception {
        ball = Robolectric.buildService(FloatService.class).create();
        switchOn();
        String ip = ScriptUtils.getLocalIp();
        assertEquals("连接地址：" + ip, shownMessage());
        assertTrue(SocketServerService.isRunningState());
        client = new Client(ip);

        JsonObject run = client.ask("{\"status\":1,\"key\":\"k1\",\"file\":\"main.js\",\"body\":\"console.log('hi from pc'); while (true) {}\"}", "k1");
        assertTrue(run.toString(), run.get("text").getAsString().contains("开始运行"));
        assertEquals(1, run.get("running").getAsInt());
        JsonObject log = client.ask(null, "unique");
        assertTrue(log.get("text").getAsString(), log.get("text").getAsString().contains("hi from pc"));
        assertTrue(FloatServiceTest.waitFor(() -> FloatService.isRunning == 1));

        JsonObject busy = client.ask("{\"status\":1,\"key\":\"k2\",\"body\":\"1\"}", "k2");
        assertEquals("执行中，请先停止程序", busy.get("text").getAsString());

        JsonObject stop = client.ask("{\"status\":0,\"key\":\"k3\"}", "k3");
        assertTrue(stop.get("text").getAsString().contains("停止成功"));
        assertTrue(FloatServiceTest.waitFor(ScriptRunner.mainScripts::isEmpty));
    }

    @Test
    public void filesArePushedAndDeletedOnlyInsideTheProjectFolder() throws Exception {
        switchOn();
        client = new Client(ScriptUtils.getLocalIp());
        String body = Base64.getEncoder().encodeToString("console.log(1)".getBytes(StandardCharsets.UTF_8));
        JsonObject write = client.ask("{\"status\":1001,\"key\":\"w\",\"file\":\"/demo/main.js\",\"body\":\"" + body + "\",\"isDir\":false}", "w");
        assertTrue(write.get("text").getAsString().contains("接收成功并更新成功"));
        File written = new File(ScriptUtils.getStorageDir(), "demo/main.js");
        assertEquals("console.log(1)", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));

        JsonObject escape = client.ask("{\"status\":1001,\"key\":\"e\",\"file\":\"/../escape.js\",\"body\":\"" + body + "\",\"isDir\":false}", "e");
        assertTrue(escape.get("text").getAsString().contains("更新失败"));
        assertFalse(new File(ScriptUtils.getStorageDir(), "../escape.js").exists());

        File outside = new File(new File(ScriptUtils.getStorageDir()).getParentFile(), "keep.txt");
        Files.write(outside.toPath(), new byte[] {1});
        client.ask("{\"status\":1003,\"key\":\"d1\",\"file\":\"/../keep.txt\"}", "d1");
        assertTrue(outside.exists());
        client.ask("{\"status\":1003,\"key\":\"d2\",\"file\":\"/demo\"}", "d2");
        assertFalse(written.exists());
    }

    @Test
    public void theCleanRemovesAllButTheKeptFiles() throws Exception {
        switchOn();
        client = new Client(ScriptUtils.getLocalIp());
        File root = new File(ScriptUtils.getStorageDir());
        String[] paths = {"lib/extra.js", "lib/old.js", "pages/keep.json", "pages/old.json", "main.js"};
        for (String path : paths) {
            new File(root, path).getParentFile().mkdirs();
            Files.write(new File(root, path).toPath(), new byte[] {1});
        }
        String keep = "[{\\\"file\\\":\\\"/lib/extra.js\\\"},{\\\"file\\\":\\\"/pages/keep.json\\\"}]";
        client.ask("{\"status\":1002,\"key\":\"c\",\"body\":\"" + keep + "\"}", "c");
        for (String path : paths) {
            assertEquals(path, path.contains("keep") || path.contains("extra"), new File(root, path).exists());
        }
    }

    @Test
    public void runAndStopAreRefusedOutsideTheHomeScreenAndWithoutTheBall() throws Exception {
        switchOn();
        client = new Client(ScriptUtils.getLocalIp());
        JsonObject noBall = client.ask("{\"status\":1,\"key\":\"b\",\"body\":\"1\"}", "b");
        assertEquals("请开启悬浮窗权限", noBall.get("text").getAsString());
        Robolectric.buildActivity(android.app.Activity.class).setup();
        JsonObject elsewhere = client.ask("{\"status\":0,\"key\":\"s\"}", "s");
        assertTrue(elsewhere.get("text").getAsString().contains("主界面调试"));
        // A frame that is no message is dropped; the server keeps answering.
        client.send("not json");
        assertEquals("s2", client.ask("{\"status\":1002,\"key\":\"s2\",\"body\":\"[]\"}", "s2").get("key").getAsString());
    }

    @Test
    public void aBusyPortTurnsTheSwitchOffWithTheReason() throws Exception {
        try (ServerSocket taken = new ServerSocket()) {
            taken.bind(new InetSocketAddress(InetAddress.getByName(ScriptUtils.getLocalIp()), 8088));
            switchOn();
            String message = shownMessage();
            assertTrue(message, message.contains("服务开启失败"));
            assertFalse(remote.isChecked());
            assertFalse(SocketServerService.isRunningState());
        }
    }
}

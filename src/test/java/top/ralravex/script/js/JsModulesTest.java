package top.ralravex.script.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.Response;
import top.ralravex.script.js.interfaces.HttpCallback;

/** Scripts call the JS modules as globals of their Rhino scope. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsModulesTest {
    private Context cx;
    private ScriptableObject scope;

    @Before
    public void enter() {
        cx = Context.enter();
        cx.setInterpretedMode(true);
        scope = cx.initStandardObjects();
    }

    @After
    public void exit() {
        Events.closeAll();
        Context.exit();
    }

    private Object run(String script) {
        return cx.evaluateString(scope, script, "test.js", 1, null);
    }

    private void put(String name, Object module) {
        ScriptableObject.putProperty(scope, name, Context.javaToJS(module, scope));
    }

    @Test
    public void sqliteStoresAndFindsRows() {
        put("sqlite", new Sqlite(RuntimeEnvironment.getApplication(), cx));
        run("sqlite.exec('CREATE TABLE users (id INTEGER PRIMARY KEY, name TEXT, age INTEGER)');"
                + "sqlite.insert('users', {name: 'ann', age: 30});"
                + "sqlite.insert('users', {name: 'bob', age: 40});"
                + "sqlite.update('users', {age: 41}, {name: 'bob'});");
        assertEquals(2L, ((Number) run("sqlite.count('users')")).longValue());
        assertEquals("bob", Context.toString(run("sqlite.findOne('users', {age: 41}).name")));
        assertEquals(35.5, Context.toNumber(run("sqlite.avg('users', 'age')")), 1e-9);
        assertEquals(1, ((Number) run("sqlite.delete('users', {name: 'ann'})")).intValue());
        assertEquals(1L, ((Number) run("sqlite.count('users')")).longValue());
    }

    @Test
    public void eventsCallListenersUntilTheyAreRemoved() {
        put("events", new Events(RuntimeEnvironment.getApplication(), scope));
        run("var got = []; function f(x) { got.push(x); }"
                + "events.on('tick', f); events.once('tick', function (x) { got.push('once ' + x); });"
                + "events.emit('tick', 1); events.emit('tick', 2); events.off('tick', f); events.emit('tick', 3);");
        assertEquals("1,once 1,2", Context.toString(run("got.join()")));
    }

    @Test
    public void smsExtractsTheVerificationCode() {
        Sms sms = new Sms(RuntimeEnvironment.getApplication(), scope);
        assertEquals("4821", sms.extractCode("Your code is 4821, valid 5 min"));
        assertEquals("", sms.extractCode("order 123456789 shipped"));
        assertEquals("123456", sms.extractCode("ref 12 code 123456", 6));
    }

    @Test
    public void shellReturnsOutputLargerThanThePipeBuffer() {
        Map<String, Object> r = new System(RuntimeEnvironment.getApplication()).shell("seq 1 100000");
        assertEquals(0, r.get("code"));
        assertTrue(((String) r.get("result")).endsWith("\n99999\n100000"));
    }

    @Test
    public void qrCodeImageDecodesToItsContent() throws Exception {
        put("qr", new QrCode(RuntimeEnvironment.getApplication()));
        Object bytes = Context.jsToJava(run("qr.toBytes('https://example.org/x?y=1', {size: 240, margin: 2})"), byte[].class);
        Bitmap image = BitmapFactory.decodeByteArray((byte[]) bytes, 0, ((byte[]) bytes).length);
        assertEquals(240, image.getWidth());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        assertEquals("https://example.org/x?y=1", new QRCodeReader().decode(binary).getText());
    }

    /** A socket.io server on loopback (Engine.IO 4 over long-polling) that acks "add" with the sum of "a,b". */
    private static HttpServer addServer() throws Exception {
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        Pattern add = Pattern.compile("42(\\d+)\\[\"add\",\"(\\d+),(\\d+)\"\\]");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/socket.io/", ex -> {
            String body = "ok";
            if ("POST".equals(ex.getRequestMethod())) {
                for (String packet : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\u001e")) {
                    Matcher m = add.matcher(packet);
                    if (packet.startsWith("40")) out.add("40{\"sid\":\"n1\"}");
                    else if (m.matches()) out.add("43" + m.group(1) + "[" + (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3))) + "]");
                }
            } else if (!ex.getRequestURI().getQuery().contains("sid=")) {
                body = "0{\"sid\":\"e1\",\"upgrades\":[],\"pingInterval\":60000,\"pingTimeout\":60000,\"maxPayload\":100000}";
            } else {
                try {
                    String next = out.poll(2, TimeUnit.SECONDS);
                    body = next == null ? "6" : next;
                } catch (InterruptedException e) {
                    body = "6";
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http;
    }

    @Test
    public void socketIoAckCallsTheScriptBack() throws Exception {
        HttpServer server = addServer();
        try {
            put("SocketIoClient", new SocketIoClient(RuntimeEnvironment.getApplication(), cx, scope));
            run("var s = SocketIoClient.getInstance('http://127.0.0.1:" + server.getAddress().getPort() + "', false); s.connect();");
            for (int i = 0; i < 100 && !Context.toBoolean(run("s.isConnected()")); i++) Thread.sleep(50);
            run("var sum; s.emit('add', '40,2', function (r) { sum = r; });");
            for (int i = 0; i < 100 && "undefined".equals(Context.toString(run("typeof sum"))); i++) Thread.sleep(50);
            assertEquals(42, Context.toNumber(run("sum")), 0);
            run("s.disconnect()");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void openUrlFromTheApplicationContextOpensThePage() {
        Application app = RuntimeEnvironment.getApplication();
        put("App", new App(app));
        run("App.openUrl('https://example.org/page')");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/page", opened.getDataString());
    }

    @Test
    public void uploadAnsweredWithAnErrorStatusReportsTheFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        try {
            File file = File.createTempFile("upload", ".txt");
            java.nio.file.Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
            CountDownLatch done = new CountDownLatch(1);
            String[] failure = new String[1];
            new Http(RuntimeEnvironment.getApplication(), cx).postFile(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/upload",
                    List.of(file), new HashMap<>(), new HttpCallback() {
                        @Override
                        public void success(Response response) {
                            response.close();
                            done.countDown();
                        }

                        @Override
                        public void fail(String msg) {
                            failure[0] = msg;
                            done.countDown();
                        }
                    });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertTrue(failure[0], failure[0] != null && failure[0].contains("code=500"));
        } finally {
            server.stop(0);
        }
    }
}

package top.ralravex.script.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The node viewer: HttpServerService serves the page and the accessibility node tree on port 8080. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerServiceTest {
    private ServiceController<HttpServerService> http;
    private ServiceController<SelectToSpeakService> accessibility;

    @After
    public void stop() {
        if (http != null) http.destroy();
        if (accessibility != null) accessibility.destroy();
    }

    static String[] request(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        in.transferTo(text);
        c.disconnect();
        return new String[] {String.valueOf(code), text.toString(StandardCharsets.UTF_8)};
    }

    @Test
    public void servesThePageAndTheNodeTree() throws Exception {
        accessibility = Robolectric.buildService(SelectToSpeakService.class).create();
        SelectToSpeakServiceTest.connect(accessibility.get());
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setClassName("android.widget.Button");
        root.setPackageName("com.example.shop");
        root.setText("登录");
        root.setClickable(true);
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setRoot(root);
        shadowOf(accessibility.get()).setWindows(Collections.singletonList(window));

        http = Robolectric.buildService(HttpServerService.class, new Intent()).create();

        String[] page = request("GET", "/", null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("fetch('/nodes')"));

        String[] nodes = request("GET", "/nodes", null);
        assertEquals("200", nodes[0]);
        JsonObject node = JsonParser.parseString(nodes[1]).getAsJsonObject().getAsJsonArray("nodeInfos").get(0).getAsJsonObject();
        assertEquals("登录", node.get("text").getAsString());
        assertEquals("com.example.shop", node.get("packageName").getAsString());
        assertTrue(node.get("clickable").getAsBoolean());
        assertEquals(1, node.get("depth").getAsInt());
    }

    @Test
    public void answersUnknownAndBadRequestsWithJsonErrors() throws Exception {
        http = Robolectric.buildService(HttpServerService.class, new Intent()).create();
        String[] missing = request("GET", "/nope", null);
        assertEquals("404", missing[0]);
        assertEquals(404, JsonParser.parseString(missing[1]).getAsJsonObject().get("code").getAsInt());
        assertEquals("400", request("POST", "/script", "")[0]);
        assertEquals("500", request("GET", "/nodes?index=x", null)[0]);
        // Without a projection or a connected accessibility service there is no screen to send.
        assertEquals("503", request("GET", "/screenshot", null)[0]);
    }

    @Test
    public void theNotificationsStopActionStopsTheService() throws Exception {
        http = Robolectric.buildService(HttpServerService.class, new Intent()).create();
        HttpServerService service = http.get();
        android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("节点查看器", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        service.sendBroadcast(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aBusyPortStopsTheServiceAfterItWentForeground() throws Exception {
        try (java.net.ServerSocket busy = new java.net.ServerSocket(8080)) {
            http = Robolectric.buildService(HttpServerService.class, new Intent()).create();
            HttpServerService service = http.get();
            assertTrue("the foreground start is kept", shadowOf(service).getLastForegroundNotification() != null);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }
}

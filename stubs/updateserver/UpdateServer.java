/*
 * Stand-in for the app's update server (https://updates.example), which can't be had: answers the update
 * check (POST /api/app/updateAppPro) by comparing the posted version code with the newest release in a
 * folder, and serves that release under /download/. A release is a file named
 * <versionCode>-<versionName>[-<abi>].apk (a version name without "-"); one with an ABI is offered only to that ABI.
 * Start: java -cp target/classes updateserver.UpdateServer [port, default 8791] [folder, default releases]
 * and point the app at it with the system property ralravex.updates.base=http://127.0.0.1:<port>.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    static final Pattern RELEASE = Pattern.compile("(\\d+)-([^-]+?)(?:-(.+))?\\.apk");

    final File folder;

    UpdateServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 1 ? args[1] : "releases");
        HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8791, folder);
        System.out.println("update server on http://127.0.0.1:" + http.getAddress().getPort() + " serving " + folder.getAbsolutePath());
    }

    /** Serves the folder on a loopback port (0: any free one); stop() ends it. */
    public static HttpServer start(int port, File folder) throws IOException {
        UpdateServer server = new UpdateServer(folder);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/app/updateAppPro", server::check);
        http.createContext("/download/", server::download);
        http.start();
        return http;
    }

    /** The newest release for the ABI: its file, or null when the folder holds none. */
    File newest(String abi) {
        File best = null;
        long bestCode = -1;
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = RELEASE.matcher(f.getName());
            if (!f.isFile() || !m.matches() || (m.group(3) != null && !m.group(3).equals(abi))) continue;
            long code = Long.parseLong(m.group(1));
            if (code > bestCode) {
                bestCode = code;
                best = f;
            }
        }
        return best;
    }

    void check(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"code\":405,\"msg\":\"POST only\"}");
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        long version;
        try {
            version = Long.parseLong(form.getOrDefault("version", ""));
        } catch (NumberFormatException e) {
            send(exchange, 400, "{\"code\":400,\"msg\":\"version must be a number\"}");
            return;
        }
        File release = newest(form.getOrDefault("arch", ""));
        Matcher m = release == null ? null : RELEASE.matcher(release.getName());
        if (m == null || !m.matches() || Long.parseLong(m.group(1)) <= version) {
            send(exchange, 200, "{\"code\":1,\"msg\":\"已是最新版本\"}");
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String url = "http://" + (host != null ? host : "127.0.0.1") + "/download/" + release.getName();
        send(exchange, 200, "{\"code\":0,\"data\":{\"versionCode\":" + m.group(1) + ",\"versionName\":\"" + m.group(2)
                + "\",\"downloadUrl\":\"" + url + "\"}}");
    }

    void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        File file = new File(folder, name);
        if (name.contains("/") || name.contains("\\") || !RELEASE.matcher(name).matches() || !file.isFile()) {
            send(exchange, 404, "{\"code\":404,\"msg\":\"no such release\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

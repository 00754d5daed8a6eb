/*
 * Stand-in for the APK download host (https://downloads.example), which can't be had: serves the files of a
 * folder by path with their length, so the packager download shows its progress. GET /assets/apk/x.apk
 * answers <folder>/assets/apk/x.apk; a path outside the folder or a missing file is a 404.
 * Start: java -cp target/classes downloadhost.DownloadHost [port, default 8792] [folder, default downloads]
 * and point the project's "packagerApkUrl" at http://127.0.0.1:<port>/assets/apk/packager-app-release.apk.
 */
package downloadhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class DownloadHost {
    final File root;

    DownloadHost(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 1 ? args[1] : "downloads");
        HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8792, root);
        System.out.println("download host on http://127.0.0.1:" + http.getAddress().getPort() + " serving " + root.getAbsolutePath());
    }

    /** Serves the folder on a loopback port (0: any free one); stop() ends it. */
    public static HttpServer start(int port, File root) throws IOException {
        DownloadHost host = new DownloadHost(root);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", host::serve);
        http.start();
        return http;
    }

    /** The file a request path names, or null when it is missing or lies outside the folder. */
    File resolve(String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        String base = root.getCanonicalPath() + File.separator;
        return file.getPath().startsWith(base) && file.isFile() ? file : null;
    }

    void serve(HttpExchange exchange) throws IOException {
        File file = "GET".equals(exchange.getRequestMethod()) ? resolve(exchange.getRequestURI().getPath()) : null;
        if (file == null) {
            byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".apk")
                ? "application/vnd.android.package-archive" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}

package app.util;

import android.os.SystemClock;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.account.ProgressCallback;

/** Static helpers: file download with progress, editability of a text field, a shared clock mark. */
public final class DbExecutor {
    /** Uptime in ms of the last payment-page close, set by the web pay screens. */
    public static long lastRunTime;

    private DbExecutor() {
    }

    /** Uptime in ms, the clock that lastRunTime is measured on. */
    public static long currentTime() {
        return SystemClock.elapsedRealtime();
    }

    /** A field with a key listener takes typed input; a dropdown-only field has none. */
    public static boolean isEditable(EditText editText) {
        return editText.getKeyListener() != null;
    }

    /**
     * Downloads url into file (following redirects), reporting the bytes so far and the total
     * (-1 when the server gives none) to callback; a status other than 2xx throws IOException.
     */
    public static void download(String url, java.io.File file, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("下载失败，HTTP " + code);
            }
            long total = connection.getContentLengthLong();
            long current = 0;
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    if (callback != null) {
                        callback.onProgress(current, total);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Exposes the Android share sheet to scripts, for a piece of text, one file or several files.
 * share() reads an options object that may be a NativeObject, a Map or another Scriptable, and
 * hands off to shareFiles, shareFile or shareText in that order of priority. Each path must name
 * an existing regular file; it becomes a content URI through FileProvider under the
 * "<package>.provider" authority and gets a MIME type guessed from its extension. Every entry
 * point starts from baseResult, with "ok" false and an empty "message", and sets "ok" true only
 * after the chooser was started. startChooser always launches on the main thread, blocking a
 * background caller for up to five seconds so that launch errors can reach its catch blocks.
 */
package top.ralravex.script.js;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import top.ralravex.script.func.ScriptContexts;

public class Share {

    private static final String TAG = "Share";

    /**
     * Supplies the package name for the provider authority and the content resolver for ClipData,
     * and is the fallback starter when no Activity can be found from it.
     */
    protected Context context;

    /**
     * Passing null title and MIME means the chooser title falls back to "分享文件" and the type is
     * guessed from the file name.
     */
    public Map<String, Object> shareFile(String path) {
        return shareFile(path, null, null);
    }

    /**
     * Same defaults as the single-file overload: no title and a MIME type derived from all the
     * resolved files.
     */
    public Map<String, Object> shareFiles(Object pathsObj) {
        return shareFiles(pathsObj, null, null);
    }

    /** 分享一段文字 */
    public Map<String, Object> shareText(String text) {
        return shareText(text, null);
    }

    /** 分享单个文件 */
    public Map<String, Object> shareFile(String path, String title) {
        return shareFile(path, title, null);
    }

    /** 分享多个文件：share.shareFiles(["/a", "/b"]) */
    public Map<String, Object> shareFiles(Object pathsObj, String title) {
        return shareFiles(pathsObj, title, null);
    }

    /** 分享文字 */
    public Map<String, Object> shareText(String text, String title) {
        Map<String, Object> result = baseResult();
        // Null or empty text fails early with ok still false and no intent built.
        if (text == null || text.isEmpty()) {
            result.put("message", "text 为空");
            return result;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // The subject extra is only added for a non-empty title; the chooser then uses the
            // title, otherwise "分享文本".
            if (title != null && !title.isEmpty()) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            startChooser(intent, chooserTitle(title, "分享文本"));
            result.put("ok", true);
            result.put("message", "ok");
            result.put("mode", "text");
        } catch (ActivityNotFoundException e) {
            result.put("message", "当前设备没有可接收分享的应用");
            Log.e(TAG, "shareText no target", e);
        } catch (Exception e) {
            result.put("message", msg(e));
            Log.e(TAG, "shareText failed", e);
        }
        return result;
    }

    /** 分享文件（自动 FileProvider / 自动 MIME） */
    public Map<String, Object> shareFile(String path, String title, String mimeType) {
        Map<String, Object> result = baseResult();
        File file = resolveExistingFile(path);
        if (file == null) {
            result.put("message", "文件不存在: " + path);
            return result;
        }
        try {
            // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
            // provider's configured roots; the generic catch below turns that into the result
            // message.
            Uri uri = uriForFile(file);
            // An explicit mimeType wins over the guess, e.g. null with "photo.JPG" gives extension
            // "jpg" and MimeTypeMap's type for it.
            String mime = firstNonEmpty(mimeType, guessMime(file.getName()), "*/*");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (title != null && !title.isEmpty()) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                // The title is sent both as subject and as text, so receivers that read only
                // EXTRA_TEXT still get it.
                intent.putExtra(Intent.EXTRA_TEXT, title);
            }
            // The URI travels as an extra, not as intent data, so it is also placed in ClipData
            // for the read grant flag to cover it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newUri(context.getContentResolver(), file.getName(), uri));
            startChooser(intent, chooserTitle(title, "分享文件"));
            result.put("ok", true);
            result.put("message", "ok");
            result.put("mode", "file");
            result.put("path", file.getAbsolutePath());
            result.put("uri", String.valueOf(uri));
            result.put("mimeType", mime);
        } catch (ActivityNotFoundException e) {
            result.put("message", "当前设备没有可接收分享的应用");
            result.put("path", file.getAbsolutePath());
            Log.e(TAG, "shareFile no target", e);
        } catch (Exception e) {
            result.put("message", msg(e));
            result.put("path", file.getAbsolutePath());
            Log.e(TAG, "shareFile failed", e);
        }
        return result;
    }

    /** 分享多个文件（自动 FileProvider / 自动 MIME） */
    public Map<String, Object> shareFiles(Object pathsObj, String title, String mimeType) {
        Map<String, Object> result = baseResult();
        List<String> paths = toPathList(pathsObj);
        if (paths.isEmpty()) {
            result.put("message", "paths 为空");
            return result;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> resolvedPaths = new ArrayList<>();
        // Missing files are skipped silently and URI failures are logged and skipped, so "count"
        // can be smaller than the number of paths given.
        for (String path : paths) {
            File file = resolveExistingFile(path);
            if (file == null) continue;
            try {
                uris.add(uriForFile(file));
                resolvedPaths.add(file.getAbsolutePath());
            } catch (Exception e) {
                Log.w(TAG, "skip file " + path + ": " + e.getMessage());
            }
        }
        if (uris.isEmpty()) {
            result.put("message", "没有可分享的文件");
            return result;
        }
        try {
            String mime = firstNonEmpty(mimeType, commonMime(resolvedPaths), "*/*");
            // One URI uses ACTION_SEND with a single stream extra; two or more use
            // ACTION_SEND_MULTIPLE with an ArrayList extra, as each action expects.
            boolean single = uris.size() == 1;
            Intent intent = new Intent(single ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            intent.setType(mime);
            if (single) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            if (title != null && !title.isEmpty()) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, title);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ClipData clipData = new ClipData(
                title != null ? title : "share",
                new String[]{mime},
                new ClipData.Item(uris.get(0))
            );
            for (int i = 1; i < uris.size(); i++) clipData.addItem(new ClipData.Item(uris.get(i)));
            intent.setClipData(clipData);
            startChooser(intent, chooserTitle(title, "分享文件"));
            result.put("ok", true);
            result.put("message", "ok");
            result.put("mode", single ? "file" : "files");
            result.put("count", uris.size());
            result.put("mimeType", mime);
        } catch (ActivityNotFoundException e) {
            result.put("message", "当前设备没有可接收分享的应用");
            Log.e(TAG, "shareFiles no target", e);
        } catch (Exception e) {
            result.put("message", msg(e));
            Log.e(TAG, "shareFiles failed", e);
        }
        return result;
    }

    /** 通用 JS API：share({ text, title }) / share({ path, title }) / share({ paths }) */
    public Map<String, Object> share(Object optionsObj) {
        Map<String, Object> result = baseResult();
        // Anything that is not an object (a string, a number, null) is rejected before any
        // property lookup.
        if (!(optionsObj instanceof NativeObject)
                && !(optionsObj instanceof Map)
                && !(optionsObj instanceof Scriptable)) {
            result.put("message", "options 必须是对象");
            return result;
        }
        // Aliases are tried in order and the first key with a non-null, defined value wins; if
        // that value is blank, optString yields null and later aliases are not consulted.
        String text = optString(optionsObj, "text", "content", "message");
        String path = optString(optionsObj, "path", "file", "filePath");
        Object pathsObj = optValue(optionsObj, "paths", "files");
        // "title" or "chooserTitle" takes precedence; "subject" is used only when neither gives a
        // non-empty string.
        String title = firstNonEmpty(
            optString(optionsObj, "title", "chooserTitle"),
            optString(optionsObj, "subject")
        );
        String mimeType = optString(optionsObj, "mimeType", "mime", "type");

        // Priority is paths, then path, then text: {text: "hi", path: "/sdcard/a.txt"} shares the
        // file and ignores the text.
        if (pathsObj != null && !isUndefined(pathsObj)) {
            return shareFiles(pathsObj, title, mimeType);
        }
        if (path != null && !path.isEmpty()) {
            return shareFile(path, title, mimeType);
        }
        if (text != null && !text.isEmpty()) {
            return shareText(text, title);
        }
        result.put("message", "请提供 text / path / paths");
        return result;
    }

    // ==================== helper ====================

    private static Map<String, Object> baseResult() {
        // A mutable HashMap, because every caller adds keys such as "mode", "path" or "count" to
        // it.
        HashMap<String, Object> map = new HashMap<>();
        map.put("ok", false);
        map.put("message", "");
        return map;
    }

    private static String chooserTitle(String title, String fallback) {
        return title == null || title.isEmpty() ? fallback : title;
    }

    private static String commonMime(List<String> paths) {
        String mime = null;
        for (String path : paths) {
            String current = guessMime(new File(path).getName());
            if (mime == null) {
                mime = current;
            } else if (!mime.equals(current)) {
                return "*/*";
            }
        }
        return mime == null ? "*/*" : mime;
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (value != null && !value.isEmpty()) return value;
        }
        return null;
    }

    /**
     * NativeObject is tested before the Map and Scriptable branches; Rhino's NOT_FOUND sentinel is
     * turned into null so callers only need a null check.
     */
    private static Object getProp(Object obj, String key) {
        if (obj instanceof NativeObject) {
            Object r = ((NativeObject) obj).get(key, (NativeObject) obj);
            return r == Scriptable.NOT_FOUND ? null : r;
        }
        if (obj instanceof Map<?, ?>) {
            return ((Map<?, ?>) obj).get(key);
        }
        if (obj instanceof Scriptable) {
            Scriptable scriptable = (Scriptable) obj;
            Object r = scriptable.get(key, scriptable);
            return r == Scriptable.NOT_FOUND ? null : r;
        }
        return null;
    }

    private static String guessMime(String name) {
        if (name == null) return "*/*";
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) return "*/*";
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime != null && !mime.isEmpty()) return mime;
        if ("txt".equals(ext) || "log".equals(ext) || "md".equals(ext) || "csv".equals(ext)) return "text/plain";
        if ("json".equals(ext)) return "application/json";
        if ("apk".equals(ext)) return "application/vnd.android.package-archive";
        return "*/*";
    }

    private static boolean isUndefined(Object value) {
        return value == null || value instanceof Undefined || Undefined.isUndefined(value);
    }

    /**
     * A non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws; an Activity
     * found through ScriptContexts starts the chooser within its own task.
     */
    void startIntent(Intent startIntent) {
        Context start = ScriptContexts.findActivity(context);
        if (start == null) start = context;
        if (!(start instanceof Activity)) {
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start.startActivity(startIntent);
    }

    /**
     * Any RuntimeException from the task is stored in slot 0 for the waiting thread, and the
     * notify sits in finally so the waiter wakes on failure too.
     */
    static void runAndNotify(Runnable task, RuntimeException[] errorHolder, Object waitLock) {
        try {
            task.run();
        } catch (RuntimeException e) {
            errorHolder[0] = e;
        } finally {
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
        }
    }

    private static String msg(Exception e) {
        // Falls back to the class name when the exception carries no message, so "message" is
        // never null.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static String optString(Object obj, String... keys) {
        Object value = optValue(obj, keys);
        if (value == null) return null;
        String s = String.valueOf(value).trim();
        // Blank strings and the literal texts "null" and "undefined", as produced by
        // String.valueOf on script values, all count as absent.
        if (s.isEmpty() || "null".equals(s) || "undefined".equals(s)) return null;
        return s;
    }

    private static Object optValue(Object obj, String... keys) {
        for (String key : keys) {
            Object value = getProp(obj, key);
            if (value != null && !isUndefined(value)) return value;
        }
        return null;
    }

    private static File resolveExistingFile(String rawPath) {
        if (rawPath == null) return null;
        String path = rawPath.trim();
        if (path.isEmpty()) return null;
        if (path.startsWith("file://")) {
            Uri uri = Uri.parse(path);
            path = uri.getPath();
        }
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        // Directories are rejected even though they exist; only regular files can be streamed.
        return file.exists() && file.isFile() ? file : null;
    }

    private void startChooser(Intent intent, String title) {
        // Any explicit target is cleared so the chooser resolves candidate apps by action and type
        // alone.
        intent.setPackage(null);
        intent.setComponent(null);
        intent.setSelector(null);
        Intent chooser = Intent.createChooser(intent, title);
        // From Android 10 the chooser is asked not to auto-launch when only one app matches, so
        // the sheet is always shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            chooser.putExtra("android.intent.extra.AUTO_LAUNCH_SINGLE_CHOICE", false);
        }
        // The chooser intent also carries the read grant and the ClipData, so the permission
        // passes through the chooser to the app picked.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.getClipData() != null) {
            chooser.setClipData(intent.getClipData());
        }
        Runnable startTask = () -> startIntent(chooser);
        // On the main thread the launch runs directly and its exceptions propagate to the caller
        // unchanged.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startTask.run();
        } else {
            // 切到主线程启动，并最多等待 5 秒以便抛出启动时的异常
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // A one-element array serves as a mutable slot that both lambdas and this thread can
            // share.
            final RuntimeException[] errorHolder = new RuntimeException[1];
            final Object waitLock = new Object();
            mainHandler.post(() -> runAndNotify(startTask, errorHolder, waitLock));
            synchronized (waitLock) {
                try {
                    // After 5000 ms the caller continues without a result; no error is recorded
                    // then, so the share method reports ok even though the launch may still be
                    // pending.
                    waitLock.wait(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Rethrowing on the calling thread lets ActivityNotFoundException, a RuntimeException,
            // reach the share methods' specific catch blocks.
            if (errorHolder[0] != null) {
                throw errorHolder[0];
            }
        }
    }

    /**
     * Accepts a NativeArray, an Object[], a List or any single value; e.g. "/a.txt" gives
     * ["/a.txt"], and a lone "null" string gives an empty list. The NativeArray branch also skips
     * undefined elements.
     */
    private static List<String> toPathList(Object paths) {
        ArrayList<String> out = new ArrayList<>();
        if (paths == null || isUndefined(paths)) return out;
        if (paths instanceof NativeArray) {
            for (Object o : (NativeArray) paths) {
                if (o == null || isUndefined(o)) continue;
                String s = String.valueOf(o).trim();
                if (!s.isEmpty()) out.add(s);
            }
            return out;
        }
        if (paths instanceof Object[]) {
            for (Object o : (Object[]) paths) {
                if (o == null) continue;
                String s = String.valueOf(o).trim();
                if (!s.isEmpty()) out.add(s);
            }
            return out;
        }
        if (paths instanceof List<?>) {
            for (Object o : (List<?>) paths) {
                if (o == null) continue;
                String s = String.valueOf(o).trim();
                if (!s.isEmpty()) out.add(s);
            }
            return out;
        }
        String one = String.valueOf(paths).trim();
        if (!one.isEmpty() && !"null".equals(one)) out.add(one);
        return out;
    }

    private Uri uriForFile(File file) {
        // The authority must match a provider declared for this app; for a package p it is
        // "p.provider".
        String authority = context.getPackageName() + ".provider";
        return FileProvider.getUriForFile(context, authority, file);
    }

    public Share(Context context) {
        this.context = context;
    }
}

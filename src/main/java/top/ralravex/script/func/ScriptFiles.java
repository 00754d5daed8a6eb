package top.ralravex.script.func;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import helpers.ServiceHelper;
import helpers.TextFileLoader;

/**
 * Where script files live. The pro build (the development app, whose config.properties names
 * this app's own applicationId) keeps the project in the storage dir, where the home screen and
 * the PC debugger write it. A packaged script app carries its project in the assets under
 * getJsBaseDir(), read through TextFileLoader, which decrypts an encrypted project.
 */
public final class ScriptFiles {
    private static final String PRO_APPLICATION_ID = "top.ralravex.script";
    private static final String JS_BASE_DIR = "js/";
    private static final String JS_CORE_FILE = "init.js";

    private ScriptFiles() {
    }

    /** True unless the loaded config names another applicationId (a packaged script app). */
    public static boolean isProVersion() {
        String applicationId = ServiceHelper.properties.getProperty("applicationId");
        return applicationId == null || applicationId.isEmpty() || PRO_APPLICATION_ID.equals(applicationId);
    }

    /** Asset folder of a packaged project and of the built-in "ralravexScript:" modules. */
    public static String getJsBaseDir() {
        return JS_BASE_DIR;
    }

    /** Asset name of the core script that Init runs in every global scope. */
    public static String getJsCoreFile() {
        return JS_CORE_FILE;
    }

    /**
     * URI of a project path (a file, or a directory for a module's base): file:/ plus the absolute
     * path in the storage dir, or file:/ plus the asset path in a packaged app. Null or "" is the
     * project root.
     */
    public static URI resolveUri(String path) {
        String p = path == null ? "" : path.replace('\\', '/');
        if (isProVersion()) {
            return URI.create("file:" + storageFile(p).getAbsolutePath().replace('\\', '/')).normalize();
        }
        return URI.create("file:/" + assetPath(p)).normalize();
    }

    /** Opens a project file: a path relative to the project root, or one that resolveUri made absolute; a content:// document (a picked picture) through the content resolver. */
    public static InputStream openStorageStream(Context context, String path) throws IOException {
        if (path == null) {
            throw new IOException("文件路径为空");
        }
        if (path.startsWith("content://") && context != null) {
            return context.getContentResolver().openInputStream(Uri.parse(path));
        }
        String p = path.replace('\\', '/');
        if (isProVersion()) {
            if (ScriptUtils.getStorageDir() == null && context != null) {
                ScriptUtils.setStorageDir(context);
            }
            return new FileInputStream(storageFile(p));
        }
        return TextFileLoader.openStream(context, assetPath(p));
    }

    /** Opens an absolute path from a module URI (file: stripped): a file, or an asset in a packaged app. */
    public static InputStream openAbsoluteStream(Context context, String path) throws IOException {
        if (path == null) {
            throw new IOException("文件路径为空");
        }
        String p = path.replace('\\', '/');
        if (isProVersion() || new File(p).isFile()) {
            return new FileInputStream(p);
        }
        return TextFileLoader.openStream(context, assetPath(p));
    }

    /** The file's text as UTF-8, or null when it cannot be read. */
    public static String readTextFile(Context context, String path) {
        try (InputStream in = openStorageStream(context, path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }

    private static File storageFile(String path) {
        String root = ScriptUtils.getStorageDir();
        if (root != null && path.startsWith(root.replace('\\', '/'))) {
            return new File(path);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.isEmpty() ? new File(root == null ? "" : root) : new File(root, path);
    }

    private static String assetPath(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.startsWith(JS_BASE_DIR) ? path : JS_BASE_DIR + path;
    }
}

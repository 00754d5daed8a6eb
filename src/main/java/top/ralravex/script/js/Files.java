package top.ralravex.script.js;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import top.ralravex.script.func.ScriptUtils;

/**
 * The script's Files global, also the editor's file access: text files as UTF-8. A relative path
 * is taken inside the script storage dir, an absolute one as it is.
 */
public class Files {
    protected final Context context;

    public Files(Context context) {
        this.context = context;
    }

    /** The file's text, or null when it does not exist or cannot be read. */
    public String read(String path) {
        File file = resolve(path);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Replaces the file's text, creating missing parent folders; false when it cannot be written. */
    public boolean write(String path, String content) {
        File file = resolve(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content == null ? "" : content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static File resolve(String path) {
        File file = new File(path);
        String storageDir = ScriptUtils.getStorageDir();
        if (file.isAbsolute() || storageDir == null) {
            return file;
        }
        return new File(storageDir, path);
    }
}

package files;

import java.io.File;

import top.ralravex.script.func.ScriptUtils;

/**
 * A project file named by its path inside the storage dir, such as "/main.js": the form in which
 * the PC debugger lists the files to keep when it cleans the project (status 1002), read by Gson.
 * Two keys are equal when they name the same path.
 */
public class FileKey {
    public String file;

    public FileKey() {
    }

    public FileKey(File f) {
        String path = f.getAbsolutePath().replace('\\', '/');
        String root = ScriptUtils.getStorageDir();
        if (root != null) {
            root = new File(root).getAbsolutePath().replace('\\', '/');
            if (path.startsWith(root)) {
                path = path.substring(root.length());
            }
        }
        this.file = path;
    }

    private String normalized() {
        if (file == null) {
            return "";
        }
        String p = file.replace('\\', '/');
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileKey && normalized().equals(((FileKey) o).normalized());
    }

    @Override
    public int hashCode() {
        return normalized().hashCode();
    }
}

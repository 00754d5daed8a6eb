package top.ralravex.script.project;

import java.io.File;

/**
 * ralravexScript.json 查找与工程加密规则。
 */
public final class ProjectConfig {
    public static final String FILE = "ralravexScript.json";

    private ProjectConfig() {}

    /**
     * Only a regular file named ralravexScript.json directly in the root counts. A directory with
     * that name does not.
     */
    public static File findConfigFile(File projectRoot) {
        if (projectRoot == null) {
            return null;
        }
        File cfg = new File(projectRoot, FILE);
        if (cfg.isFile()) {
            return cfg;
        }
        return null;
    }

    public static boolean hasConfigFile(File projectRoot) {
        return findConfigFile(projectRoot) != null;
    }

    /**
     * 是否需要按工程加密格式处理该文件（.js / ralravexScript.json / pages、floats 下的 JSON）。
     *
     * @param relativePath 相对路径，如 pages/home.json
     */
    public static boolean shouldEncryptRelativePath(String relativePath) {
        if (relativePath == null) {
            return false;
        }
        // Backslashes are normalised first. ralravexScript.json matches at any depth, and
        // pages/home.json and a/floats/x.json match. data/x.json does not, and mypages/x.json does
        // not either, because a separator must come before pages.
        String path = relativePath.replace('\\', '/');
        if (path.endsWith(".js")) {
            return true;
        }
        if (FILE.equals(path.substring(path.lastIndexOf('/') + 1))) {
            return true;
        }
        if (path.endsWith(".json")) {
            return path.contains("/pages/")
                    || path.startsWith("pages/")
                    || path.contains("/floats/")
                    || path.startsWith("floats/");
        }
        return false;
    }
}

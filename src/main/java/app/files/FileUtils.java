package app.files;

import java.io.File;

import top.ralravex.script.func.FileStats;

/** Walks directory trees for the file list. */
public final class FileUtils {
    private FileUtils() {
    }

    /** Sums the lengths of all files below dir and counts them; folders themselves count nothing. */
    public static FileStats collectStats(File dir) {
        long[] totals = new long[2];
        walk(dir, totals);
        return new FileStats(totals[0], (int) totals[1]);
    }

    private static void walk(File dir, long[] totals) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                walk(child, totals);
            } else {
                totals[0] += child.length();
                totals[1]++;
            }
        }
    }
}

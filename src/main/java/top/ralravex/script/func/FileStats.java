package top.ralravex.script.func;

/** Total byte size and file count of a directory tree (app.files.FileUtils.collectStats). */
public final class FileStats {
    private final long totalSize;
    private final int fileCount;

    public FileStats(long totalSize, int fileCount) {
        this.totalSize = totalSize;
        this.fileCount = fileCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getFileCount() {
        return fileCount;
    }
}

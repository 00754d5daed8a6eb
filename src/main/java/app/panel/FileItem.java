/*
 * Builds a display row for a file or directory. It stores the given name, icon id, flag and path,
 * then derives a readable size, a last-modified timestamp and whether the path names a .js script.
 * Directories take their total size and file count from FileUtils.collectStats, while plain files
 * use File.length. Every derived value is computed once in the constructor, and the getters only
 * read fields.
 */
package app.panel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.files.FileUtils;
import top.ralravex.script.func.FileStats;

public final class FileItem {
    public int childCount;
    /**
     * This is the path string passed in, not the File argument, and isScript is decided from this
     * string.
     */
    public final String file;
    public String fileSize;
    public final boolean isFile;
    public boolean isScript;
    public final int imageId;
    public final String name;
    public String createdAt;

    public FileItem(File file, int imageId, String name, boolean isFile, String path) {
        this.childCount = 0;
        this.fileSize = "";
        this.createdAt = "";
        this.isScript = false;
        this.imageId = imageId;
        this.name = name;
        this.isFile = isFile;
        this.file = path;
        // The unit starts as megabytes and drops to KB when the size in kilobytes is 1024 or less.
        // For example, 3,145,728 bytes is 3072 KB, which is above 1024, so it becomes 3.00 M. 2048
        // bytes stays 2.00 KB.
        String str = "M";
        if (file.isDirectory()) {
            FileStats stats = FileUtils.collectStats(file);
            float totalSize = stats.getTotalSize() / 1024.0f;
            if (totalSize > 1024.0f) {
                totalSize /= 1024.0f;
            } else {
                str = "KB";
            }
            StringBuilder sb = new StringBuilder();
            // The Chinese locale keeps a dot as the decimal separator whatever the device locale
            // is.
            sb.append(String.format(Locale.CHINESE, "%.2f", Float.valueOf(totalSize)));
            sb.append(' ');
            sb.append(str);
            this.fileSize = sb.toString();
            // childCount is only set for directories and stays 0 for plain files.
            this.childCount = stats.getFileCount();
        } else {
            float length = file.length() / 1024.0f;
            if (length > 1024.0f) {
                length /= 1024.0f;
            } else {
                str = "KB";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.CHINESE, "%.2f", Float.valueOf(length)));
            sb.append(' ');
            sb.append(str);
            this.fileSize = sb.toString();
        }
        // Formats with the device's default locale. A file that does not exist has lastModified 0,
        // so it shows the epoch.
        this.createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(file.lastModified()));
        // The check is case-sensitive, so a path ending in .JS is not marked as a script.
        if (path.endsWith(".js")) {
            this.isScript = true;
        }
    }

    public int getChildCount() {
        return this.childCount;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public String getFile() {
        return this.file;
    }

    public String getFileSize() {
        return this.fileSize;
    }

    public int getImageId() {
        return this.imageId;
    }

    public boolean getIsFile() {
        return this.isFile;
    }

    public String getName() {
        return this.name;
    }
}

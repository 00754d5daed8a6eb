/*
 * Orders File entries for the home listing with directories ahead of files, and within each group
 * by name ignoring case. The fragment's initialLoad flag, read on every comparison, picks
 * ascending order when true and descending when false.
 */
package app.account;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;

public final class FileSortComparator implements Comparator {

    public final HomeFragment owner;

    public FileSortComparator(HomeFragment homeFragment) {

        this.owner = homeFragment;
    }

    @Override
    public final int compare(Object object, Object object2) {

        File first = (File) object;
        File second = (File) object2;

        SimpleDateFormat simpleDateFormat = HomeFragment.dateFormat;

        HomeFragment fragment = this.owner;

        // isDirectory is false for paths that no longer exist, so such entries sort among the
        // files.
        boolean firstIsDirectory = first.isDirectory();
        boolean secondIsDirectory = second.isDirectory();

        // Example: with initialLoad false, directories "b" and "A" give
        // "A".compareToIgnoreCase("b"), which is negative, so "b" sorts first.
        if (firstIsDirectory && secondIsDirectory)
            return fragment.initialLoad ? first.getName().compareToIgnoreCase(second.getName()) : second.getName().compareToIgnoreCase(first.getName());

        // Directories come before files
        if (firstIsDirectory)
            return -1;

        if (secondIsDirectory)
            return 1;

        return fragment.initialLoad ? first.getName().compareToIgnoreCase(second.getName()) : second.getName().compareToIgnoreCase(first.getName());
    }
}

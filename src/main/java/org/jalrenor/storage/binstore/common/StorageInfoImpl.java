/*
 * Holds disk space figures in bytes along with their whole-number percentages of the total, and
 * can read them from the disk that holds a folder.
 */
package org.jalrenor.storage.binstore.common;

import java.io.File;

import lombok.Getter;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

@Getter
public class StorageInfoImpl implements StorageInfo {
    private final long totalSpace;
    private final long usageSpace;
    private final long freeSpace;
    private final long usageSpaceInPercent;
    private final long freeSpaceInPercent;

    public StorageInfoImpl(long totalSpace, long usageSpace, long freeSpace) {
        this.totalSpace = totalSpace;
        this.usageSpace = usageSpace;
        this.freeSpace = freeSpace;
        // Percentages are rounded; a total of zero or less gives 0 for both and avoids dividing by
        // zero. Example: 300 used of 1000 gives 30.
        this.usageSpaceInPercent = totalSpace > 0 ? Math.round(usageSpace * 100d / totalSpace) : 0;
        this.freeSpaceInPercent = totalSpace > 0 ? Math.round(freeSpace * 100d / totalSpace) : 0;
    }

    /**
     * The space of the disk that holds the given folder.
     */
    public static StorageInfo createFrom(File dir) {
        long total = dir.getTotalSpace();
        long free = dir.getUsableSpace();
        // Usable space stands in for free space, so used space is everything this JVM can't write
        // to.
        return new StorageInfoImpl(total, total - free, free);
    }

    @Override
    public String toString() {
        return "total=" + totalSpace + " used=" + usageSpace + " free=" + freeSpace + " used%=" + usageSpaceInPercent +
                " free%=" + freeSpaceInPercent;
    }
}

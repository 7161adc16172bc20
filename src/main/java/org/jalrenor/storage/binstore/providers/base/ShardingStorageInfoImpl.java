/*
 * Holds a fixed snapshot of a sharding provider's space figures, set once in the constructor and
 * read through the Lombok getters that serve StorageInfo; nothing changes them afterwards.
 */
package org.jalrenor.storage.binstore.providers.base;

import lombok.Getter;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

/**
 * The space of a sharding provider, counted with its redundancy; nthFreeShard is the free space of the shard that
 * limits the next write.
 */
@Getter
public class ShardingStorageInfoImpl implements StorageInfo {
    private final long totalSpace;
    private final long usageSpace;
    private final long freeSpace;
    private final long usageSpaceInPercent;
    private final long freeSpaceInPercent;
    private final long nthFreeShard;

    public ShardingStorageInfoImpl(long totalSpace, long usageSpace, long freeSpace, long usageSpaceInPercent,
            long freeSpaceInPercent, long nthFreeShard) {
        this.totalSpace = totalSpace;
        this.usageSpace = usageSpace;
        this.freeSpace = freeSpace;
        this.usageSpaceInPercent = usageSpaceInPercent;
        this.freeSpaceInPercent = freeSpaceInPercent;
        this.nthFreeShard = nthFreeShard;
    }

    /**
     * Prints all six figures on one line, in constructor order, for logs.
     */
    @Override
    public String toString() {
        return "total=" + totalSpace + " used=" + usageSpace + " free=" + freeSpace + " used%=" + usageSpaceInPercent +
                " free%=" + freeSpaceInPercent + " nthFreeShard=" + nthFreeShard;
    }
}

package org.jalrenor.storage.binstore.quota;

import java.io.File;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Books the bytes that the temp files of each temp folder type hold.
 */
public class TempFolderQuotaTracker {
    private static final Logger log = LoggerFactory.getLogger(TempFolderQuotaTracker.class);

    private final Map<File, Allocation> allocations = new HashMap<>();
    private final Map<BinaryStoreTempFolderType, Long> allocated = new EnumMap<>(BinaryStoreTempFolderType.class);

    /**
     * Books a new temp file.
     *
     * @param expectedLength its expected length, 0 or less when unknown
     */
    public synchronized void allocate(BinaryStoreTempFolderType type, File file, long expectedLength) {
        long length = Math.max(expectedLength, 0);
        release(file);
        allocations.put(file, new Allocation(type, length));
        allocated.merge(type, length, Long::sum);
    }

    /**
     * Books the actual length of a temp file once written; does nothing for a file that is not booked.
     */
    public synchronized void updateAllocation(File file, long actualLength) {
        Allocation allocation = allocations.get(file);
        if (allocation == null) {
            log.debug("Temp file '{}' is not booked", file);
            return;
        }
        long length = Math.max(actualLength, 0);
        allocated.merge(allocation.type(), length - allocation.length(), Long::sum);
        allocations.put(file, new Allocation(allocation.type(), length));
    }

    /**
     * Drops the booking of a temp file; does nothing for null or a file that is not booked.
     */
    public synchronized void release(File file) {
        Allocation allocation = file == null ? null : allocations.remove(file);
        if (allocation != null) {
            allocated.merge(allocation.type(), -allocation.length(), Long::sum);
        }
    }

    private record Allocation(BinaryStoreTempFolderType type, long length) {
    }
}

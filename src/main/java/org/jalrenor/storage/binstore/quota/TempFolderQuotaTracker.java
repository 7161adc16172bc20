package org.jalrenor.storage.binstore.quota;

import java.io.File;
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

    /**
     * Books a new temp file.
     *
     * @param expectedLength its expected length, 0 or less when unknown
     */
    public synchronized void allocate(BinaryStoreTempFolderType type, File file, long expectedLength) {
        long length = Math.max(expectedLength, 0);
        release(file);
        allocations.put(file, new Allocation(type, length));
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
        allocations.put(file, new Allocation(allocation.type(), Math.max(actualLength, 0)));
    }

    /**
     * Drops the booking of a temp file; does nothing for null or a file that is not booked.
     */
    public synchronized void release(File file) {
        if (file != null) {
            allocations.remove(file);
        }
    }

    private record Allocation(BinaryStoreTempFolderType type, long length) {
    }
}

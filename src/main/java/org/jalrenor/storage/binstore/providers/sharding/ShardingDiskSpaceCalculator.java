/*
 * Estimates space for a sharded store from pushed per-store sizes. calculate divides the total by
 * the redundancy and subtracts one maximum upload size per copy. getNthFreeShard returns the
 * redundancy-th largest size.
 */
package org.jalrenor.storage.binstore.providers.sharding;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class ShardingDiskSpaceCalculator {
    private final List<Long> storageSizes;
    private final int redundancy;
    private final long fileSystemMaxUploadSizeBytes;

    public ShardingDiskSpaceCalculator(int redundancy, long fileSystemMaxUploadSizeBytes) {
        this.redundancy = redundancy;
        this.storageSizes = Lists.newArrayList();
        this.fileSystemMaxUploadSizeBytes = fileSystemMaxUploadSizeBytes;
    }

    public void push(Long value) {
        this.storageSizes.add(value);
    }

    public long calculate() {
        // With fewer stores than copies required, nothing can be placed, so the result is 0.
        if (this.redundancy > this.storageSizes.size()) {
            return 0L;
        } else {
            int R = this.redundancy;
            long sum = this.storageSizes.stream().reduce(0L, Long::sum);
            long MU = this.fileSystemMaxUploadSizeBytes;
            // Example: sizes 100, 80 and 60, with R=2 and MU=10, give sum 240, then 240/2=120,
            // then 120-20=100. A negative result is clamped to 0.
            return Math.max(sum / R - R * MU, 0L);
        }
    }

    /**
     * @return the size of the (R)'th largest store size. If there are less than R stores, returns
     *     smallest(size)
     */
    public long getNthFreeShard() {
        // Sorts the list in place, descending. At least one size must have been pushed and
        // redundancy must be at least 1, otherwise get(-1) throws.
        storageSizes.sort(Collections.reverseOrder());
        int minPossibleIndex = Math.min(redundancy, this.storageSizes.size());
        return this.storageSizes.get(minPossibleIndex - 1);
    }
}

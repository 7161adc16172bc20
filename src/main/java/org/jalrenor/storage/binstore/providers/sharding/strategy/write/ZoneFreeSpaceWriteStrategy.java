/*
 * Gives every write the same cached provider list, ordered by free space and refreshed at most
 * once per sample interval by whichever caller first finds it stale. The inherited recalculation
 * uses the two hooks here: one fills a map with each active provider's free space by size, the
 * other builds a comparator over that map.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.write;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.sharding.strategy.util.FreeSpaceBySizeComparator;
import org.jalrenor.storage.binstore.providers.sharding.strategy.util.FreeSpaceUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoneFreeSpaceWriteStrategy extends ZoneFreeSpaceStrategyBase<Long> {

    private final static Logger log = LoggerFactory.getLogger(ZoneFreeSpaceWriteStrategy.class);

    public ZoneFreeSpaceWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy, long freeSpaceSampleInterval) {
        super(binaryProviderBase, redundancy, freeSpaceSampleInterval);
        //warm up
        log.info("Performing zone free space calculation at the first time...");
        // Uses the normal interval check, so the list can be filled before the first write asks
        // for it.
        getOrCalculateProviders();
        log.info("Free space calculation completed");
    }

    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) throws BinaryStorageException {
        return getOrCalculateProviders();
    }

    private List<BinaryProviderBase> getOrCalculateProviders() {
        long now = System.currentTimeMillis();
        // Only the caller that flips the flag recalculates; others return the current list without
        // waiting. Example: interval 60000, last reload 1000, now 61500 gives 60500, so a refresh
        // starts.
        if ((now - lastReloadTime) > freeSpaceSampleInterval && calculating.compareAndSet(false, true)) {
            log.debug("Attempting to perform free space calculation");
            performCalculation();
        }

        return sortedProviders;
    }

    private void performCalculation() {
        try {
            recalculate();
        } finally {
            // In finally so a failed recalculation still releases the flag and waits a full
            // interval before retrying.
            lastReloadTime = System.currentTimeMillis();
            calculating.set(false);
        }
    }

    @Override
    void populateMapWithProviderFreeSpace(List<BinaryProviderBase> activeProviders, Map<BinaryProviderBase, Long> map) {
        FreeSpaceUtil.populateMapWithFreeSpaceBySize(activeProviders, map);
    }

    @Override
    Comparator<BinaryProviderBase> getFreeSpaceComparator(Map<BinaryProviderBase, Long> map) {
        return new FreeSpaceBySizeComparator(map);
    }

}

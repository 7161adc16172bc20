/*
 * Chooses write targets by ranking writable sub-providers by free space, largest first, and
 * returning the top redundancy of those still write-active. The ranking is cached in a volatile
 * list and rebuilt at most once per sampling interval. An atomic flag lets one caller rebuild
 * while the others keep using the previous ranking. Subclasses may override recalculate to change
 * the measure.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.write;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.WriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.util.FreeSpaceBySizeComparator;
import org.jalrenor.storage.binstore.providers.sharding.strategy.util.FreeSpaceUtil;

public class FreeSpaceWriteStrategy extends BaseStrategy implements WriteStrategy {
    protected volatile List<BinaryProviderBase> sortedProviders;
    /**
     * Starts at 0, so the first getProviders call normally recalculates again, even though the
     * constructor already did.
     */
    private volatile long lastReloadTime;
    private final long freeSpaceSampleInterval;
    /**
     * True while a recalculation runs, so concurrent callers do not start a second one.
     */
    private final AtomicBoolean calculating = new AtomicBoolean();

    public FreeSpaceWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy, long freeSpaceSampleInterval) {
        super(redundancy, binaryProviderBase);
        this.freeSpaceSampleInterval = freeSpaceSampleInterval;
        // Builds the first ranking so sortedProviders is non-null before any getProviders call.
        recalculate();
    }

    protected void recalculate() {
        Map<BinaryProviderBase, Long> map = Maps.newHashMap();
        List<BinaryProviderBase> activeProviders = Lists.newArrayList(binaryProviderBase.getWriteableSubBinaryProviders()).stream()
                                            .filter(provider -> ((StateAwareBinaryProvider) provider).isWriteActive())
                                            .collect(Collectors.toList());
        FreeSpaceUtil.populateMapWithFreeSpaceBySize(activeProviders, map);
        activeProviders.sort(new FreeSpaceBySizeComparator(map));
        sortedProviders = activeProviders;
    }

    private void validate(List<BinaryProviderBase> result) {
        if (result.isEmpty()) {
            throw new IllegalStateException("No active binary providers found please check previous logs for more details");
        }
    }

    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) {
        long now = System.currentTimeMillis();
        // For example, with an interval of 60000 ms, a last reload at 1000 and now at 62000, the
        // gap is 61000, which exceeds 60000, so a rebuild is attempted.
        if (now - lastReloadTime > freeSpaceSampleInterval) {
            // Only the caller that wins the flag rebuilds; the others skip straight to reading the
            // existing ranking.
            if (calculating.compareAndSet(false, true)) {
                try {
                    recalculate();
                } finally {
                    // Set in finally, so a failed recalculation still waits a full interval before
                    // retrying and always releases the flag.
                    lastReloadTime = now;
                    calculating.set(false);
                }
            }
        }
        // Providers can stop accepting writes between samples, so activity is checked again on
        // every call.
        List<BinaryProviderBase> activeProviders = sortedProviders.stream()
            .filter(provider -> ((StateAwareBinaryProvider) provider).isWriteActive())
            .collect(Collectors.toList());
        // Drops the lowest-ranked entries from the end until at most redundancy remain. Fewer are
        // returned when fewer are active.
        while(activeProviders.size() > redundancy) {
            activeProviders.remove(activeProviders.size() - 1);
        }
        // Throws IllegalStateException when no active provider remains.
        validate(activeProviders);
        return activeProviders;
    }
}

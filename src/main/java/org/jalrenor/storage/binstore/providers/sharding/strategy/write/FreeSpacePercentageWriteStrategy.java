/*
 * Variant of the free-space write strategy that ranks writable, write-active providers by the
 * fraction of their total space that is free, rather than by absolute free space. It overrides
 * only the recalculation. Sampling, trimming to redundancy and validation stay in
 * FreeSpaceWriteStrategy.getProviders.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.write;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.sharding.strategy.util.FreeSpaceByPercentagesComparator;
import org.jalrenor.storage.binstore.providers.sharding.strategy.util.FreeSpaceUtil;

public class FreeSpacePercentageWriteStrategy extends FreeSpaceWriteStrategy {

    public FreeSpacePercentageWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy, long freeSpaceSampleInterval) {
        super(binaryProviderBase, redundancy, freeSpaceSampleInterval);
    }

    /**
     * The parent constructor calls this override before this class's constructor body runs. That
     * works because this class declares no fields of its own.
     */
    @Override
    protected void recalculate() {
        Map<BinaryProviderBase, Double> map = Maps.newHashMap();
        // The cast assumes every writable sub-provider is a StateAwareBinaryProvider; any other
        // type throws ClassCastException.
        List<BinaryProviderBase> activeProviders = Lists.newArrayList(binaryProviderBase.getWriteableSubBinaryProviders()).stream()
                                            .filter(provider -> ((StateAwareBinaryProvider) provider).isWriteActive())
                                            .collect(Collectors.toList());
        FreeSpaceUtil.populateMapWithFreeSpaceByPercentages(activeProviders, map);
        // Sorts the filtered list in place by descending free fraction. Providers with no recorded
        // total space count as 0.
        activeProviders.sort(new FreeSpaceByPercentagesComparator(map));
        // Assigning the fully sorted list to the volatile field means readers see either the old
        // ranking or the complete new one.
        sortedProviders = activeProviders;
    }
}

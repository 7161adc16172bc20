/*
 * Read strategy that returns every read-active sub provider in a rotated order, so successive
 * reads start at a different provider and the load is spread. A shared atomic counter picks the
 * rotation start, and the provider list is copied once at construction. Each call fails when the
 * number of inactive providers reaches the redundancy.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.read;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.ReadStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.BaseStrategy;

/**
 * The implementation of "read" strategy for the "round robin" sharding model
 *
 */
public class RoundRobinReadStrategy extends BaseStrategy implements ReadStrategy {

    private final List<BinaryProviderBase> readProviders;
    /**
     * Call counter shared by all threads; getAndIncrement gives each call its own rotation start,
     * beginning at 1.
     */
    private final AtomicLong position;

    public RoundRobinReadStrategy(BinaryProviderBase binaryProviderBase, int redundancy) {
        super(redundancy, binaryProviderBase);
        position = new AtomicLong(1);
        readProviders = Lists.newArrayList(binaryProviderBase.getSubBinaryProviders());
        if (readProviders.size() > 0 && readProviders.size() >= redundancy) {
            return;
        }
        throw new RuntimeException("Invalid configuration. Couldn't find sub providers, expecting at least: " + redundancy + " sub providers");
    }

    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) {
        List<BinaryProviderBase> result = Lists.newArrayList();
        // With 3 providers, the first call has position 1 and start 1, giving the order 1,2,0; the
        // next call gives 2,0,1, then 0,1,2.
        int start = (int) (position.getAndIncrement() % readProviders.size());
        for (int i = 0 ; i < readProviders.size(); i++) {
            int realPosition = i + start;
            if (realPosition >= readProviders.size()) {
                realPosition -= readProviders.size();
            }
            BinaryProviderBase binaryProviderBase = readProviders.get(realPosition);
            // Every sub provider must be a StateAwareBinaryProvider, or this cast throws
            // ClassCastException.
            if (((StateAwareBinaryProvider)binaryProviderBase).isReadActive()) {
                result.add(binaryProviderBase);
            }
        }
        validate(result);

        return result;
    }

    /**
     * Example: with 4 sub providers and redundancy 2, 3 read-active providers leave 1 inactive and
     * pass, while 2 read-active leave 2 inactive and throw.
     */
    private void validate(List<BinaryProviderBase> result) {
        int mountingsSize = binaryProviderBase.getSubBinaryProviders().size();
        int activeProviders = result.size();
        int numberOfInactiveProviders = mountingsSize - activeProviders;
        if (numberOfInactiveProviders >= redundancy) {
            throw new RuntimeException("The number of inactive binary providers exceeded maximum allowed: " + numberOfInactiveProviders + " please check previous logs for more details");
        }

    }
}

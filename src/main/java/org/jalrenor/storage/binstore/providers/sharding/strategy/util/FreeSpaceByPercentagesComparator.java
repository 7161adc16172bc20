/*
 * Orders providers by a free-space fraction looked up in a caller-supplied map, highest fraction
 * first. The map is kept by reference, so entries the caller adds or changes later affect later
 * comparisons.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.util;

import java.util.Comparator;
import java.util.Map;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public class FreeSpaceByPercentagesComparator implements Comparator<BinaryProviderBase> {
    private Map<BinaryProviderBase, Double> freeSpaceMap;

    public FreeSpaceByPercentagesComparator(Map<BinaryProviderBase, Double> freeSpaceMap) {
        this.freeSpaceMap = freeSpaceMap;
    }

    @Override
    public int compare(BinaryProviderBase first, BinaryProviderBase second) {
        Double percentage1 = freeSpaceMap.get(first);
        Double percentage2 = freeSpaceMap.get(second);
        // A provider missing from the map, or mapped to null, counts as 0 and so sorts after every
        // provider with a positive fraction.
        percentage1 = percentage1 == null ? 0 : percentage1;
        percentage2 = percentage2 == null ? 0 : percentage2;
        // Negating gives descending order, e.g. 0.8 sorts before 0.3.
        return -Double.compare(percentage1, percentage2);
    }
}

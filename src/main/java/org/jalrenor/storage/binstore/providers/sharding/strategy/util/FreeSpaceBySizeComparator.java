/*
 * Orders providers by an absolute free-space figure looked up in a caller-supplied map, largest
 * first. The map is kept by reference, not copied.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.util;

import java.util.Comparator;
import java.util.Map;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public class FreeSpaceBySizeComparator implements Comparator<BinaryProviderBase> {
    private Map<BinaryProviderBase, Long> freeSpaceMap;

    public FreeSpaceBySizeComparator(Map<BinaryProviderBase, Long> freeSpaceMap) {
        this.freeSpaceMap = freeSpaceMap;
    }

    @Override
    public int compare(BinaryProviderBase first, BinaryProviderBase second) {
        Long sum1 = freeSpaceMap.get(first);
        Long sum2 = freeSpaceMap.get(second);
        // Missing or null entries count as 0, so such providers sort last among those with
        // positive free space.
        sum1 = sum1 == null ? 0L : sum1;
        sum2 = sum2 == null ? 0L : sum2;
        // Negation reverses the natural order, e.g. 500 sorts before 200.
        return -Long.compare(sum1, sum2);
    }
}

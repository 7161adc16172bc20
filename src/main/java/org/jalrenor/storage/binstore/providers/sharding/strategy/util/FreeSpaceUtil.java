/*
 * Measures each given provider by handing it a FreeSpaceCollector, which fills a list of
 * StorageInfo entries, then sums those entries and writes one value per provider into the caller's
 * map. One method records summed free space. The other records free space as a fraction of summed
 * total space. The write strategies in this package pass these maps to the free-space comparators
 * for sorting.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.util;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.sharding.vistors.FreeSpaceCollector;

public abstract class FreeSpaceUtil {

    /**
     * The private constructor together with abstract keeps the class from being instantiated; it
     * only offers static helpers.
     */
    private FreeSpaceUtil() {
    }

    public static void populateMapWithFreeSpaceBySize(List<BinaryProviderBase> activeProviders, Map<BinaryProviderBase, Long> providersWithSpace) {
        for (BinaryProviderBase subBinaryProvider : activeProviders) {
            List<StorageInfo> sumList = Lists.newArrayList();
            subBinaryProvider.collect(new FreeSpaceCollector(sumList));
            long freeSpace = 0;
            for (StorageInfo storageInfo : sumList) {
                freeSpace += storageInfo.getFreeSpace();
            }
            // An existing entry for the same provider is overwritten, and a provider whose
            // collector adds nothing is recorded as 0.
            providersWithSpace.put(subBinaryProvider, freeSpace);
        }
    }

    public static void populateMapWithFreeSpaceByPercentages(List<BinaryProviderBase> activeProviders, Map<BinaryProviderBase, Double> providersWithSpace) {
        for (BinaryProviderBase subBinaryProvider : activeProviders) {
            List<StorageInfo> sumList = Lists.newArrayList();
            subBinaryProvider.collect(new FreeSpaceCollector(sumList));
            long totalSpace = 0;
            long freeSpace = 0;
            for (StorageInfo storageInfo : sumList) {
                totalSpace += storageInfo.getTotalSpace();
                freeSpace += storageInfo.getFreeSpace();
            }
            // Guards against dividing by zero when no total space was reported. For example, free
            // 30 of total 120 gives 0.25.
            providersWithSpace.put(subBinaryProvider, totalSpace == 0 ? 0 : (double)freeSpace / (double)totalSpace);
        }
    }
}

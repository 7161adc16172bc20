/*
 * Collects, for each file-backed provider visited, its usable space as a percentage of its total
 * space into a list the caller supplies; other provider types add nothing.
 */
package org.jalrenor.storage.binstore.providers.sharding.vistors;

import java.io.File;
import java.util.List;

import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderCollector;

/**
 * Traverse the binary provider sharding tree and returns free Space percentage of each provider.
 *
 */
public class FreeSpaceByPercentageVistor implements BinaryProviderCollector {

    private List<Double> sum;

    public FreeSpaceByPercentageVistor(List<Double> sum) {
        this.sum = sum;
    }

    @Override
    public void collect(BinaryProviderBase binaryProviderBase) {
        if (binaryProviderBase instanceof FileBinaryProvider) {
            File binariesDir = ((FileBinaryProvider) binaryProviderBase).getBinariesDir();
            double freeSpace = binariesDir.getUsableSpace();
            double totalSpace = binariesDir.getTotalSpace();
            // Example: 25 GB usable of 100 GB adds 25.0; a total of 0 gives 0/0, which is NaN in
            // double arithmetic.
            sum.add(freeSpace / totalSpace * 100);
        }
    }
}

/*
 * Appends the storage info of each file-backed provider visited to a caller-owned list; other
 * provider types are skipped, so the list holds one entry per file provider reached.
 */
package org.jalrenor.storage.binstore.providers.sharding.vistors;

import java.util.List;

import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderCollector;

public class FreeSpaceCollector implements BinaryProviderCollector {

    /**
     * Not copied; entries land in the caller's list.
     */
    private final List<StorageInfo> sumList;

    public FreeSpaceCollector(List<StorageInfo> sumList) {
        this.sumList = sumList;
    }

    @Override
    public void collect(BinaryProviderBase binaryProviderBase) {
        if (binaryProviderBase instanceof FileBinaryProvider) {
            sumList.add(binaryProviderBase.getStorageInfo());
        }
    }
}

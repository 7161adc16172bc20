package org.jalrenor.storage.binstore.providers.sharding.strategy;

import java.util.List;

import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * The base interface of read & write strategies
 */
public interface ReadWriteStrategy {

    /**
     * Fetches the actual providers that will handle the logic of this operation
     */
    List<BinaryProviderBase> getProviders(BinaryElement binaryElement) throws BinaryStorageException;

}

package org.jalrenor.storage.binstore.providers.sharding.strategy.ifc;

import java.util.List;

import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * The interface of read strategies
 *
 */
public interface ReadStrategy {

    /**
     * Fetches the actual providers that will handle this operation
     *
     * @return List of providers that will handle this operation
     */
    List<BinaryProviderBase> getProviders(BinaryElement binaryElement) throws BinaryStorageException;

}

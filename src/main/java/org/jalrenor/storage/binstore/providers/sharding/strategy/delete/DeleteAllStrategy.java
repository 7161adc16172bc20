/*
 * Delete strategy that answers each request with the sub-provider list of the provider given at
 * construction, so a delete targets all of its sub providers.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.delete;

import java.util.List;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * Delete strategy that targets all sub providers
 */
public class DeleteAllStrategy implements DeleteStrategy {

    private BinaryProviderBase binaryProviderBase;

    /**
     * The parent is kept, and its sub providers are looked up on each call.
     */
    public DeleteAllStrategy(BinaryProviderBase binaryProviderBase) {
        this.binaryProviderBase = binaryProviderBase;
    }

    @Override
    public List<BinaryProviderBase> getProviders() {
        return binaryProviderBase.getSubBinaryProviders();
    }
}

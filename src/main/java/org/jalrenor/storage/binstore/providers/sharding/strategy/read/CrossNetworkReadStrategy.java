/*
 * Zone read strategy that keeps the parent's zone grouping, priority interleaving and per-zone
 * rotation, but relaxes the health check so reads go ahead while at least one provider is
 * read-active.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.read;

import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "read" strategy for the "cross network" strategy
 *
 */
public class CrossNetworkReadStrategy extends ZoneReadStrategy {
    private static final Logger log = LoggerFactory.getLogger(CrossNetworkReadStrategy.class);


    public CrossNetworkReadStrategy(BinaryProviderBase binaryProviderBase, int redundancy) {
        super(binaryProviderBase,redundancy);
    }

    /**
     * The inactive count is never compared with the redundancy: with 5 sub providers and
     * redundancy 2, even 4 inactive providers pass, and only 0 active ones throw.
     */
    @Override
    protected void validate(int activeProviders) {
        if (activeProviders <= 0) {
            String msg = "The number of active binary storage providers should be greater or equal to '1'";
            log.error(msg);
            log.error("Required redundancy is {}, current available providers: {}", redundancy, 0);
            throw new BinaryStorageException(msg);
        }
    }
}

package org.jalrenor.storage.binstore.ifc;

import org.jalrenor.storage.config.BinaryStoreConfigService;

/**
 * What the hosting server hands to the binary store.
 */
public interface BinaryStoreContext {

    BinaryStoreConfigService getBinaryStoreConfigService();

    /**
     * @return whether the host's binaries table still refers to this checksum
     */
    boolean exists(String sha1);

    /**
     * A provider failed and went inactive.
     */
    void notifyError(String providerId, String providerType, Exception e);

    /**
     * A provider asks to be optimized (e.g. sharding found more copies than its redundancy).
     */
    void needOptimization();
}

package org.jalrenor.storage.binstore.providers.base;

/**
 * Visits the providers of a tree.
 */
public interface BinaryProviderCollector {

    void collect(BinaryProviderBase binaryProviderBase);
}

package org.jalrenor.storage.binstore.metrics;

/**
 * Gives each provider the registry of its metrics; handed in by the host.
 */
public interface StorageMetricRegistryFactory {

    StorageMetricRegistry create(String providerId);
}

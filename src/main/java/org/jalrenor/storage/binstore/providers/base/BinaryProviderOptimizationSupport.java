package org.jalrenor.storage.binstore.providers.base;

/**
 * A provider that the host optimizes when it asked for it ({@code BinaryProviderServices.needOptimization()}).
 */
public interface BinaryProviderOptimizationSupport {

    void optimize();
}

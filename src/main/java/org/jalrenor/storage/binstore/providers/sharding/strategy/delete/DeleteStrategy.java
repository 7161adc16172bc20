/*
 * Contract for choosing which providers a delete acts on, with no per-element input.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.delete;

import java.util.List;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public interface DeleteStrategy {
    List<BinaryProviderBase> getProviders();
}

package org.jalrenor.storage.binstore.providers.sharding.strategy.ifc;

import java.util.List;
import java.util.Set;

import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ReadWriteStrategy;

/**
 * The interface of write strategies
 *
 */
public interface WriteStrategy extends ReadWriteStrategy {


    /**
     * Selects binary providers for balancing data from the given source binary providers.
     */
    Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> sourceProviders);

}

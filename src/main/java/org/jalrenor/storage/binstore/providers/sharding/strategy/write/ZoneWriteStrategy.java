/*
 * Picks write targets with the zone-based selection inherited from the read strategy, limited to
 * writable sub-providers that are write-active and cut to the redundancy count. balance compares a
 * set of current providers with a fresh selection and returns which to add and which to drop so
 * each zone appears once.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.write;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.jalrenor.security.util.Pair;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.WriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.read.ZoneReadStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoneWriteStrategy extends ZoneReadStrategy implements WriteStrategy {
    private static final Logger log = LoggerFactory.getLogger(ZoneWriteStrategy.class);

    public ZoneWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy) {
        super(binaryProviderBase, redundancy);
    }

    /**
     * As opposed to ZoneReadStrategy, if providers exceed redundancy we will cut the providers list to the redundancy size
     */
    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) throws BinaryStorageException {
        List<BinaryProviderBase> result = super.getProviders(binaryElement);
        // subList gives a view of the inherited result. Example: five candidates with redundancy 2
        // give the first two; one candidate gives just that one.
        return result.subList(0, Math.min(redundancy, result.size()));
    }

    @Override
    protected List<BinaryProviderBase> getRelevantProviders() {
        return binaryProviderBase.getWriteableSubBinaryProviders();
    }

    @Override
    public boolean isBinaryProviderActive(List<BinaryProviderBase> result, BinaryProviderBase binaryProviderBase) {
        // Skips providers already chosen; the cast requires every relevant provider to implement
        // StateAwareBinaryProvider.
        return !result.contains(binaryProviderBase) && ((StateAwareBinaryProvider) binaryProviderBase).isWriteActive();
    }

    @Override
    public Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> availableProviders) {
        List<BinaryProviderBase> toDelete = Lists.newLinkedList();
        List<BinaryProviderBase> toAdd = Lists.newLinkedList();
        List<String> existingZones = Lists.newLinkedList();

        // The first provider seen for a zone is kept and each later one with the same zone goes to
        // toDelete, so which one survives follows the set's iteration order.
        for (BinaryProviderBase available : availableProviders) {
            String providerZone = available.getParam("zone");
            if (existingZones.contains(providerZone)) {
                toDelete.add(available);
            }
            existingZones.add(providerZone);
        }

        try {
            List<BinaryProviderBase> providers = getProviders(null);
            for (BinaryProviderBase provider : providers) {
                String providerZone = provider.getParam("zone");
                // Zones are recorded as they are seen, so two chosen providers sharing a new zone
                // yield one addition. Example: available A(z1), B(z1), C(z2) give toDelete [B];
                // chosen D(z3), E(z3), A(z1) give toAdd [D].
                if (!existingZones.contains(providerZone)) {
                    toAdd.add(provider);
                }
                existingZones.add(providerZone);
            }
        } catch (BinaryStorageException bse) {
            log.warn("Zone Write Strategy cannot acquire provider list: {}", bse.getMessage());
            log.debug("", bse);
            // Rethrown after logging; balance declares no checked exception, so
            // BinaryStorageException is unchecked.
            throw bse;
        }

        return new Pair<>(toAdd, toDelete);
    }
}

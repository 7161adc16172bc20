package org.jalrenor.storage.binstore.providers.sharding.strategy.write;

import com.google.common.collect.Lists;

import java.util.ArrayList;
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

/**
 * Places writes by zone preference, using the read strategy's zone ordering. It is limited to
 * write-active, writeable sub-providers and trimmed to the redundancy.
 */
public class CrossNetworkWriteStrategy extends ZoneReadStrategy implements WriteStrategy {

    private static final Logger log = LoggerFactory.getLogger(CrossNetworkWriteStrategy.class);
    private final int lenientLimit;

    public CrossNetworkWriteStrategy(BinaryProviderBase binaryProviderBase, int redundancy) {
        super(binaryProviderBase, redundancy);
        // A value above 0 replaces the redundancy as the minimum number of active providers in
        // validate. A value of 0 or less keeps the redundancy as that minimum.
        lenientLimit = binaryProviderBase.getIntParam("lenientLimit");
    }

    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) {
        List<BinaryProviderBase> providers = super.getProviders(binaryElement);
        // Keeps the first redundancy entries. When fewer are available it keeps all of them, e.g.
        // redundancy 3 with two providers returns both.
        return providers.subList(0, Math.min(redundancy, providers.size()));
    }

    @Override
    protected List<BinaryProviderBase> getRelevantProviders() {
        return binaryProviderBase.getWriteableSubBinaryProviders();
    }

    @Override
    public boolean isBinaryProviderActive(List<BinaryProviderBase> result, BinaryProviderBase binaryProviderBase) {
        // Skips providers already chosen, so none is picked twice. The cast requires every
        // writeable sub-provider to be a StateAwareBinaryProvider.
        return !result.contains(binaryProviderBase) && ((StateAwareBinaryProvider) binaryProviderBase).isWriteActive();
    }

    @Override
    protected void validate(int activeProviders) {
        // For example, redundancy 3 with lenientLimit 2 accepts two active providers. With
        // lenientLimit 0, three are required.
        int minProvidersAmount = lenientLimit > 0 ? lenientLimit : redundancy;
        if (activeProviders < minProvidersAmount) {
            String msg = "The number of active binary storage providers should be greater or equal to the selected redundancy.";
            log.error(msg);
            log.error("Required redundancy is {}, the minimal allowed redundancy is {}, current available providers: {}",
                    redundancy, lenientLimit > 0 ? lenientLimit : "NONE", activeProviders);
            throw new BinaryStorageException(msg);
        }
    }

    @Override
    public Pair<List<BinaryProviderBase>, List<BinaryProviderBase>> balance(Set<BinaryProviderBase> availables) {
        List<BinaryProviderBase> toDelete = Lists.newLinkedList();
        List<BinaryProviderBase> toAdd = Lists.newLinkedList();
        // Each round removes one provider from the least preferred zone that still has an
        // undeleted one. The loop stops early when no zone has a candidate left.
        int numberOfProvidersToDelete = availables.size() - redundancy;
        // Zones are in preference order: deletion starts from the last zones, addition from the first ones
        ArrayList<String> zoneList = this.zoneList;
        while (numberOfProvidersToDelete > 0) {
            boolean success = fillDeleteList(availables, toDelete, zoneList);
            numberOfProvidersToDelete = success ? numberOfProvidersToDelete - 1 : numberOfProvidersToDelete;
            if (!success) {
                // No active providers
                break;
            }
            if (numberOfProvidersToDelete <= 0) {
                break;
            }
        }
        // Each round adds one provider that is not yet available, taken from the most preferred
        // zone that has one.
        int numberOfProvidersToAdd = redundancy - availables.size();
        while (numberOfProvidersToAdd > 0) {
            boolean success = fillAddList(availables, toAdd, zoneList);
            numberOfProvidersToAdd = success ? numberOfProvidersToAdd - 1 : numberOfProvidersToAdd;
            if (!success) {
                // No active providers
                break;
            }
            if (numberOfProvidersToAdd <= 0) {
                break;
            }
        }
        return new Pair<>(toAdd, toDelete);
    }

    /**
     * Choose from the available providers the last active provider that is first from the list of the sorted providers
     *
     * @param availables Input list of available actives providers
     * @param toDelete   Output list with active providers to delete
     * @param zoneList   Sorted list of zone names
     * @return return true if found active provide
     */
    private boolean fillDeleteList(Set<BinaryProviderBase> availables, List<BinaryProviderBase> toDelete, ArrayList<String> zoneList) {
        // Zones are walked from last to first, and the method returns after a single pick. Each
        // call therefore deletes exactly one provider.
        for (int i = zoneList.size() - 1; i >= 0; i--) {
            String zone = zoneList.get(i);
            for (BinaryProviderBase available : availables) {
                if (available.getParam("zone").equals(zone) && !toDelete.contains(available)) {
                    toDelete.add(available);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Choose from all active providers the first one in sorted zone list
     *
     * @param availables Input list of available actives providers
     * @param toAdd      Output list with active providers to add
     * @param zoneList   Sorted list of zone names
     * @return return true if found active provide
     */
    private boolean fillAddList(Set<BinaryProviderBase> availables, List<BinaryProviderBase> toAdd, ArrayList<String> zoneList) {
        for (String zone : zoneList) {
            // This calls the untrimmed zone ordering from the superclass, so providers beyond the
            // first redundancy entries can still be added.
            for (BinaryProviderBase provider : super.getProviders(null)) {
                if (provider.getParam("zone").equals(zone) && !availables.contains(provider) && !toAdd.contains(provider)) {
                    toAdd.add(provider);
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Abstract base for zone-aware free-space write strategies. It takes each group from the inherited
 * providers collection, keeps the write-active members, and sorts each group with a
 * subclass-supplied measure and comparator. It then interleaves the groups into one list of up to
 * redundancy providers, taking the best unused provider from each group in turn. The result is
 * cached in the volatile sortedProviders. Subclasses control timing through lastReloadTime,
 * freeSpaceSampleInterval and the calculating flag declared here.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.write;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ZoneFreeSpaceStrategyBase<T extends Number> extends ZoneWriteStrategy {
    private static final Logger log = LoggerFactory.getLogger(ZoneFreeSpaceStrategyBase.class);

    long freeSpaceSampleInterval;
    volatile long lastReloadTime;

    /**
     * Starts empty rather than null, so a read before the first calculation yields an empty list.
     */
    volatile List<BinaryProviderBase> sortedProviders = Lists.newLinkedList();
    /**
     * Shared with subclasses, which set it before calling recalculate and clear it afterwards.
     */
    AtomicBoolean calculating = new AtomicBoolean();

    ZoneFreeSpaceStrategyBase(BinaryProviderBase binaryProviderBase, int redundancy, long freeSpaceSampleInterval) {
        super(binaryProviderBase, redundancy);
        this.freeSpaceSampleInterval = freeSpaceSampleInterval;
    }

    void recalculate() {
        log.debug("Performing free space calculation");
        List<List<BinaryProviderBase>> zonesWithSortedSubProviders = new LinkedList<>();
        // Each element of the inherited providers collection is itself a group of providers that
        // is copied and filtered below.
        providers.forEach(zoneProvider -> {
            List<BinaryProviderBase> activeProviders = Lists.newArrayList(zoneProvider).stream()
                    .filter(provider -> ((StateAwareBinaryProvider) provider).isWriteActive())
                    .collect(Collectors.toList());
            log.debug("Found {} active providers", activeProviders.size());
            // Groups with no active provider are left out entirely, so they take no turn in
            // buildProvidersList.
            if (!activeProviders.isEmpty()) {
                Map<BinaryProviderBase, T> map = Maps.newHashMap();
                populateMapWithProviderFreeSpace(activeProviders, map);
                log.debug("Sorting providers");
                activeProviders.sort(getFreeSpaceComparator(map));
                zonesWithSortedSubProviders.add(activeProviders);
            }
        });
        // Throws before the cached list is replaced, so a failed validation leaves the previous
        // ranking in place.
        validateZoneProviders(zonesWithSortedSubProviders);
        sortedProviders = buildProvidersList(zonesWithSortedSubProviders);
    }

    abstract void populateMapWithProviderFreeSpace(List<BinaryProviderBase> activeProviders, Map<BinaryProviderBase, T> map);

    abstract Comparator<BinaryProviderBase> getFreeSpaceComparator(Map<BinaryProviderBase, T> map);

    /**
     * Works in passes, adding at most one provider per group per pass, in group order. For
     * example, redundancy 3 with groups [A1,A2] and [B1] gives A1 and B1 in the first pass and A2
     * in the second. If a pass adds nothing, the counter equals before and the loop ends,
     * returning fewer than redundancy.
     */
    LinkedList<BinaryProviderBase> buildProvidersList(List<List<BinaryProviderBase>> sortedZoneProviders) {
        LinkedList<BinaryProviderBase> result = Lists.newLinkedList();
        int reminder = redundancy;
        int before = 0;
        while (reminder > 0 && reminder != before) {
            before = reminder;
            for (List<BinaryProviderBase> zoneProviders : sortedZoneProviders) {
                int size = zoneProviders.size();
                if (size <= 0) {
                    continue;
                }
                for (int i = 0; i < size; i++) {
                    BinaryProviderBase binaryProviderBase = zoneProviders.get(i);
                    // Activity is checked again because a provider may have stopped accepting
                    // writes after the groups were filtered.
                    if (!result.contains(binaryProviderBase) && ((StateAwareBinaryProvider) binaryProviderBase).isWriteActive()) {
                        // Stops adding once the redundancy is reached partway through a pass.
                        if (reminder > 0) {
                            result.add(binaryProviderBase);
                            reminder--;
                            // Leaving the group after one pick is what makes selection alternate
                            // between groups.
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Throws BinaryStorageException when no group has an active provider or when the active
     * providers across all groups number fewer than the redundancy. For example, 2 active with
     * redundancy 3 fails.
     */
    void validateZoneProviders(List<List<BinaryProviderBase>> sortedZoneProviders) {
        if (sortedZoneProviders.isEmpty()) {
            throw new BinaryStorageException("No active providers were found");
        }
        int activeProvidersSize = 0;
        for (List<BinaryProviderBase> binaryProviderBases : sortedZoneProviders) {
            activeProvidersSize += binaryProviderBases.size();
        }
        if (activeProvidersSize < redundancy) {
            throw new BinaryStorageException("Found " + activeProvidersSize + " active providers, however, the redundancy set to " + redundancy);
        }
    }

    /**
     * Lets callers move the reload timestamp; setting it to 0 makes the next interval check
     * attempt a recalculation.
     */
    public void setLastReloadTime(long lastReloadTime) {
        this.lastReloadTime = lastReloadTime;
    }
}

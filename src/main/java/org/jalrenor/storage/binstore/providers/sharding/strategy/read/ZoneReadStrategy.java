/*
 * Read strategy that groups sub providers by their "zone" parameter into a zone list ordered by
 * configuration, then returns all read-active providers interleaved by zone priority. The
 * constructor fills the zone list, one rotation counter per zone and the per-zone groups, in that
 * order, because each step needs the one before. Each call advances every zone's counter, so the
 * first pick inside a zone rotates between calls. The result is then checked against the
 * redundancy.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy.read;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStoreContext;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.ReadStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of "read" strategy for the "zone" sharding model
 *
 */
public class ZoneReadStrategy implements ReadStrategy {
    private static final Logger log = LoggerFactory.getLogger(ZoneReadStrategy.class);

    protected final BinaryProviderBase binaryProviderBase;
    /**
     * Zone names in priority order; the last entry is always "empty-zone".
     */
    protected ArrayList<String> zoneList;
    protected final int redundancy;
    /**
     * One provider group per zone, sharing its index with zoneList and positions.
     */
    protected List<List<BinaryProviderBase>> providers;
    /**
     * Per-zone call counters starting at 1, shared across threads; atomic increments give each
     * call its own start.
     */
    private List<AtomicLong> positions;

    public ZoneReadStrategy(BinaryProviderBase binaryProviderBase, int redundancy) {
        this.binaryProviderBase = binaryProviderBase;
        this.redundancy = redundancy;
        fillZoneList();
        fillPositionList();
        buildPriorityRedundancyModel();
    }

    @Override
    public List<BinaryProviderBase> getProviders(BinaryElement binaryElement) {
        List<BinaryProviderBase> result = Lists.newLinkedList();
        List<Long> startPositions = Lists.newArrayList();

        // Initialize all the start position for each zone
        for (AtomicLong position : positions) {
            startPositions.add(position.getAndIncrement());
        }

        // Each round adds at most one new provider per zone, in zone order, and rounds repeat
        // until one adds nothing. Example: zones A(a1,a2), B(b1) and an empty zone, all at start
        // 1: round one adds a2 and b1, round two adds a1, and round three adds none, giving
        // a2,b1,a1.
        boolean foundActiveProvider = true;
        while (foundActiveProvider) {
            foundActiveProvider = false;
            for (int j = 0; j < providers.size(); j++) {
                List<BinaryProviderBase> zoneProviders = providers.get(j);
                long position = startPositions.get(j);
                int size = zoneProviders.size();
                // Zones with no providers, such as the appended empty zone when no provider names
                // it, are skipped.
                if (size > 0) {
                    int start = (int) (position % size);
                    for (int i = 0; i < size; i++) {
                        int realPosition = i + start;
                        if (realPosition >= size) {
                            realPosition -= size;
                        }
                        BinaryProviderBase binaryProviderBase = zoneProviders.get(realPosition);
                        // A later round rescans from the same start; the contains check skips the
                        // providers already chosen, so the next active one is taken.
                        if (isBinaryProviderActive(result, binaryProviderBase)) {
                            result.add(binaryProviderBase);
                            foundActiveProvider = true;
                            break;
                        }
                    }
                }
            }
        }
        validate(result.size());
        return result;
    }

    /**
     * The provider must be a StateAwareBinaryProvider, or the cast throws.
     */
    public boolean isBinaryProviderActive(List<BinaryProviderBase> result, BinaryProviderBase binaryProviderBase) {
        return !result.contains(binaryProviderBase) && ((StateAwareBinaryProvider)binaryProviderBase).isReadActive();
    }

    /**
     * Every sub provider not returned counts as inactive: with 4 sub providers and redundancy 2, 2
     * active providers throw and 3 pass.
     */
    protected void validate(int activeProviders) {
        int allSubProviders = binaryProviderBase.getSubBinaryProviders().size();
        int numberOfInactiveProviders = allSubProviders - activeProviders;
        if (numberOfInactiveProviders >= redundancy) {
            String msg = "The number of inactive binary providers exceeded maximum allowed: " + numberOfInactiveProviders + ". check previous logs for more details";
            log.error(msg);
            log.error("Required redundancy is {}, current active providers: {}, current inactive providers: {}", redundancy, activeProviders, numberOfInactiveProviders);
            throw new BinaryStorageException(msg);
        }
    }

    private void fillZoneList() {
        BinaryStoreContext binaryStoreContext = binaryProviderBase.getCallbackService().getBinaryStoreContext();
        Properties haProps = binaryStoreContext.getBinaryStoreConfigService().getHadNodeProperties();
        zoneList = Lists.newArrayList();
        String zones = null;
        if(haProps != null) {
            // When HA properties exist, the node-specific key "<node.id>.zones" is tried first on
            // the provider.
            String serverId = haProps.getProperty("node.id");
            String zonesPropertyKey = serverId + "." + "zones";
            zones = binaryProviderBase.getProperty(zonesPropertyKey);
        }
        // Falls back to the generic "zones" key when there are no HA properties or the node key is
        // blank.
        if (StringUtils.isBlank(zones)) {
            String zonesPropertyKey = "zones";
            zones = binaryProviderBase.getProperty(zonesPropertyKey);
        }
        if (StringUtils.isNotBlank(zones)) {
            // Comma-separated names; stripAll trims each one, so "a, b" yields "a" and "b".
            String [] zoneArray = zones.split(",");
            Collections.addAll(zoneList, StringUtils.stripAll(zoneArray));
        }
        // Add a default empty zone
        zoneList.add("empty-zone");
    }

    /**
     * One counter per zone entry, including the empty zone, so the indexes line up with providers.
     */
    private void fillPositionList() {
        List<AtomicLong> newPositions = Lists.newArrayList();
        for (int i = 0; i < zoneList.size() ; i++) {
            newPositions.add(new AtomicLong(1));
        }
        positions = newPositions;
    }

    private void buildPriorityRedundancyModel() {
        // Because "empty-zone" is always appended, this fails exactly when no zones were
        // configured.
        if (zoneList.size() <= 1) {
            throw new BinaryStorageException("Invalid configuration: the number of zones must be greater than 1. Found " + zoneList.size() + " zones.");
        }
        // The empty zone counts here: zones "a,b" give a size of 3, which allows a redundancy of
        // up to 3.
        if (zoneList.size() < redundancy) {
            throw new BinaryStorageException("Invalid configuration: The number of zones " + zoneList.size() +" must be greater or equal to the redundancy " + redundancy);
        }

        // Ensure the all sub providers include a "zone" tag that exists in the zones priority list
        for(BinaryProviderBase providerBase :  binaryProviderBase.getSubBinaryProviders()) {
            // A null zone equals no entry, so it throws here before the trim below; providers may
            // name "empty-zone" themselves.
            String zone = providerBase.getParam("zone");
            if (!zoneList.contains(zone)) {
                throw new BinaryStorageException("The zone:" + zone +" is not included in the zones priority list");
            }
        }

        List<List<BinaryProviderBase>> newProviders = Lists.newArrayList();

        for (String zone : zoneList) {
            // Matching trims both sides. A zone listed twice puts its providers in both groups,
            // and the contains check keeps duplicates out of the result.
            List<BinaryProviderBase> list = getRelevantProviders().stream().filter(provider -> Objects.equals(provider.getParam("zone").trim(),zone.trim())).collect(Collectors.toList());
            newProviders.add(Lists.newArrayList(list));
        }
        this.providers = newProviders;
    }

    /**
     * Source of the providers to group, fetched once per zone; it returns all sub providers here,
     * and because it is protected, subclasses can narrow it.
     */
    protected List<BinaryProviderBase> getRelevantProviders() {
        return binaryProviderBase.getSubBinaryProviders();
    }

}

/*
 * Checks the order in which each read strategy offers shards and the set each write strategy
 * picks, over hand-made shards. Every shard is a Shard whose active flag, free and total space and
 * zone are fields, and the test flips active between calls. The parent built by sharding carries
 * the zones properties and the other params that the strategies read. Strategies that rotate are
 * called several times on the same instance, so each expected list depends on the calls before it.
 * Every strategy here gets a redundancy of 1 or 2 and a null request.
 */
package org.jalrenor.storage.binstore.providers.sharding.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jalrenor.storage.binstore.common.StorageInfoImpl;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.Property;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.storage.binstore.providers.sharding.strategy.ifc.ReadStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.read.CrossNetworkReadStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.read.RoundRobinReadStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.read.ZoneReadStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.CrossNetworkWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.FreeSpacePercentageWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.FreeSpaceWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.RoundRobinWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.ZoneFreeSpacePercentageWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.ZoneFreeSpaceWriteStrategy;
import org.jalrenor.storage.binstore.providers.sharding.strategy.write.ZoneWriteStrategy;
import org.jalrenor.stubs.StandInBinaryStoreContext;
import org.jalrenor.stubs.StandInConfigService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shard order of each read strategy and the shards each write strategy chooses, over shards whose state, free
 * space and zone the test sets.
 */
class ShardingStrategiesTest {
    @TempDir
    File dir;

    /**
     * Host node id n1 is the node the n1.zones property in the zone read test names; the second
     * constructor argument is null.
     */
    private BinaryProviderServices services() {
        Properties host = new Properties();
        host.setProperty("host.node.id", "n1");
        return new BinaryProviderServices(new StandInBinaryStoreContext(new StandInConfigService(host, dir)), null);
    }

    private Shard shard(String id, String zone, long free, long total) {
        return new Shard(id, zone, free, total, services());
    }

    /**
     * The sharding provider the strategies serve, with the given "name=value" properties and params.
     */
    private Shard sharding(List<Shard> shards, String... propertiesAndParams) {
        // The parent is itself a Shard with no zone and no space; the test fills only its metadata
        // and its sub-provider list.
        Shard sharding = shard("sharding", null, 0, 0);
        for (String entry : propertiesAndParams) {
            // Splitting at the first '=' keeps any later '=' in the value. Names ending in zones,
            // such as zones and n1.zones, become properties, and every other name, such as
            // lenientLimit, becomes a param.
            String[] nameValue = entry.split("=", 2);
            if (nameValue[0].endsWith("zones")) {
                sharding.getProviderMetaData().addProperty(new Property(nameValue[0], nameValue[1]));
            } else {
                sharding.getProviderMetaData().addParam(new Param(nameValue[0], nameValue[1]));
            }
        }
        // The list is copied, but it holds the same Shard objects, so later changes to their
        // active flags are still seen by the strategies.
        sharding.setSubBinaryProviders(List.copyOf(shards));
        return sharding;
    }

    private static List<String> ids(List<BinaryProviderBase> providers) {
        return providers.stream().map(BinaryProviderBase::getId).toList();
    }

    @Test
    void roundRobinReadRotatesOverActiveShardsUntilRedundancyShardsAreInactive() {
        Shard a = shard("a", null, 0, 0);
        Shard b = shard("b", null, 0, 0);
        Shard c = shard("c", null, 0, 0);
        ReadStrategy strategy = new RoundRobinReadStrategy(sharding(List.of(a, b, c)), 2);

        // The rotation starts one past the first shard, so the first call gives b, c, a and the
        // second c, a, b.
        assertEquals(List.of("b", "c", "a"), ids(strategy.getProviders(null)));
        assertEquals(List.of("c", "a", "b"), ids(strategy.getProviders(null)));
        b.active = false;
        // The third call starts at a again (a, b, c), and inactive b is left out.
        assertEquals(List.of("a", "c"), ids(strategy.getProviders(null)));
        c.active = false;
        // With b and c inactive, two shards (as many as the redundancy) are down and only a is
        // left, and the strategy throws.
        assertThrows(RuntimeException.class, () -> strategy.getProviders(null));
    }

    @Test
    void zoneReadsTakeOneShardPerZoneInZoneOrder() {
        Shard a1 = shard("a1", "a", 0, 0);
        Shard a2 = shard("a2", "a", 0, 0);
        Shard b1 = shard("b1", "b", 0, 0);
        List<Shard> shards = List.of(a1, a2, b1);
        ReadStrategy zone = new ZoneReadStrategy(sharding(shards, "zones=a,b"), 2);
        ReadStrategy nodeZones = new ZoneReadStrategy(sharding(shards, "zones=a,b", "n1.zones=b,a"), 2);
        ReadStrategy crossNetwork = new CrossNetworkReadStrategy(sharding(shards, "zones=a,b"), 2);

        // One shard per zone comes first, in zone order, and then the rest. Zone a's pick rotates,
        // a2 on the first call and a1 on the second, while b1 is zone b's only shard.
        assertEquals(List.of("a2", "b1", "a1"), ids(zone.getProviders(null)));
        assertEquals(List.of("a1", "b1", "a2"), ids(zone.getProviders(null)));
        // Because the host is n1, the n1.zones property sets the zone order to b, a, so b1 leads.
        assertEquals(List.of("b1", "a2", "a1"), ids(nodeZones.getProviders(null)));
        // A space after the comma gives the same order as zone's first call: the zone names are
        // trimmed, and a new instance starts its rotation the same way.
        assertEquals(List.of("a2", "b1", "a1"),
                ids(new ZoneReadStrategy(sharding(shards, "zones=a, b"), 2).getProviders(null)));
        a1.active = false;
        // With a1 inactive, one shard from each zone is still left.
        assertEquals(List.of("a2", "b1"), ids(zone.getProviders(null)));
        b1.active = false;
        // Once b1 is also down, zone b has no active shard and the zone strategy throws, while
        // crossNetwork, on its first call, still returns a2 alone.
        assertThrows(BinaryStorageException.class, () -> zone.getProviders(null));
        assertEquals(List.of("a2"), ids(crossNetwork.getProviders(null)));
        a2.active = false;
        assertThrows(BinaryStorageException.class, () -> crossNetwork.getProviders(null));
    }

    @Test
    void roundRobinAndFreeSpaceWritesChooseRedundancyWritableShards() {
        // Free space in percent: a 10 of 100 is 10%, b 30 of 1000 is 3%, c 20 of 40 is 50%.
        Shard a = shard("a", null, 10, 100);
        Shard b = shard("b", null, 30, 1000);
        Shard c = shard("c", null, 20, 40);
        Shard sharding = sharding(List.of(a, b, c));
        RoundRobinWriteStrategy roundRobin = new RoundRobinWriteStrategy(sharding, 2);

        // The round-robin start moves by one shard per call: a, b and then b, c.
        assertEquals(List.of("a", "b"), ids(roundRobin.getProviders(null)));
        assertEquals(List.of("b", "c"), ids(roundRobin.getProviders(null)));
        // FreeSpace ranks by most free space, b 30 then c 20 ahead of a 10; the percentage
        // strategy ranks c 50% then a 10% ahead of b 3%.
        assertEquals(List.of("b", "c"), ids(new FreeSpaceWriteStrategy(sharding, 2, 0).getProviders(null)));
        assertEquals(List.of("c", "a"), ids(new FreeSpacePercentageWriteStrategy(sharding, 2, 0).getProviders(null)));
        c.active = false;
        // The third round-robin call starts at c; c is inactive and skipped, which leaves a, b.
        assertEquals(List.of("a", "b"), ids(roundRobin.getProviders(null)));
        // Without c, FreeSpace falls back to b 30 then a 10.
        assertEquals(List.of("b", "a"), ids(new FreeSpaceWriteStrategy(sharding, 2, 0).getProviders(null)));
    }

    @Test
    void zoneWritesChooseOneShardPerZone() {
        // a1 has 10 free and 10%, a2 has 50 free and 5%, and b1 has 5 free and 5%.
        Shard a1 = shard("a1", "a", 10, 100);
        Shard a2 = shard("a2", "a", 50, 1000);
        Shard b1 = shard("b1", "b", 5, 100);
        Shard sharding = sharding(List.of(a1, a2, b1), "zones=a,b", "lenientLimit=1");

        assertEquals(List.of("a2", "b1"), ids(new ZoneWriteStrategy(sharding, 2).getProviders(null)));
        // In zone a, ZoneFreeSpace takes a2 for its 50 free over a1's 10, and
        // ZoneFreeSpacePercentage takes a1 for its 10% over a2's 5%; b1 is zone b's only shard.
        assertEquals(List.of("a2", "b1"), ids(new ZoneFreeSpaceWriteStrategy(sharding, 2, 0).getProviders(null)));
        assertEquals(List.of("a1", "b1"),
                ids(new ZoneFreeSpacePercentageWriteStrategy(sharding, 2, 0).getProviders(null)));
        CrossNetworkWriteStrategy crossNetwork = new CrossNetworkWriteStrategy(sharding, 2);
        assertEquals(List.of("a2", "b1"), ids(crossNetwork.getProviders(null)));
        a2.active = false;
        b1.active = false;
        // With a2 and b1 down, crossNetwork still writes to a1 alone, one shard short of
        // redundancy 2; with a1 down too it throws.
        assertEquals(List.of("a1"), ids(crossNetwork.getProviders(null)));
        a1.active = false;
        assertThrows(BinaryStorageException.class, () -> crossNetwork.getProviders(null));
    }

    @Test
    void freeSpaceWritesRankAShardWithoutSpaceLastAndEndWhenAShardLeavesWhileSampled() {
        // none has zero total and zero free space and is listed first in the parent.
        Shard a = shard("a", "a", 10, 100);
        Shard none = shard("none", "b", 0, 0);
        Shard sharding = sharding(List.of(none, a), "zones=a,b");

        // Even listed first, the shard without space is ranked after a, so redundancy 1 picks a.
        assertEquals(List.of("a"), ids(new FreeSpacePercentageWriteStrategy(sharding, 1, 0).getProviders(null)));
        // From now on, the first getStorageInfo on none also makes it inactive.
        none.leavesWhenSampled = true;
        // Only the construction, with 60_000, runs under the five-second preemptive limit, which
        // fails the test instead of hanging if sampling keeps waiting on the shard that left.
        // getProviders then returns a alone, even at redundancy 2.
        assertEquals(List.of("a"), ids(assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> new ZoneFreeSpaceWriteStrategy(sharding, 2, 60_000)).getProviders(null)));
    }

    /**
     * A shard whose state, free space and zone the test sets.
     */
    private static final class Shard extends BinaryProviderBase implements StateAwareBinaryProvider, FileBinaryProvider {
        /**
         * free and total feed getStorageInfo and are fixed at construction.
         */
        private final long free;
        private final long total;
        /**
         * Every state method returns this flag, and the tests flip it directly.
         */
        private boolean active = true;
        private boolean leavesWhenSampled;

        private Shard(String id, String zone, long free, long total, BinaryProviderServices services) {
            this.free = free;
            this.total = total;
            // The type is test-shard, and the zone param is added only for a non-null zone, so
            // zoneless shards carry no zone param at all.
            ProviderMetaData metaData = new ProviderMetaData(id, "test-shard");
            if (zone != null) {
                metaData.addParam(new Param("zone", zone));
            }
            wire(metaData, services, StorageMetricRegistry::new, null, null, List.of());
        }

        @Override
        public StorageInfo getStorageInfo() {
            // With &= the drop is permanent: once leavesWhenSampled is set, the first sample makes
            // the shard inactive for good, and the info is still returned. For shard a the result
            // is total 100, used 90, free 10.
            active &= !leavesWhenSampled;
            return new StorageInfoImpl(total, total - free, free);
        }

        @Override
        public File getBinariesDir() {
            return null;
        }

        @Override
        public boolean tryToActivate() {
            // Only reports the flag, so an inactive Shard never comes back by itself; only the
            // test can set it active again.
            return active;
        }

        @Override
        public boolean isReadActive() {
            return active;
        }

        @Override
        public boolean isWriteActive() {
            return active;
        }

        @Override
        public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
            // The data operations throw, and the tests still pass, so the strategies here only
            // query state and storage info.
            throw new UnsupportedOperationException();
        }

        @Override
        public InputStream getStream(BinaryElementRequest request) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BinaryElement addStream(BinaryStream binaryStream) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean delete(BinaryElementRequest request) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isAccessible(Map<String, String> headers) {
            return active;
        }
    }
}

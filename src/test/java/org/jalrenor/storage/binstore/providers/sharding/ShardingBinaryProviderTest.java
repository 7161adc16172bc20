/*
 * Tests of the sharding provider over three state-aware shards, in folders shard0 to shard2, with
 * redundancy 2. Helpers write binaries straight into a shard's folder and count the copies by
 * checking files. The tests call optimize to balance copies, then check the counts and where the
 * copies sit. They also cover reads and metrics while a shard's folder is missing. Uploads are
 * tested through writeToSubProviders, which lets writeToSubProviders be called directly past the
 * license refusal of addStream. The last test closes the legs of the concurrent buffer stream to
 * check that the source gets closed.
 */
package org.jalrenor.storage.binstore.providers.sharding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PostProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.sharding.concurrent.blocking.ConcurrentBufferInputBinaryProviderStream;
import org.jalrenor.storage.binstore.providers.sharding.concurrent.blocking.ConcurrentBufferInputBinaryStreamLeg;
import org.jalrenor.storage.binstore.providers.tools.FilePersistenceHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShardingBinaryProviderTest {
    @TempDir
    File dir;

    /**
     * A sharding provider over three state-aware shards (folders shard0..shard2) with redundancy 2.
     */
    private ShardingBinaryProviderImpl sharding(String... extra) {
        // The sub-providers line fixes the shard order s0, s1, s2, which the subList calls below
        // use as indexes 0 to 2.
        List<String> lines = new ArrayList<>(List.of("chain=sharding", "sharding.type=sharding",
                "sharding.sub-providers=s0,s1,s2", "sharding.redundancy=2"));
        for (int i = 0; i < 3; i++) {
            lines.add("s" + i + ".type=state-aware");
            lines.add("s" + i + ".binariesDir=" + shardDir(i));
            lines.add("s" + i + ".checkPeriod=0");
        }
        // Extra lines come after the defaults, so a test can add zone or write settings per shard.
        lines.addAll(Arrays.asList(extra));
        return (ShardingBinaryProviderImpl) TestChains.build(new File(dir, "data"), lines.toArray(String[]::new));
    }

    private File shardDir(int shard) {
        return new File(dir, "shard" + shard);
    }

    /**
     * Uses the same relative path helper as the state-aware shards, so a file written here is one
     * the shard can find.
     */
    private File file(int shard, String sha1) {
        return new File(shardDir(shard), FilePersistenceHelper.getRelativePath(sha1));
    }

    /**
     * Writes straight to disk without the provider, so tests can set up any spread of copies
     * before optimize.
     */
    private String put(int shard, byte[] data) throws Exception {
        String sha1 = DigestUtils.sha1Hex(data);
        FileUtils.writeByteArrayToFile(file(shard, sha1), data);
        return sha1;
    }

    /**
     * Counts shards whose folder holds the file; the result is 0 to 3.
     */
    private int copies(String sha1) {
        int copies = 0;
        for (int i = 0; i < 3; i++) {
            copies += file(i, sha1).isFile() ? 1 : 0;
        }
        return copies;
    }

    private static byte[] read(BinaryProviderBase chain, String sha1) throws Exception {
        try (InputStream in = chain.getStream(new BinaryElementRequestImpl(sha1))) {
            return in.readAllBytes();
        }
    }

    @Test
    void readsBalancesAndDeletesOverStateAwareShards() throws Exception {
        ShardingBinaryProviderImpl sharding = sharding();
        byte[] data = {1, 2, 3};
        String sha1 = put(0, data);

        assertTrue(sharding.exists(new BinaryElementRequestImpl(sha1)).exists());
        assertArrayEquals(data, read(sharding, sha1));
        // Plain addStream is refused with redundancy 2 for want of the HA license; the upload
        // tests call writeToSubProviders instead.
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> sharding.addStream(TestChains.stream(data)));
        assertEquals("Redundant Sharding binary provider is supported only with HA license", refused.getMessage());
        assertTrue(sharding.getStorageInfo().getTotalSpace() > 0);
        assertTrue(sharding.isAccessible(Map.of()));

        // With one copy on shard 0 and redundancy 2, balancing adds one more copy.
        sharding.optimize();
        assertEquals(2, copies(sha1));

        assertTrue(sharding.delete(new BinaryElementRequestImpl(sha1)));
        // Delete removes every copy, and the not-found message begins with the provider id and
        // sha1.
        assertEquals(0, copies(sha1));
        assertFalse(sharding.exists(new BinaryElementRequestImpl(sha1)).exists());
        BinaryNotFoundException notFound = assertThrows(BinaryNotFoundException.class, () -> read(sharding, sha1));
        assertTrue(notFound.getMessage().startsWith("sharding can't locate " + sha1));
    }

    @Test
    void balancerAddsMissingCopiesAndRemovesSurplus() throws Exception {
        ShardingBinaryProviderImpl sharding = sharding();
        // 'single' exists on shard 1 only, and 'everywhere' on all three shards, which is one more
        // copy than redundancy 2 allows.
        String single = put(1, new byte[]{1});
        String everywhere = put(0, new byte[]{2});
        put(1, new byte[]{2});
        put(2, new byte[]{2});

        sharding.optimize();

        assertEquals(2, copies(single));
        // The balancer keeps the existing copy on shard 1 when it adds the second one.
        assertTrue(file(1, single).isFile());
        assertEquals(2, copies(everywhere));
    }

    @Test
    void zoneBalancerKeepsTheCopiesInDifferentZones() throws Exception {
        // s0 and s1 are in zone a and s2 in zone b; both starting copies are in zone a.
        ShardingBinaryProviderImpl sharding = sharding("sharding.readBehavior=zone", "sharding.writeBehavior=zone",
                "sharding.property.zones=a,b", "s0.zone=a", "s1.zone=a", "s2.zone=b");
        String sha1 = put(0, new byte[]{3});
        put(1, new byte[]{3});

        sharding.optimize();

        assertEquals(2, copies(sha1));
        // The result is two copies with one on s2, the only shard in zone b.
        assertTrue(file(2, sha1).isFile());
    }

    @Test
    void pingAndReadsGoOnWithoutAShardWhoseFolderIsGone() throws Exception {
        ShardingBinaryProviderImpl sharding = sharding();
        String sha1 = put(0, new byte[]{4});
        put(1, new byte[]{4});
        File gone = new File(dir, "gone");
        // Moving shard 0's folder away makes that shard fail its checks while the other two still
        // hold the binary.
        Files.move(shardDir(0).toPath(), gone.toPath());

        // Repeated pings show the shard stays out and isAccessible stays true while two shards
        // remain.
        for (int ping = 0; ping < 3; ping++) {
            assertTrue(sharding.isAccessible(Map.of()));
            // Statuses are sorted by shard id: 0 for s0, whose folder is gone, and 1 for s1 and
            // s2.
            assertEquals(List.of(0L, 1L, 1L), shardStatuses(sharding));
        }
        // The read is served from the copy on shard 1.
        assertArrayEquals(new byte[]{4}, read(sharding, sha1));

        Files.move(gone.toPath(), shardDir(0).toPath());
        assertTrue(sharding.isAccessible(Map.of()));
        // Once the folder is back, the next ping marks shard 0 up again.
        assertEquals(List.of(1L, 1L, 1L), shardStatuses(sharding));
    }

    @Test
    void uploadBehindTheLicenceCheckStoresACopyOnEachChosenShard() throws Exception {
        // A 1 KB buffer splits the 3000-byte upload over several buffers.
        ShardingBinaryProviderImpl sharding = sharding("sharding.concurrentStreamBufferKb=1");
        byte[] data = new byte[3000];
        new Random(5).nextBytes(data);

        // subList(1, 3) picks s1 and s2, so shard 0 must get no file.
        BinaryElement stored = sharding.writeToSubProviders(TestChains.stream(data),
                sharding.getSubBinaryProviders().subList(1, 3));

        String sha1 = DigestUtils.sha1Hex(data);
        assertEquals(sha1, stored.getSha1());
        // The returned element carries checksums computed while the stream passed through: sha1,
        // sha256 and md5, plus the length.
        assertEquals(DigestUtils.sha256Hex(data), stored.getSha2());
        assertEquals(DigestUtils.md5Hex(data), stored.getMd5());
        assertEquals(data.length, stored.getLength());
        assertFalse(file(0, sha1).exists());
        assertArrayEquals(data, FileUtils.readFileToByteArray(file(1, sha1)));
        assertArrayEquals(data, FileUtils.readFileToByteArray(file(2, sha1)));
    }

    @Test
    void uploadWithAFailingLegSucceedsOnlyWithinTheLenientLimit() throws Exception {
        byte[] data = new byte[3000];
        // Shard 0 refuses writes, so one of the two legs in withReadOnly fails.
        ShardingBinaryProviderImpl lenient = sharding("sharding.concurrentStreamBufferKb=1", "s0.writeEnabled=false");
        List<BinaryProviderBase> withReadOnly = lenient.getSubBinaryProviders().subList(0, 2);

        // With default settings the write still succeeds with one failed leg, and the copy lands
        // on shard 1.
        assertEquals(DigestUtils.sha1Hex(data), lenient.writeToSubProviders(TestChains.stream(data), withReadOnly)
                .getSha1());
        assertTrue(file(1, DigestUtils.sha1Hex(data)).isFile());

        ShardingBinaryProviderImpl strict = sharding("sharding.concurrentStreamBufferKb=1", "s0.writeEnabled=false",
                "sharding.lenientLimit=2");
        RuntimeException failed = assertThrows(RuntimeException.class, () -> strict.writeToSubProviders(
                TestChains.stream(new byte[2500]), strict.getSubBinaryProviders().subList(0, 2)));
        assertTrue(failed.getCause().getMessage().contains("write is disabled"));
    }

    @Test
    void legsClosedBeforeTheEndOfTheSourceCloseTheSource() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // The overridden close only records the call, so the test can see whether the legs closed
        // the source.
        ByteArrayInputStream source = new ByteArrayInputStream(new byte[3000]) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        ConcurrentBufferInputBinaryProviderStream mainStream = new ConcurrentBufferInputBinaryProviderStream(
                new PostProcessChecksumBinaryStream(source, Map.of()), 1024, 1000, 2, null);
        // Every leg is closed before any byte is read.
        for (ConcurrentBufferInputBinaryStreamLeg leg : mainStream.getLegs()) {
            leg.close();
        }
        assertTrue(closed.get());
    }

    private static List<Long> shardStatuses(ShardingBinaryProviderImpl sharding) {
        // Only metrics with an id label are per-shard statuses; sorting by the id string gives the
        // order s0, s1, s2.
        return sharding.collectMetrics().stream().filter(metric -> metric.getLabels().containsKey("id"))
                .sorted(Comparator.comparing(metric -> String.valueOf(metric.getLabels().get("id"))))
                .map(metric -> metric.getValue().longValue()).toList();
    }
}

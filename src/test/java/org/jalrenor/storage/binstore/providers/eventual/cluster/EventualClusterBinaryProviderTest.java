/*
 * Tests the eventual-cluster provider, which queues each add or delete as a file named
 * sha1-time-action in its storage. It pushes a queued action to the next store only once the host
 * context agrees that the binary is recorded, or not. The services helper sets the dispatcher
 * interval; the tests that pass 60000 inspect the queue or run EventualDownstreamWorker by hand.
 * Further checks cover which action wins by time, the dropping of stale adds nobody recorded, and
 * activity tied to the _pre folder.
 */
package org.jalrenor.storage.binstore.providers.eventual.cluster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.stubs.StandInBinaryStoreContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventualClusterBinaryProviderTest {
    @TempDir
    File dir;

    private BinaryProviderServices services(String dispatcherInterval) {
        return TestChains.services(TestChains.config("chain=queue", "queue.type=eventual-cluster",
                "queue.provider=store", "queue.dispatcherInterval=" + dispatcherInterval, "store.type=state-aware",
                "store.binariesDir=" + new File(dir, "files")), new File(dir, "data"));
    }

    private BinaryProviderBase store() {
        return TestChains.build(new File(dir, "data"), "chain=store", "store.type=state-aware",
                "store.binariesDir=" + new File(dir, "files"));
    }

    private static boolean exists(BinaryProviderBase chain, String sha1) {
        return chain.exists(new BinaryElementRequestImpl(sha1)).exists();
    }

    private static File queueFile(EventualClusterBinaryProvider queue, String sha1, long time, String action)
            throws Exception {
        // The file name follows sha1-time-action; an add file holds one byte, while a delete file
        // is empty.
        File file = queue.getStorage().getFile(sha1 + "-" + time + "-" + action);
        Files.write(file.toPath(), action.equals("add") ? new byte[]{9} : new byte[0]);
        return file;
    }

    @Test
    void queuesAddsAndDeletesAndPushesThemOnceTheHostTableAgrees() throws Exception {
        BinaryProviderServices services = services("50");
        BinaryProviderBase chain = TestChains.build(services);
        EventualClusterBinaryProvider queue = (EventualClusterBinaryProvider) chain;
        StandInBinaryStoreContext host = (StandInBinaryStoreContext) services.getBinaryStoreContext();
        BinaryProviderBase store = store();

        // The add is only queued: the chain can read it back, but the store does not have it yet.
        String a = chain.addStream(TestChains.stream(new byte[]{1})).getSha1();
        assertFalse(queue.getStorage().getActions(a).hasNoActions());
        assertTrue(exists(chain, a));
        try (InputStream in = chain.getStream(new BinaryElementRequestImpl(a))) {
            assertArrayEquals(new byte[]{1}, in.readAllBytes());
        }
        assertFalse(exists(store, a));

        // Once the host records the binary as present, the dispatcher pushes it, and the actions
        // for it are cleared.
        host.recordBinary(a, true);
        TestChains.waitFor(() -> exists(store, a) && queue.getStorage().getActions(a).hasNoActions());

        // A delete carrying the LOCAL_ONLY header returns true but queues no action.
        assertTrue(chain.delete(new BinaryElementRequestImpl(a,
                Map.of(BinaryElementHeaders.LOCAL_ONLY.getHeaderName(), "true"))));
        assertTrue(queue.getStorage().getActions(a).hasNoActions());

        // With the host recording the binary as absent, the queued delete is pushed to the store
        // and then cleared.
        host.recordBinary(a, false);
        assertTrue(chain.delete(new BinaryElementRequestImpl(a)));
        assertFalse(exists(chain, a));
        TestChains.waitFor(() -> !exists(store, a) && queue.getStorage().getActions(a).hasNoActions());
        assertFalse(exists(chain, DigestUtils.sha1Hex(new byte[]{2})));
        // The storage info reports the total space of the file system holding the data folder.
        assertEquals(new File(dir, "data").getTotalSpace(), chain.getStorageInfo().getTotalSpace());
        services.contextDestroyed();
    }

    @Test
    void theLatestActionWinsAndADeleteGoesBeforeAnAddOfTheSameTime() throws Exception {
        BinaryProviderBase chain = TestChains.build(services("60000"));
        EventualClusterBinaryProvider queue = (EventualClusterBinaryProvider) chain;
        String sha1 = DigestUtils.sha1Hex(new byte[]{9});

        // An add and a delete with the same time of 1000: the delete sorts first, so the add is
        // the latest and the binary exists. A delete at 1001 is later still and wins.
        queueFile(queue, sha1, 1000, "add");
        queueFile(queue, sha1, 1000, "delete");
        assertTrue(exists(chain, sha1));
        queueFile(queue, sha1, 1001, "delete");
        assertFalse(exists(chain, sha1));
    }

    @Test
    void anAddTheHostNeverRecordedIsDroppedOnceStale() throws Exception {
        BinaryProviderBase chain = TestChains.build(services("60000"));
        EventualClusterBinaryProvider queue = (EventualClusterBinaryProvider) chain;
        String stale = DigestUtils.sha1Hex(new byte[]{9});
        String fresh = DigestUtils.sha1Hex(new byte[]{10});
        long now = System.currentTimeMillis();
        // The time lies 1000 ms beyond the add stale period, so the add counts as stale, while the
        // fresh add is stamped now.
        File staleFile = queueFile(queue, stale, now - queue.getConfig().getAddStalePeriod() - 1000, "add");
        File freshFile = queueFile(queue, fresh, now, "add");

        // The worker drops the stale add that the host never recorded, but skips the fresh one and
        // leaves its file.
        assertEquals(EventualDownstreamWorker.ActionResult.REMOVED_ACTIONS,
                new EventualDownstreamWorker(queue.getStorage().getActions(stale), queue).call());
        assertEquals(EventualDownstreamWorker.ActionResult.SKIPPED,
                new EventualDownstreamWorker(queue.getStorage().getActions(fresh), queue).call());
        assertFalse(staleFile.exists());
        assertTrue(freshFile.exists());
        // The dropped add was never pushed to the store.
        assertFalse(exists(store(), stale));
    }

    @Test
    void isActiveAgainOnceItsFolderIsBack() throws Exception {
        // With checkPeriod 0, each isReadActive call checks the folder again.
        EventualClusterBinaryProvider queue = (EventualClusterBinaryProvider) TestChains.build(new File(dir, "data"),
                "chain=queue", "queue.type=eventual-cluster", "queue.provider=store", "queue.checkPeriod=0",
                "store.type=state-aware", "store.binariesDir=" + new File(dir, "files"));
        // The _pre folder inside the eventual folder must exist for the provider to be active.
        File pre = new File(queue.getStorage().getEventualDir(), "_pre");

        assertTrue(pre.delete());
        Thread.sleep(5);
        assertFalse(queue.isReadActive());
        assertTrue(pre.mkdir());
        Thread.sleep(5);
        assertTrue(queue.isReadActive());
    }
}

/*
 * Tests the eventual provider, which queues adds as files in its _add folder and deletes as marker
 * files, and which a dispatcher pushes to the next provider, a state-aware store. The store helper
 * builds a second chain on the same files folder, so tests can see what has reached the store.
 * Licensed calls such as addStream and getStream are refused with one message, while passThrough
 * sends adds straight down. Other tests cover the HA singleton lock, a delete cancelling a queued
 * add, and a delete that times out on a held sha1 lock.
 */
package org.jalrenor.storage.binstore.providers.eventual;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.common.concurrency.ConflictsGuard;
import org.jalrenor.storage.binstore.TestChains;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderServices;
import org.jalrenor.storage.binstore.providers.eventual.task.EventuallyPersisterTasksManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventuallyPersistedBinaryProviderTest {
    private static final String REFUSAL = "Eventual binary provider is supported only with HA license";

    @TempDir
    File dir;

    /**
     * Eight fixed lines, with a 50 ms dispatcher interval and two threads, followed by the extras.
     * A test that passes "eventual.hazelcastWaitingTime=60000" relies on this later line replacing
     * the 0, as its comment about the waiting pusher says.
     */
    private String[] config(String... extra) {
        String[] lines = new String[extra.length + 8];
        lines[0] = "chain=eventual";
        lines[1] = "eventual.type=eventual";
        lines[2] = "eventual.provider=store";
        lines[3] = "eventual.hazelcastWaitingTime=0";
        lines[4] = "eventual.dispatcherInterval=50";
        lines[5] = "eventual.numberOfThreads=2";
        lines[6] = "store.type=state-aware";
        lines[7] = "store.binariesDir=" + new File(dir, "files");
        System.arraycopy(extra, 0, lines, 8, extra.length);
        return lines;
    }

    /**
     * A chain on the same folder as the eventual provider's store, used to check what the pushes
     * did.
     */
    private BinaryProviderBase store() {
        return TestChains.build(new File(dir, "data"), "chain=store", "store.type=state-aware",
                "store.binariesDir=" + new File(dir, "files"));
    }

    private static boolean exists(BinaryProviderBase chain, String sha1) {
        return chain.exists(new BinaryElementRequestImpl(sha1)).exists();
    }

    /**
     * A file in _add, as the licensed add leaves it.
     */
    private static String queueAdd(EventuallyPersistedBinaryProvider eventual, byte[] data) throws Exception {
        String sha1 = DigestUtils.sha1Hex(data);
        // The add provider maps the sha1 to its file path; the parent folders may not exist yet,
        // so they are created first.
        File file = eventual.getAddFileProvider().getFile(sha1);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), data);
        return sha1;
    }

    @Test
    void pushesQueuedDeletesAndAddsToNextAndRefusesTheLicensedCalls() throws Exception {
        BinaryProviderBase store = store();
        String a = store.addStream(TestChains.stream(new byte[]{1})).getSha1();
        String b = store.addStream(TestChains.stream(new byte[]{2})).getSha1();
        // The services are kept so that the test can shut them down at the end.
        BinaryProviderServices services = TestChains.services(TestChains.config(config()), new File(dir, "data"));
        BinaryProviderBase chain = TestChains.build(services);
        EventuallyPersistedBinaryProvider eventual = (EventuallyPersistedBinaryProvider) chain;

        assertTrue(exists(chain, a));
        // The delete succeeds at once, and the chain reports the binary absent before the store
        // has caught up.
        assertTrue(chain.delete(new BinaryElementRequestImpl(a)));
        assertFalse(exists(chain, a));
        String queued = queueAdd(eventual, new byte[]{3});
        // Both the queued delete of a and the queued add must reach the store; then both queue
        // files must be gone.
        TestChains.waitFor(() -> !exists(store, a) && exists(store, queued));
        TestChains.waitFor(() -> !eventual.getDeleteFileProvider().exists(a) && !eventual.getAddFileProvider().exists(queued));
        // b was never queued, so it must still be in the store.
        assertTrue(exists(store, b));

        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> chain.addStream(TestChains.stream(new byte[]{4})));
        assertEquals(REFUSAL, refused.getMessage());
        assertEquals(REFUSAL, assertThrows(IllegalStateException.class,
                () -> chain.getStream(new BinaryElementRequestImpl(b))).getMessage());
        // Shutting down the services, with their threads, must finish within 10 s.
        assertTimeout(Duration.ofSeconds(10), services::contextDestroyed);
    }

    @Test
    void inHaOnlyTheHolderOfTheSingletonLockPushes() throws Exception {
        String a = store().addStream(TestChains.stream(new byte[]{1})).getSha1();
        // haConfigured turns on the cluster singleton lock, and the task manager job runs every
        // second.
        BinaryProviderServices services = TestChains.services(TestChains.config(config("host.haConfigured=true",
                "host.eventuallyPersistedTaskManagerJobSecs=1")), new File(dir, "data"));
        ConflictsGuard<String> singleton = services.getBinaryStoreContext().getLockingMapFactoryProvider()
                .getClusterSingletonConflictsGuard();
        String key = EventuallyPersisterTasksManager.EVENTUALLY_PERSISTED_TASK_MANAGER_LOCK_KEY;
        // The test takes the singleton lock first, so the chain's task manager cannot hold it and
        // push anything.
        assertTrue(singleton.tryToLock(key, 0, TimeUnit.MILLISECONDS));
        BinaryProviderBase chain = TestChains.build(services);

        assertTrue(chain.delete(new BinaryElementRequestImpl(a)));
        // After 300 ms without the lock, the delete has still not reached the store.
        Thread.sleep(300);
        assertTrue(exists(store(), a));

        // Once the lock is released, the task manager takes it and pushes the delete; the key then
        // shows as held again, by the manager.
        singleton.forceUnlock(key);
        TestChains.waitFor(() -> !exists(store(), a));
        assertTrue(singleton.keySet().contains(key));
        services.contextDestroyed();
    }

    @Test
    void passThroughAddsStraightToNext() throws Exception {
        // With passThrough, addStream is not refused and writes straight to the next provider,
        // where store() reads it back.
        BinaryProviderBase chain = TestChains.build(new File(dir, "data"), config("eventual.passThrough=true"));

        String sha1 = chain.addStream(TestChains.stream(new byte[]{5})).getSha1();
        try (InputStream in = store().getStream(new BinaryElementRequestImpl(sha1))) {
            assertArrayEquals(new byte[]{5}, in.readAllBytes());
        }
    }

    @Test
    void aDeleteCancelsAQueuedAddAndASecondDeleteAddsNothing() throws Exception {
        // the pusher waits, so that the queue stays as the deletes leave it
        EventuallyPersistedBinaryProvider eventual = (EventuallyPersistedBinaryProvider) TestChains.build(
                new File(dir, "data"), config("eventual.hazelcastWaitingTime=60000"));
        String queued = queueAdd(eventual, new byte[]{6});
        String sha1 = DigestUtils.sha1Hex(new byte[]{7});

        // Deleting a binary still in the add queue removes its add file and writes no delete
        // marker.
        assertTrue(eventual.delete(new BinaryElementRequestImpl(queued)));
        assertFalse(eventual.getAddFileProvider().exists(queued));
        assertFalse(eventual.getDeleteFileProvider().exists(queued));

        // Deleting a sha1 that is not queued writes a marker; a second delete still returns true
        // and leaves that single marker in its folder.
        assertTrue(eventual.delete(new BinaryElementRequestImpl(sha1)));
        assertTrue(eventual.delete(new BinaryElementRequestImpl(sha1)));
        File[] markers = eventual.getDeleteFileProvider().getFile(sha1).getParentFile().listFiles();
        assertEquals(1, markers.length);
    }

    @Test
    void aDeleteThatTimesOutLeavesTheHoldersLock() throws Exception {
        EventuallyPersistedBinaryProvider eventual = (EventuallyPersistedBinaryProvider) TestChains.build(
                new File(dir, "data"), config("eventual.hazelcastWaitingTime=60000", "eventual.timeout=0"));
        String sha1 = DigestUtils.sha1Hex(new byte[]{8});
        ConflictsGuard<String> guard = eventual.getExecutionsGuard();
        // The test holds the sha1 lock, so the delete cannot take it and returns false.
        assertTrue(guard.tryToLock(sha1, 0, TimeUnit.MILLISECONDS));

        assertFalse(eventual.delete(new BinaryElementRequestImpl(sha1)));
        // The timed-out wait must not leave the thread's interrupt flag set.
        assertFalse(Thread.interrupted(), "a timeout is no interrupt");
        // The lock is still held after the failed delete, and no marker was written.
        assertTrue(guard.keySet().contains(sha1));
        assertFalse(eventual.getDeleteFileProvider().exists(sha1));
    }
}

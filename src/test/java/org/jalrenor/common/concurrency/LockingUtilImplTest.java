/*
 * Tests that LockingUtilImpl.clusterExclusive runs a task only while it holds the key in a
 * ConflictsGuard and frees the key afterwards, whether the task returns or throws. It also tests
 * that when another thread holds the key, the task is skipped, false is returned and the key is
 * left alone. MapGuard records each key's owning thread in a concurrent map.
 */
package org.jalrenor.common.concurrency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class LockingUtilImplTest {

    /**
     * Locks keys for the thread that took them.
     */
    static class MapGuard implements ConflictsGuard<String> {
        final Map<String, Thread> owners = new ConcurrentHashMap<>();

        @Override
        public boolean tryToLock(String key, long timeout, TimeUnit unit) {
            // putIfAbsent succeeds only when no thread holds the key. The timeout is ignored, so a
            // held key fails at once instead of waiting.
            return owners.putIfAbsent(key, Thread.currentThread()) == null;
        }

        @Override
        public void unlock(String key) {
            // The two-argument remove deletes the key only when the calling thread owns it, so an
            // unlock from a thread that never took the key leaves it held.
            owners.remove(key, Thread.currentThread());
        }

        @Override
        public void forceUnlock(String key) {
            // Removes the key whoever owns it.
            owners.remove(key);
        }

        @Override
        public Set<String> keySet() {
            return owners.keySet();
        }
    }

    @Test
    void theTaskRunsHoldingAFreeKeyAndReleasesItAfter() {
        MapGuard guard = new MapGuard();
        AtomicBoolean heldWhileRunning = new AtomicBoolean();
        // The task records, while it runs, whether the key is held at that moment.
        assertTrue(new LockingUtilImpl().clusterExclusive(guard, "job",
                () -> heldWhileRunning.set(guard.keySet().contains("job"))));
        assertTrue(heldWhileRunning.get());
        assertTrue(guard.keySet().isEmpty());

        // The task's exception comes out of clusterExclusive unchanged, and the next check shows
        // the key was still released.
        assertThrows(IllegalStateException.class, () -> new LockingUtilImpl().clusterExclusive(guard, "job", () -> {
            throw new IllegalStateException("failed");
        }));
        assertTrue(guard.keySet().isEmpty());
    }

    @Test
    void theTaskDoesNotRunWhereTheKeyIsHeldElsewhere() throws Exception {
        MapGuard guard = new MapGuard();
        // Takes the key on another thread that ends without unlocking, so the key stays owned by a
        // thread other than the test's.
        Thread otherNode = new Thread(() -> guard.tryToLock("job", 0, TimeUnit.SECONDS));
        otherNode.start();
        otherNode.join();
        AtomicBoolean ran = new AtomicBoolean();
        assertFalse(new LockingUtilImpl().clusterExclusive(guard, "job", () -> ran.set(true)));
        assertFalse(ran.get());
        // The key is still held, so clusterExclusive did not unlock a key it failed to take.
        assertEquals(Set.of("job"), guard.keySet());
    }
}

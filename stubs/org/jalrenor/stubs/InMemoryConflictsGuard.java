package org.jalrenor.stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jalrenor.common.concurrency.ConflictsGuard;

/**
 * Stand-in for the hosting server's cluster locks, for a host of one node: a lock per key in memory. Only its holder
 * unlocks a key; any thread may force it open.
 */
public class InMemoryConflictsGuard<K> implements ConflictsGuard<K> {
    private final Map<K, Thread> holders = new HashMap<>();

    @Override
    public synchronized boolean tryToLock(K key, long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (holders.containsKey(key)) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        holders.put(key, Thread.currentThread());
        return true;
    }

    @Override
    public synchronized void unlock(K key) {
        if (holders.get(key) == Thread.currentThread()) {
            forceUnlock(key);
        }
    }

    @Override
    public synchronized void forceUnlock(K key) {
        if (holders.remove(key) != null) {
            notifyAll();
        }
    }

    @Override
    public synchronized Set<K> keySet() {
        return Set.copyOf(holders.keySet());
    }
}

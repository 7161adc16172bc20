package org.jalrenor.common.concurrency;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A lock per key, shared by the threads and, in a cluster, the nodes of the host. Handed in by the host.
 */
public interface ConflictsGuard<K> {

    /**
     * @return whether the key was locked within the timeout
     */
    boolean tryToLock(K key, long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * Releases the key if the caller holds it; does nothing otherwise.
     */
    void unlock(K key);

    /**
     * Releases the key whoever holds it.
     */
    void forceUnlock(K key);

    /**
     * @return the keys locked now
     */
    Set<K> keySet();
}

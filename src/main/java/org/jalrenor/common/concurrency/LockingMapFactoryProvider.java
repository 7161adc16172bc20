package org.jalrenor.common.concurrency;

/**
 * The host's cluster locks.
 */
public interface LockingMapFactoryProvider {

    /**
     * The guard for per-key locks; cluster singleton election uses the separate guard below.
     */
    ConflictsGuard<String> getConflictsGuard();

    /**
     * @return the guard that elects the one node that runs a cluster-wide singleton job
     */
    ConflictsGuard<String> getClusterSingletonConflictsGuard();
}

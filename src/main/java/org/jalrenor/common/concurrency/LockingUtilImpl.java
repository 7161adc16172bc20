package org.jalrenor.common.concurrency;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs tasks under the locks of a {@link ConflictsGuard}.
 */
public class LockingUtilImpl {
    private static final Logger log = LoggerFactory.getLogger(LockingUtilImpl.class);

    /**
     * Runs the task only if the key is free in the guard, holding the key while the task runs. When another thread
     * or node holds the key, returns at once without running the task.
     *
     * @return whether the task ran
     */
    public boolean clusterExclusive(ConflictsGuard<String> guard, String key, Runnable task) {
        boolean locked;
        try {
            locked = guard.tryToLock(key, 0, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (!locked) {
            log.debug("'{}' is held elsewhere, not running its task here", key);
            return false;
        }
        try {
            task.run();
            return true;
        } finally {
            guard.unlock(key);
        }
    }
}

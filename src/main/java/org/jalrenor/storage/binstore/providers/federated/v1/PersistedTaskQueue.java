/*
 * Blocking take on top of the persisted task list. poll waits on the shared condition until a task
 * file appears or the timeout passes, then removes that task and returns it.
 */
package org.jalrenor.storage.binstore.providers.federated.v1;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistedTaskQueue<T> extends PersistedTaskList<T> {

    private static final Logger log = LoggerFactory.getLogger(PersistedTaskQueue.class);

    public PersistedTaskQueue(File dir, TaskSerializer<T> taskSerializer) {
        super(dir, taskSerializer);
    }

    public void put(T t) {
        add(t);
    }

    public T poll(long time, TimeUnit timeUnit) {
        long start = System.currentTimeMillis();
        // The lock is held across the loop. getFirst and remove lock again, which the reentrant
        // lock allows, and await releases it so add can signal.
        getLock().lock();
        try {
            while (true) {
                T t = getFirst();
                if (t == null) {
                    if (System.currentTimeMillis() - start > timeUnit.toMillis(time)) {
                        break;
                    }
                    // Waits only for the remaining time: for example, with a 5 s timeout after 2 s
                    // empty, it waits 3000 ms. A signal or a spurious wakeup loops back to re-read
                    // the directory.
                    getCondition().await(timeUnit.toMillis(time) - (System.currentTimeMillis() - start), TimeUnit.MILLISECONDS);
                } else {
                    remove(t);
                    return t;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns null, the same result as a timeout.
            log.debug("polling process was interrupted", e);
            Thread.currentThread().interrupt();
        } finally {
            getLock().unlock();
        }
        return null;
    }
}

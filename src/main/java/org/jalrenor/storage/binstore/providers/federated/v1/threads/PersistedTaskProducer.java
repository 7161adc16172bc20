/*
 * Fills a blocking queue with tasks read in batches from the persisted task manager, passing the
 * retry settings through to getTasks. Each batch is sized by the queue's free capacity, and put()
 * blocks while the queue is full. When a batch comes back empty or a database error occurs, the
 * thread rests for up to maximumIdleTimeMs on a condition that signal() can end early. The
 * interrupt flag is checked after each put and before each pass.
 */
package org.jalrenor.storage.binstore.providers.federated.v1.threads;

import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.codehaus.plexus.util.ExceptionUtils;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.base.PersistedTaskManager;

@Slf4j
public class PersistedTaskProducer implements Runnable {
    private final BlockingQueue<PersistedRemoteTask> queue;
    private final PersistedTaskManager<PersistedRemoteTask> taskManager;
    private volatile boolean interrupt;
    private final Condition condition;
    private final Lock lock;
    private final int maxExecutionsCount;
    private final Duration firstRetryDelay;
    private final int retryBackoffBase;
    private final long maximumExecTimeMs;
    private final long maximumIdleTimeMs;

    public PersistedTaskProducer(BlockingQueue<PersistedRemoteTask> queue, PersistedTaskManager<PersistedRemoteTask> taskManager, int maxExecutionsCount, Duration firstRetryDelay, int retryBackoffBase, long maximumExecTimeMs, long maximumIdleTimeMs) {
        this.queue = queue;
        this.taskManager = taskManager;
        lock = new ReentrantLock();
        condition = lock.newCondition();
        this.maxExecutionsCount = maxExecutionsCount;
        this.firstRetryDelay = firstRetryDelay;
        this.retryBackoffBase = retryBackoffBase;
        this.maximumExecTimeMs = maximumExecTimeMs;
        this.maximumIdleTimeMs = maximumIdleTimeMs;
    }

    @Override
    public void run() {
        // Read once, before any put, so it holds the queue's free capacity at start; it is the
        // batch size used when no slot is open.
        int queueSize = queue.remainingCapacity();
        while (!interrupt) {
            try {
                int openSlots = queue.remainingCapacity();
                // For example, with 100 slots free at start and 0 now, 100 tasks are requested,
                // and the first put() waits until a consumer frees a slot.
                int batchSize = openSlots > 0 ? openSlots : queueSize;
                log.debug("Open slots {}, requested batch size {}", openSlots, batchSize);
                List<PersistedRemoteTask> nextTasks = this.taskManager.getTasks(batchSize, maxExecutionsCount, firstRetryDelay, retryBackoffBase, maximumExecTimeMs);
                log.debug("Found in database {} tasks", nextTasks.size());
                for (PersistedRemoteTask task : nextTasks) {
                    queue.put(task);
                    if (interrupt) {
                        return;
                    }
                }
                waitIfNoTasksArePending(nextTasks);
            } catch (InterruptedException e) {
                log.warn("interrupted when putting to queue", e);
            } catch (SQLException e) {
                log.error("Failed to read task, will sleep for a while to recover", e);
                hopeForRecover();
            }
            catch (Throwable e) {
                log.error("Failed to read task, general exception {}", e.getMessage());
                log.debug("", e);
                // Rests only when the root cause is an SQLException; any other failure starts the
                // next pass at once.
                if (ExceptionUtils.getRootCause(e) instanceof SQLException) {
                    hopeForRecover();
                }
            }
        }
        log.info("Producer shutting down due to interrupt");
    }

    /**
     * Wakes the producer if it is resting in wait(); the lock must be held to signal the
     * condition.
     */
    public void signal() {
        try {
            lock.lock();
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    private void hopeForRecover() {
        wait(true);
    }

    private void waitIfNoTasksArePending(List<PersistedRemoteTask> nextTasks) {
        boolean shouldRest = nextTasks.isEmpty();
        wait(shouldRest);
    }

    /**
     * The lock is taken only when resting, because await() needs it and releases it while waiting;
     * finally unlocks under the same test. An interrupt during await() ends the rest early and is
     * only logged.
     */
    private void wait(boolean shouldRest) {
        try {
            if (shouldRest) {
                lock.lock();
                condition.await(maximumIdleTimeMs, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            log.info("Thread was interrupted");
        }
        finally {
            if (shouldRest) {
                lock.unlock();
            }
        }
    }

    public void interrupt() {
        interrupt = true;
    }
}

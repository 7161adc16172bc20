package org.jalrenor.storage.binstore.providers.sharding;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import lombok.Getter;

import org.jalrenor.storage.binstore.ifc.BinaryStoreContext;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lends the executors that write one binary to {@code redundancy} sub providers at once. Each executor runs
 * {@code redundancy} threads, since the legs of a concurrent buffer stream wait for each other, and serves one upload
 * at a time. Returned executors wait idle for the next upload; those idle longer than {@code uploaderCleanupIdleTime}
 * ms are shut down, except the {@code minSpareUploaderExecutor} last used.
 */
class ThreadPoolManager {
    private static final Logger log = LoggerFactory.getLogger(ThreadPoolManager.class);

    @Getter
    private final int redundancy;
    private final int minSpareUploaderExecutor;
    private final long uploaderCleanupIdleTime;
    private final BinaryStoreExecutorFactory executorFactory;
    /**
     * Idle executors, the last returned first.
     */
    private final Deque<IdleExecutor> idleExecutors = new ArrayDeque<>();

    ThreadPoolManager(int redundancy, int minSpareUploaderExecutor, long uploaderCleanupIdleTime,
            BinaryStoreContext context) {
        this.redundancy = redundancy;
        this.minSpareUploaderExecutor = minSpareUploaderExecutor;
        this.uploaderCleanupIdleTime = uploaderCleanupIdleTime;
        this.executorFactory = context.getBinaryStoreExecutorFactory();
    }

    /**
     * @param createIfNoneIdle whether to make a new executor when none is idle
     * @return an executor that runs {@code redundancy} tasks at once, lent to the caller until it is released; null
     * when none is idle and {@code createIfNoneIdle} is false
     */
    ExecutorService acquireExecutor(boolean createIfNoneIdle) {
        synchronized (idleExecutors) {
            dropExpired();
            IdleExecutor idle = idleExecutors.pollFirst();
            if (idle != null) {
                return idle.executor();
            }
        }
        if (!createIfNoneIdle) {
            return null;
        }
        log.debug("Creating an uploader executor of {} threads", redundancy);
        return executorFactory.newFixedThreadPool(redundancy, "binary-store-sharding-uploader-%s", true);
    }

    /**
     * Takes back an executor lent by {@link #acquireExecutor(boolean)}.
     */
    void releaseExecutor(ExecutorService executor) {
        if (executor == null || executor.isShutdown()) {
            return;
        }
        synchronized (idleExecutors) {
            idleExecutors.addFirst(new IdleExecutor(executor, System.currentTimeMillis()));
            dropExpired();
        }
    }

    private void dropExpired() {
        long now = System.currentTimeMillis();
        Iterator<IdleExecutor> oldestFirst = idleExecutors.descendingIterator();
        while (oldestFirst.hasNext() && idleExecutors.size() > minSpareUploaderExecutor) {
            IdleExecutor idle = oldestFirst.next();
            if (now - idle.idleSince() < uploaderCleanupIdleTime) {
                return;
            }
            oldestFirst.remove();
            log.debug("Shutting down an uploader executor idle for {} ms", now - idle.idleSince());
            idle.executor().shutdown();
        }
    }

    private record IdleExecutor(ExecutorService executor, long idleSince) {
    }
}

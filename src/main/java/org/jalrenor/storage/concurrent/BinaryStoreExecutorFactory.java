package org.jalrenor.storage.concurrent;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Creates the thread pools of the binary store. Handed in by the host.
 */
public interface BinaryStoreExecutorFactory {

    /**
     * @param propagateContext whether the tasks run with the logging context of the thread that submitted them
     * @param allowCoreThreadTimeOut whether idle core threads end after the keep-alive time
     */
    BinaryStoreExecutor newClassicThreadPool(BinaryStoreThreadPoolConfig config, boolean propagateContext,
            boolean allowCoreThreadTimeOut);

    BinaryStoreExecutor newFixedThreadPool(int threads, String threadNameFormat, boolean daemon);

    /**
     * @return a started scheduler that runs the job as the config says
     */
    ThreadPoolTaskScheduler newScheduledTask(BinaryStoreTaskConfig config, Runnable job);
}
